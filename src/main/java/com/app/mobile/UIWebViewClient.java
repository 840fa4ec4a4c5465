/*
 * Handles errors and navigation for the WebView behind a UIWeb. A connect, host lookup or timeout
 * error while loading a non-data page is replaced by a retry page written in through script, and
 * the default error handling is skipped; other errors get the default handling. Each URL the
 * WebView would navigate to is cancelled and passed to native code instead. loadedFromData marks a
 * page that came from data until the next navigation or finished page.
 */
package com.app.mobile;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public final class UIWebViewClient extends WebViewClient {

    public final UIWeb web;

    private static String jsStringContent(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
                sb.append("\\u").append(String.format(Locale.ROOT, "%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns false when the error is handled here and the default handling must be skipped, and
     * true otherwise. An error on a page already loaded from data, such as the retry page itself,
     * is skipped without writing a new page.
     */
    public boolean shouldReportError(int errorCode, String failingUrl) {
        if (web.isLoading && (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT)) {
            if (!web.loadedFromData) {
                String retry = Utils.NativeLoadString("IDS_WEBVIEW_BTN_RETRY");
                // String.valueOf turns a null URL into the text null, so the escaping below never
                // receives null.
                String url = String.valueOf(failingUrl);
                String data = "<html><head><meta content=\"width=device-width, minimum-scale=1.0\" name=\"viewport\" />" +
                        "<style>.btn-link {background:none!important;border:none;padding:0!important;color:#069;text-decoration:underline;} " +
                        ".btn-primary {background-color: #fce851;border-color: #fce851;color: black;} " +
                        ".btn-primary:active {color: #fff;background-color: #007bff;border-color: #007bff;} " +
                        ".btn {display: inline-block;font-weight: 400;text-align: center;white-space: nowrap;vertical-align: middle;user-select: none;border: 1px solid transparent;padding: .375rem .75rem;font-size: 1rem;line-height: 1.5;border-radius: .25rem;transition: color .15s ease-in-out,background-color .15s ease-in-out,border-color .15s ease-in-out,box-shadow .15s ease-in-out;text-decoration: none !important;}" +
                        "</style>" +
                        "<script language=\"javascript\">" +
                        "function toggle_visibility() {" +
                        "var failed_url=document.getElementById(\"failed_url\");" +
                        "failed_url.style.display=\"block\";" +
                        "var details=document.getElementById(\"details\");" +
                        "details.style.display=\"none\";" +
                        "} " +
                        "function reload_page() {" +
                        "if (document.readyState == \"complete\") {" +
                        "var reload_btn=document.getElementById(\"reload_btn\");" +
                        "reload_btn.disabled=true;" +
                        "window.location.href=\"" + jsStringContent(url) + "\";" +
                        "}" + "}" +
                        "</script>" + "</head>" +
                        "<body>" + "<div align=\"center\" " +
                        "style=\"color:black;overflow-wrap:break-word;font-size:1rem;font-family: -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,\"Helvetica Neue\",Arial,sans-serif,\"Apple Color Emoji\",\"Segoe UI Emoji\",\"Segoe UI Symbol\";\">" +
                        "<br>" + Utils.NativeLoadString("IDS_WEBVIEW_CONNECTION_ERROR") + "<br><br>" +
                        "<input type=\"button\" class=\"btn-link\" style=\"display:block\" id=\"details\" onclick=\"toggle_visibility()\" value=\"" + Utils.NativeLoadString("IDS_WEBVIEW_ERROR_DETAILS") + "\" />" +
                        "<div id=\"failed_url\" style=\"display:none\">" + Utils.NativeLoadString("IDS_WEBVIEW_FAILED_URL") + " <br><b>" + TextUtils.htmlEncode(url) + "</b></div>" +
                        "<br><br>" +
                        "<input id=\"reload_btn\" type=\"button\" class=\"btn btn-primary\" onclick=\"reload_page()\" value=\"" + retry + "\"/>" +
                        "</div>" +
                        "</body>" +
                        "</html>";
                // Set before writing, so a further error while this page is shown is skipped and
                // UIWebChromeClient does not treat it as a loaded page.
                web.loadedFromData = true;
                // escape the page so it stays inside the single-quoted JavaScript string literal
                String literal = data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                web.runJSScript("document.open();document.write('" + literal + "');document.close();", false);
            }
            return false;
        } else return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (shouldReportError(errorCode, failingUrl))
            super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a failure of the page itself is replaced by the retry page, not one of its resources.
        if (!request.isForMainFrame() || shouldReportError(error.getErrorCode(), request.getUrl().toString()))
            super.onReceivedError(view, request, error);
    }

    public UIWebViewClient(UIWeb web) {
        this.web = web;
    }

    /**
     * Completion is reported once the new page's content first becomes visible.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        web.notifyLoadComplete(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Clearing the flag here lets a later load failure write the retry page again.
        web.loadedFromData = false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true cancels the WebView's own load, and notifyLoadStarting hands the URL to
        // native code instead.
        web.loadedFromData = false;
        UIWeb.notifyLoadStarting(web.nativeView, url);
        return true;
    }
}
