/*
 * Reads SMS and MMS messages from the system content providers and hands them to native code one
 * record at a time through the resultHandle passed in. doFindQuery queries SMS with a selection
 * supplied by the caller. findAllMMS walks every MMS, then queries its address and part tables to
 * collect the addresses and join the text parts. Type and box codes are remapped by
 * convertMessageType first, and every query goes through App.sActivity's content resolver, so that
 * activity must be set.
 */
package com.app.mobile;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SMSLogImpl {
	
	// Reads the SMS messages matching the selection
	public static void doFindQuery(String selection, long resultHandle){
		// The projection lists the columns read below, and the sort order returns the newest
		// messages first by "date".
		String[] mProjection = {"address", "date", "date_sent", "body", "type", "read"};
		Cursor cursor = App.sActivity.getContentResolver().query(SmsMmsUris.SMS_URI, mProjection, selection, null, "date DESC");
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				// When moveToFirst returns false the result is empty and the loop is skipped; the
				// cursor is closed either way.
				for(int i = 0; i < cursor.getCount(); i++){
					
					String address = cursor.getString(cursor.getColumnIndex("address"));
					long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
					long sendingTime = cursor.getLong(cursor.getColumnIndex("date_sent"));
					String body = cursor.getString(cursor.getColumnIndex("body"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					int unread = cursor.getInt(cursor.getColumnIndex("read"));
					
					// On devices whose manufacturer name contains "samsung" or "Samsung", the
					// "date" and "date_sent" values are passed in swapped positions.
					if (isSamsung()) {
						addRecordToResult(resultHandle, address, sendingTime, timeStamp, body, convertMessageType(type), unread);
					} else {
						addRecordToResult(resultHandle, address, timeStamp, sendingTime, body, convertMessageType(type), unread);
					}
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Maps 1 to 5 onto "3", "4", "5", "6" and "2", and any other value to "1"; for example 5 gives
	 * "2".
	 */
	private static String getAndroidSMSType(int smsType){
		String result;
		
        switch (smsType) {
        case 1:
        	result = "3";
            break;
        case 2:
        	result ="4";
            break;
        case 3:
        	result = "5";
            break;
        case 4:
        	result = "6";
            break;
        case 5:
        	result = "2";
            break;
        default:
        	result = "1";
            break;
        }

        return result;
	}

	
	public static void findAllMMS(long resultHandle)
	{
		// msg_box is the folder code that is converted before the record is passed on.
		String[] mProjection = {"_id", "date", "date_sent", "msg_box", "read"};
		Cursor mCursor = App.sActivity.getContentResolver().query(SmsMmsUris.MMS_URI, mProjection, null, null, "date DESC");
	    if (mCursor != null) {
	        if (mCursor.moveToFirst()) {
	        	
	            for (int i = 0; i < mCursor.getCount(); i++) {
	            	String Id = mCursor.getString(mCursor.getColumnIndex("_id"));
	               
	            	// Addresses come from the per-message addr table; the array has one slot per
	            	// row of that cursor and stays null when the query returns no cursor.
	            	String addrSelection = new String("msg_id=" + Id);
	                Uri addr = Uri.parse(String.format("content://mms/%s/addr", Id));
	                
	                Cursor addrCursor = App.sActivity.getContentResolver().query(addr, null, addrSelection, null, null);
	                String[] addreses = null;
	                if (addrCursor != null) {
	                	addreses = new String[addrCursor.getCount()];
	                	
	                	if (addrCursor.moveToFirst()) {
	                		for (int j = 0; j < addrCursor.getCount(); j++) {
	                			String address = addrCursor.getString(addrCursor.getColumnIndex("address"));
	                			addreses[j] = address;
	                			addrCursor.moveToNext();
	                		}
	                	}
	                	addrCursor.close();
	                }
	                
	                long timestamp = mCursor.getLong(mCursor.getColumnIndex("date"));
	                long senttime = mCursor.getLong(mCursor.getColumnIndex("date_sent"));
	                
	                String body = "";
	                
        	        // Parts are found through their "mid" link to the message id; only text/plain
        	        // parts contribute, appended in cursor order.
        	        String Where = "mid=" + Id;
        	    	Uri ParamsUri = Uri.parse("content://mms/part");
        	    	Cursor mmsParamsCursor = App.sActivity.getContentResolver().query(ParamsUri, null, Where, null, null);
        	    	
        	    	if(mmsParamsCursor != null){
        	    		
        	    		if(mmsParamsCursor.moveToFirst()){
        	    			for(int k = 0; k < mmsParamsCursor.getCount(); k++){
        	    				
        	    				String partId = mmsParamsCursor.getString(mmsParamsCursor.getColumnIndex("_id"));
        	    				String type = mmsParamsCursor.getString(mmsParamsCursor.getColumnIndex("ct"));
        	    				
        	    				if("text/plain".equals(type)) {
        	    					String data = mmsParamsCursor.getString(mmsParamsCursor.getColumnIndex("_data"));
        	    					String text = "";
        	    					// A text part stored in a file, with a non-null _data, is
        	    					// streamed from its part URI as UTF-8, while inline text comes
        	    					// from the "text" column. readLine drops line breaks, so the
        	    					// lines of a multi-line part are joined with no separator.
        	    					if (data != null) {
        	    						Uri partURI = Uri.parse("content://mms/part/" + partId);
        	    						InputStream is = null;
        	    						StringBuilder sb = new StringBuilder();
        	    						try {
                	                        is = App.sActivity.getContentResolver().openInputStream(partURI);
                	                        if (is != null) {
                	                            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                	                            BufferedReader reader = new BufferedReader(isr);
                	                            String temp = reader.readLine();
                	                            while (temp != null) {
                	                                sb.append(temp);
                	                                temp = reader.readLine();
                	                            }
                	                        }
        	    						}catch(IOException e){
        	    							
        	    						} finally {
                	                        if (is != null) {
                	                            try {
                	                                is.close();
                	                            } catch (IOException e) {
                	                            }
                	                        }
                	                    }
        	    						
                	                    // If an IOException occurs, the text read so far, possibly
                	                    // empty, is used.
                	                    text = sb.toString();
        	    					}else{
        	    						text = mmsParamsCursor.getString(mmsParamsCursor.getColumnIndex("text"));
        	    					}
        	    					
        	    					body = body + text;
        	    				}
        	    				
        		                mmsParamsCursor.moveToNext();
        	    			}
        	    			
        	    		}
        	    		mmsParamsCursor.close();
        	    	}
        	    	int box = mCursor.getInt(mCursor.getColumnIndex("msg_box"));
	                int unread = mCursor.getInt(mCursor.getColumnIndex("read"));
	                
	                // The message's addresses, dates, joined text and converted box code go to
	                // native code as one record.
	                addMMSRecord(resultHandle, Id, addreses, timestamp, senttime, body, convertMessageType(box), unread);
	                
	                mCursor.moveToNext();
	            }
	        }	        
	        mCursor.close();       
	    }
	}
	
	/**
	 * Reads each non-text part of message Id that has a file (_data) into a byte array, 1024 bytes
	 * at a time, and passes it to native code with its content type. If the stream cannot be
	 * opened or read, addMMSAttachment is still called, with null data.
	 */
	private static void loadAttachments(String Id, long resultHandle)
	{
		String Where = "mid=" + Id;
    	Uri ParamsUri = Uri.parse("content://mms/part");
    	Cursor mmsParamsCursor = App.sActivity.getContentResolver().query(ParamsUri, null, Where, null, null);
    	
    	if(mmsParamsCursor != null){
    		if(mmsParamsCursor.moveToFirst()){
    			for(int k = 0; k < mmsParamsCursor.getCount(); k++){
    				
    				String partId = mmsParamsCursor.getString(mmsParamsCursor.getColumnIndex("_id"));
    				String type = mmsParamsCursor.getString(mmsParamsCursor.getColumnIndex("ct"));
    				
    				if (!"text/plain".equals(type)) {
    					
    					String data = mmsParamsCursor.getString(mmsParamsCursor.getColumnIndex("_data"));
    					if (data != null) {
    						Uri partURI = Uri.parse("content://mms/part/" + partId);
    	                    InputStream is = null;    	                   
    	                    ByteArrayOutputStream bos = null;
    	                    byte[] bytes = null;
    	                    try {
    	                        is = App.sActivity.getContentResolver().openInputStream(partURI);
    	                        if (is != null) {
    	                                   			               	                    	 
        	                    	bos = new ByteArrayOutputStream();
        	                    	 
        	                        byte[] buffer = new byte[1024];
        	                        int len = 0;
        	                 
        	                        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
        	                            bos.write(buffer, 0, len);
        	                        }
        	                 
        	                        bos.flush();        	               
        	                        bytes = bos.toByteArray();
    	                    	}
    	                    } catch (IOException e) {
    	                    } finally {
    	                        if (is != null) {
    	                            try {
    	                                is.close();
    	                            } catch (IOException e) {
    	                            }
    	                        }
    	                    }
    	                    
    	                    addMMSAttachment(resultHandle, type, bytes);
    					}    				
    				}
    				mmsParamsCursor.moveToNext();
    			}
    		}
    		mmsParamsCursor.close();
		}
	}
	
	/**
	 * Build.MANUFACTURER is matched case-sensitively, and only these two spellings count.
	 */
	public static boolean isSamsung() {
	    String manufacturer = Build.MANUFACTURER;
	    return manufacturer.contains("samsung") || manufacturer.contains("Samsung");
	}
	
	/**
	 * Maps 2 to 5, 3 to 1, 4 to 2, 5 to 3 and 6 to 4, and every other value, 1 included, to 0; for
	 * example an SMS type of 4 is passed on as 2.
	 */
	public static int convertMessageType(int messageType){
		switch(messageType){
		case 2: return 5;
		case 3: return 1;
		case 4: return 2;
		case 5: return 3;
		case 6: return 4;
		default: return 0;
		}
	}
	
	private static native void addRecordToResult(long result, String address, long dateReceived, long dateSent, String body, int type, int read);

	
	private static native void addMMSRecord(long result, String Id, String[] addresses, long dateReceived, long dateSent, String body, int type, int read);
	private static native void addMMSAttachment(long result, String contentType, byte[] Data);
}
