/*
 * Below API level M, reports a finished load to UIWeb when progress reaches 100, unless the page
 * came from data; later levels use onPageCommitVisible in UIWebViewClient.
 */
package com.app.mobile;

import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class UIWebChromeClient extends WebChromeClient {
    public final UIWeb web;

    public UIWebChromeClient(UIWeb web) {
        this.web = web;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !web.loadedFromData && newProgress == 100)
            web.notifyLoadComplete(view.getUrl());
    }
}
