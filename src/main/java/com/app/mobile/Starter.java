/*
 * Holds the data of the last incoming share, view or edit intent in static fields and later hands
 * it to native code. handleIntent clears the earlier results and fills the fields from the
 * intent's action, MIME type, data URI and extras. dispatchPending then sends one kind of request:
 * a deep link if one is pending, otherwise the file URIs and texts, then the start call. It clears
 * what it used, so each handled intent is dispatched at most once.
 */
package com.app.mobile;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class Starter extends BroadcastReceiver {
	public static String deepLink;
	public static ArrayList<Uri> pendingStreamUris;
	public static ArrayList<String> pendingSharedTexts;
	public static String pendingMimeType;
	public static boolean editIntent;
	public static Bundle pendingExtras;

	public static void handleIntent(Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		// An intent without an action, or with neither extras nor data, is ignored and leaves
		// earlier pending state untouched. A data URI alone comes with an empty extras bundle.
		if(action == null || (extras == null && intent.getData() == null)) return;
		if(extras == null) extras = new Bundle();
		String mime = intent.getType();
		Uri uri = intent.getData();
		pendingSharedTexts = null;
		pendingStreamUris = null;
		deepLink = null;
		pendingExtras = null;
		// EXTRA_TEXT may hold a single string or a list of strings. Both end up as the list in
		// pendingSharedTexts.
		if(extras.containsKey(Intent.EXTRA_TEXT)) {
			Object text = extras.get(Intent.EXTRA_TEXT);
			if(text instanceof String) {
				String stringText = (String)text;
				if(stringText != null) {
					if(pendingSharedTexts == null) pendingSharedTexts = new ArrayList<>();
					pendingSharedTexts.add(stringText);
				}
			} else pendingSharedTexts = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
		}
		switch(action) {
			case Intent.ACTION_SEND:
				addStreamUri((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
				pendingMimeType = mime;
				editIntent = false;
				break;
			case Intent.ACTION_SEND_MULTIPLE:
				pendingStreamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				pendingMimeType = mime;
				editIntent = false;
				break;
			case Intent.ACTION_VIEW:
				// A VIEW intent with a text/ MIME type becomes a deep link from its data URI. Any
				// other type is treated as a file to open, like SEND.
				if(mime != null && mime.startsWith("text/")) deepLink = (uri != null) ? uri.toString() : null;
				else {
					addStreamUri(uri);
					pendingMimeType = mime;
					editIntent = false;
				}
				break;
			case Intent.ACTION_EDIT:
				addStreamUri(uri);
				pendingMimeType = mime;
				editIntent = true;
				break;
			// Other actions return before pendingExtras is set, but texts gathered from EXTRA_TEXT
			// above stay pending.
			default:
				return;
		}
		pendingExtras = extras;
	}

	public static void addStreamUri(Uri uri) {
		if(uri != null) {
			if(pendingStreamUris == null) pendingStreamUris = new ArrayList<>();
			pendingStreamUris.add(uri);
		}
	}

	/**
	 * A deep link takes precedence. Any stream URIs or texts stay pending and go out on a later
	 * call. Each URI and text is passed to native code before the start call, so native code sees
	 * the full list when it starts.
	 */
	public static void dispatchPending(boolean newInstance) {
		if(deepLink != null) {
			startWithDeepLink(deepLink, newInstance, pendingExtras);
			deepLink = null;
		} else if(pendingStreamUris != null || pendingSharedTexts != null) {
			if(pendingStreamUris != null) {
				for(Uri uri : pendingStreamUris) addFileShareUri(uri.toString(), pendingMimeType);
			}
			if(pendingSharedTexts != null) {
				for(String textValue : pendingSharedTexts) addFileShareString(textValue);
			}
			startWithFileShare(newInstance, pendingExtras, editIntent);
			pendingStreamUris = null;
			pendingMimeType = null;
			pendingSharedTexts = null;
		} else {
			// nothing pending: the extras are kept
			return;
		}
		pendingExtras = null;
	}

	public static native void addFileShareString(String textValue);

	public static native void addFileShareUri(String uri, String mime);

	public static native void startWithDeepLink(String link, boolean newInstance, Bundle extras);

	public static native void startWithFileShare(boolean newInstance, Bundle extras, boolean editIntent);
}
