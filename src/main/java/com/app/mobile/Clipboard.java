/*
 * Reads and writes the system primary clipboard for the app's native side, using App.sActivity as
 * context. Every writer goes through setClip, which always adds text/plain to the advertised
 * types. Date and numeric values are carried as the last path segment of a content URI. Readers
 * first ask getPrimaryClipByMimeType, which yields the clip only when its description advertises
 * the requested type, then scan the items for the first usable URI, text or HTML.
 * setClipboardListener shares one static ClipboardChangeListener.
 */
package com.app.mobile;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.Html;
import android.util.Log;

/** Provides main functionality for receiving/setting data clips to the clipboard. */
class Clipboard {
    /**
     * Puts a clip with the given label, text and MIME type to the primary clipboard.
     * @param packageName value stored as the last segment of the item's content URI, or null for no URI
     * @param isSensitive on SDK >= 33 (Android 13) marks the clip as sensitive so its content is hidden from the clipboard preview
     */
    public static void setClip(Context context, String label,
                        String packageName, String text, String mimeType, String html, boolean isSensitive){

        // A null context or a missing clipboard service silently leaves the clipboard unchanged.
        if (context == null) return;

        ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (manager == null) return;

        // With mimeType "text/html" the advertised types are that plus text/plain; with null, only
        // text/plain.
        String[] mimeTypes = mimeType != null ? new String[]{mimeType, ClipDescription.MIMETYPE_TEXT_PLAIN}
                : new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};

        ClipData.Item item = (mimeType != null && ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(mimeType) == 0) ?
                new ClipData.Item(text, html, null, packageName != null ? Uri.parse("content://" + mimeType + "/" + packageName) : null)
                : new ClipData.Item(text, null, packageName != null ? Uri.parse("content://" + mimeType + "/" + packageName) : null);

        ClipData clip = new ClipData(label, mimeTypes, item);

        // The extras bundle is attached only on API 33 and later; older versions get the clip
        // without it.
        if(isSensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            PersistableBundle bundle = new PersistableBundle();
            ClipExtras.setSensitive(bundle);
            clip.getDescription().setExtras(bundle);
        }

