/*
 * Builds a share intent for mail apps and launches it, and writes binary data to files that such
 * an intent can attach. sendEmail chooses single or multiple send depending on the attachment
 * paths. It turns each readable file into a content URI through ExFileProvider, fills in
 * recipients, subject and body, and passes the intent to App.launchIntent.
 * createFileFromBinaryData saves bytes in the attachments folder under the exchange directory and
 * returns an absolute path, which is the form sendEmail accepts in attachments.
 */
package com.app.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class MailToolsImpl
{

    public static void sendEmail(String[] to, String[] cc, String[] bcc,
                                 String subject, String text, String html, String[] attachments,
                                 String chooserTitle)
    {
        Intent intent;
        // attachments must not be null. An empty array gives a plain ACTION_SEND; null, missing or
        // unreadable entries are skipped, so the URI list can be empty while the intent is still
        // ACTION_SEND_MULTIPLE.
        if(attachments.length > 0)
        {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            for(int i = 0; i < attachments.length; i++) {
            	String filePath = attachments[i];
                if(filePath == null) {
                    continue;
				}
                File file = new File(filePath);
                if(!file.exists() || !file.canRead()) {
                    continue;
				}

	    		uris.add(ExFileProvider.resolveUri(App.sActivity, file.getAbsolutePath()));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        else
        {
            intent = new Intent(Intent.ACTION_SEND);
        }
        // The read grant lets the receiving app open the content URIs in EXTRA_STREAM.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        // From API 23 a mailto: selector limits matching apps to mail handlers; older versions
        // rely on the message/rfc822 type.
        if(Build.VERSION.SDK_INT >= 23) {
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        } else {
        	intent.setType("message/rfc822");
        }
        
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.putExtra(Intent.EXTRA_BCC, bcc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        CharSequence s;
        // text must not be null. When it is empty, the body is html converted to styled text,
        // using legacy mode from Android 7.
        if(text.isEmpty())
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                s = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            else
                s = Html.fromHtml(html);
        }
        else
            s = text;

        // An empty body adds no EXTRA_TEXT.
        if(s.length() > 0)
            intent.putExtra(Intent.EXTRA_TEXT, s);

        // The raw HTML is also passed for apps that read EXTRA_HTML_TEXT.
        if(html != null && html.length() > 0)
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);

		// From API 33 the intent is wrapped in a chooser titled chooserTitle.
		if(Build.VERSION.SDK_INT >= 33) {
        	intent = Intent.createChooser(intent, chooserTitle);
		}
        
        App.launchIntent(intent, true, 0);
    }
    
    /**
     * Returns null when the file cannot be created or written. An existing file of the same name
     * is truncated and overwritten.
     */
    public static String createFileFromBinaryData(byte[] data, String name, String mimeType)
    {
        try
        {
	    	String dirPath = Utils.getExchangeDirectory();
	    	dirPath += "/attachments/";
	    	File dir = new File(dirPath);
	    	// The result of mkdirs is ignored; a missing folder surfaces as a failure when the
	    	// file is created.
	    	dir.mkdirs();
	    	
	    	String fileName = name;
	    	if(fileName == null || fileName.isEmpty()) {
	    		MimeTypeMap mime = MimeTypeMap.getSingleton();
	    		String extension = mime.getExtensionFromMimeType(mimeType);
	    		// Without a name, the current time in milliseconds becomes the name, plus an
	    		// extension looked up from the MIME type, e.g. "<milliseconds>.pdf" for
	    		// application/pdf.
	    		fileName = "" + (new Date()).getTime();
	    		if(extension != null && !extension.isEmpty()) {
	    			fileName += "." + extension;
				}
	    	}
            String filePath = dirPath + fileName;

	    	File outputFile = new File(filePath);
	    	if(!outputFile.exists()){
	    		if (outputFile.createNewFile() == false) {
	    			return null;
				}
			}

	    	FileOutputStream fileOutputStream;

	    	fileOutputStream = new FileOutputStream(outputFile);
	    	try {
	    		fileOutputStream.write(data);
	    	} finally {
	    		fileOutputStream.close();
	    	}
	    	
	        return outputFile.getAbsolutePath();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
