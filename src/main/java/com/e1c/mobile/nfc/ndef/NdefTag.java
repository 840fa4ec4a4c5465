/*
 * Wraps an Android Tag for NDEF work. On construction it captures the Ndef technology and its
 * maximum size, the NdefFormatable technology when the tag lists it, and the records parsed from
 * the message already read. Read, make-read-only and write requests are wrapped in task objects
 * and queued on one executor shared by every instance. The native methods carry the requestID of
 * each completion or failure.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import nfctasks.NdefOperationTask;
import nfctasks.NdefWriteTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NdefTag {
    public static final String NDEF_CLASS_NAME = Ndef.class.getCanonicalName();
    public static final String NDEF_FORMATABLE_CLASS_NAME = NdefFormatable.class.getCanonicalName();
    /**
     * This is a static single-thread executor, so NDEF operations on every tag run one at a time,
     * in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public NdefFormatable formatable;
    public final Ndef ndef;
    public InternalRecordNdef[] records;
    public int maxSize;


    /**
     * Ndef.get returns null for a tag without NDEF support, and maxSize then stays 0. records
     * stays null when no message is passed. formatable stays null unless the tech list names
     * NdefFormatable.
     */
    public NdefTag(Tag tag, NdefMessage ndefMessage) {
        List<String> techList = Arrays.asList(tag.getTechList());
        ndef = Ndef.get(tag);
        if (ndef != null)
            maxSize = ndef.getMaxSize();

        if (techList.contains(NDEF_FORMATABLE_CLASS_NAME))
            formatable = NdefFormatable.get(tag);

        if (ndefMessage != null)
            records = NdefMessageParser.parseMessageNdef(ndefMessage).toArray(new InternalRecordNdef[0]);

        byte[] id = tag.getId();
        // The copied id is not kept
        byte[] copy = new byte[id.length];
        System.arraycopy(id, 0, copy, 0, id.length);
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void getMessageNdef(long requestID) {
        // mode 0: read the message
        NdefOperationTask operation = new NdefOperationTask(this, requestID, 0);
        executor.execute(operation);
    }

    public void makeTagReadonly(long requestID) {
        // mode 1: make the tag read-only
        NdefOperationTask operation = new NdefOperationTask(this, requestID, 1);
        executor.execute(operation);
    }

    public void writeMessage(long requestID, NdefMessage ndefMessage) {
        NdefWriteTask writeTask = new NdefWriteTask(this, ndefMessage, requestID);
        executor.execute(writeTask);
    }

    /**
     * The builder is converted on the calling thread, before the write is queued.
     */
    public void writeMessage(long requestID, NdefMessageBuilder ndefMessage) {
        writeMessage(requestID, ndefMessage.toNdefMessage());
    }

    @SuppressWarnings("unused")
    public boolean tagWriteLockSupported() {
        // Locking counts as possible when the Ndef technology can make the tag read-only, or
        // whenever a formatable technology is present.
        return (ndef != null && ndef.canMakeReadOnly()) || formatable != null;
    }

    @SuppressWarnings("unused")
    public boolean writeOnTagSupported() {
        // Mirrors tagWriteLockSupported, using Ndef.isWritable instead of canMakeReadOnly.
        return (ndef != null && ndef.isWritable()) || formatable != null;
    }

    public native void NativeOnNdefMessageWriteComplete(long requestID);

    public native void NativeOnNdefMessageWriteFailed(long requestID, String error);


    public native void NativeOnNdefTagMakeReadonlyComplete(long requestID);

    public native void NativeOnNdefTagMakeReadonlyFailed(long requestID, String error);

    public native void NativeOnNdefMessageReadComplete(long requestID, int size, InternalRecordNdef[] records);

    public native void NativeOnNdefMessageReadFailed(long requestID, String error);
}