        manager.setPrimaryClip(clip);

    }
    /** Returns the primary clip if it has the specified MIME type, or null otherwise. */
    public static ClipData getPrimaryClipByMimeType(String mimeType) {
        // Returns null when there is no activity, no clipboard service, no clip, or the clip does
        // not advertise the type.
        Context context = App.sActivity;
        if (context != null) {
            ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipDescription description = cm.getPrimaryClipDescription();
                if (description.hasMimeType(mimeType))
                    return cm.getPrimaryClip();
            }
        }
        return null;
    }

    public static String getDate() {
        // Returns the last path segment of the first item that has a URI, which is the value given
        // to setDate.
        ClipData clip = getPrimaryClipByMimeType("com.e1c.mobile/date");
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null)
                    return uri.getLastPathSegment();
            }
        }
        return null;
    }

    /** Returns all URIs or texts of the uri-list clip joined with ';'. */
    public static String getFiles() {
        // Items with a URI contribute its string, otherwise their text, and items with neither are
        // skipped; URIs a and b give "a;b". If nothing is collected, the result is null.
        ClipData clip = getPrimaryClipByMimeType(ClipDescription.MIMETYPE_TEXT_URILIST);
        if (clip != null) {
            Log.d("MobileClient", "clip.getItemCount()" + clip.getItemCount());
            String result = null;
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                Log.d("MobileClient", "item " + item);
                Uri uri = item.getUri();
                String value;
                if (uri != null) {
                    value = uri.toString();
                } else {
                    CharSequence text = item.getText();
                    if (text == null)
                        continue;
                    value = text.toString();
                }
                result = result == null ? value : result + ";" + value;
            }
            if (result != null) {
                Log.d("MobileClient", "result=".concat(result));
                return result;
            }
        }
        return null;
    }

    public static String getHtml() {
        ClipData clip = getPrimaryClipByMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                // Returns the first item's non-null HTML; items without HTML are skipped.
                String html = clip.getItemAt(i).getHtmlText();
                if (html != null)
                    return html;
            }
        }
        return null;
    }

    public static String getNumeric() {
        ClipData clip = getPrimaryClipByMimeType("com.e1c.mobile/numeric");
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null)
                    return uri.getLastPathSegment();
            }
        }
        return null;
    }

    /** Returns plain text of the clip, falling back to text extracted from the HTML clip. */
    public static String getPlainText() {
        ClipData clip = getPrimaryClipByMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                CharSequence text = clip.getItemAt(i).getText();
                if (text != null)
                    return text.toString();
            }
        }
        // Reached when no plain-text clip or item text exists; RuntimeExceptions from HTML parsing
        // are ignored and give null.
        String html = getHtml();
        if (html != null) {
            try {
                CharSequence text = Html.fromHtml(html);
                if (text != null)
                    return text.toString();
            } catch (RuntimeException ignore) { }
        }
        return null;
    }

    public static String getRTF() {
        // Reads the text of the first text/rtf item, which is where setRTF stores the RTF source.
        ClipData clip = getPrimaryClipByMimeType("text/rtf");
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                CharSequence text = clip.getItemAt(i).getText();
                if (text != null)
                    return text.toString();
            }
        }
        return null;
    }

    /** type: 0 - text, 1 - date, 2 - numeric, 4 - files, 5 - html */
    public static boolean hasType(int type) {
        Context context = App.sActivity;
        if (context != null) {
            ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipDescription description = cm.getPrimaryClipDescription();
                String mimeType;
                // Type 0 also accepts HTML, in line with getPlainText's fallback; type 3 and
                // unknown values return false.
                if (type == 0) {
                    if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return true;
                    mimeType = ClipDescription.MIMETYPE_TEXT_HTML;
                } else if (type == 1) {
                    mimeType = "com.e1c.mobile/date";
                } else if (type == 2) {
                    mimeType = "com.e1c.mobile/numeric";
                } else if (type == 4) {
                    mimeType = ClipDescription.MIMETYPE_TEXT_URILIST;
                } else if (type == 5) {
                    mimeType = ClipDescription.MIMETYPE_TEXT_HTML;
                } else {
                    return false;
                }
                return description.hasMimeType(mimeType);
            }
        }
        return false;
    }

    /** Native callback interface */

    public static ClipboardChangeListener clipListener;
    /**
     * Enabling twice registers only once, and disabling with nothing registered does nothing.
     * Unlike the readers, this needs a non-null App.sActivity.
     */
    public static void setClipboardListener(boolean enabled) {
        Context context = App.sActivity;
        ClipboardManager clipboardManager =
            (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (enabled) {
            if (clipListener == null) {
                clipboardManager.addPrimaryClipChangedListener(
                    clipListener = new ClipboardChangeListener());
            }
        } else if (clipListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
            clipListener = null;
        }
    }

    public static void setDate(String value, String text, boolean isSensitive) {
        // value becomes the URI's last path segment, while text is the readable item text.
        setClip(App.sActivity, "date", value, text, "com.e1c.mobile/date", null, isSensitive);
    }

    public static void setHtmlText(String html, String text, boolean isSensitive) {
        // Passes no URI, so only the text and HTML parts are stored.
        setClip(App.sActivity, "html", null, text, ClipDescription.MIMETYPE_TEXT_HTML, html, isSensitive);
    }

    public static void setNumeric(String value, String text, boolean isSensitive) {
        setClip(App.sActivity, "numeric", value, text, "com.e1c.mobile/numeric", null, isSensitive);
    }

    public static void setPlainText(String text, boolean isSensitive) {
        setClip(App.sActivity, "text", null, text, null, null, isSensitive);
    }

    public static void setRTF(String rtf, boolean isSensitive) {
        // Stores the RTF source as item text under text/rtf, and also under text/plain.
        setClip(App.sActivity, "text", null, rtf, "text/rtf", null, isSensitive);
    }

    public static native void NativeOnClipboardChange();
}
