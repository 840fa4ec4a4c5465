/*
 * Drives the engine's browser view under Robolectric, whose WebView runs no page, so each test
 * calls the WebViewClient and the script callbacks by hand. It then checks what the view passed to
 * the WebView shadow and what it reported to the engine through Engine.calls. browser() makes the
 * view for a handle and empties the call record first, so each expected list holds only the test's
 * own reports, tagged with that handle. The tests cover loading, the user agent, script results,
 * the connection-error retry page, results that arrive after detach, and the MIME type of loaded
 * data.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import engine.Engine;
import engine.EngineViews;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The embedded browser. Robolectric's WebView runs no page: its clients are called as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class UIWebTest {

	private static UIWeb browser(long handle) throws Exception {
		EngineViews.start();
		UIWeb web = (UIWeb) UIWeb.create(handle);
		// Starting the engine views and creating the view may record calls of their own. Clearing
		// here lets the exact toString comparisons match only what the test triggers.
		Engine.calls.clear();
		return web;
	}

	@Test
	public void browserLoadsRunsScriptsAndReportsToTheEngine() throws Exception {
		UIWeb web = browser(61);
		ShadowWebView shadow = shadowOf(web);
		web.loadUrl("https://example.org/a");
		assertEquals("https://example.org/a", shadow.getLastLoadedUrl());
		web.loadHTMLString("<p>hi</p>");
		assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
		assertEquals("text/html", shadow.getLastLoadDataWithBaseURL().mimeType);
		web.setUserAgent("Agent/1");
		assertEquals("Agent/1", web.getUserAgent());

		WebViewClient client = shadow.getWebViewClient();
		// True tells the WebView not to load the URL itself. The view reports the URL to the
		// engine instead, which gives the NativeOnLoadStarting entry checked below.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/b"));
		client.onPageCommitVisible(web, "https://example.org/a");
		web.runJSScript("1+1", true);
		assertEquals("1+1", shadow.getLastEvaluatedJavascript());
		// Firing the callback by hand plays the part of the page returning the script's value, and
		// it produces the NativeOnJSResult entry.
		shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		// Entries appear in the order they happened, and each starts with the view handle 61.
		assertEquals("[NativeOnLoadStarting[61, https://example.org/b], NativeOnLoadComplete[61, https://example.org/a], "
				+ "NativeOnJSResult[61, 2]]", Engine.calls.toString());
		assertFalse(web.isLoading);
	}

	@Test
	public void aConnectionErrorWhileLoadingShowsTheRetryPageOnce() throws Exception {
		UIWeb web = browser(62);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		web.loadUrl("https://unreachable.example/");
		// This is the older four-argument onReceivedError. A host lookup failure is treated as a
		// connection error, so the view writes its retry page through a script that shows the
		// failed URL in bold and also sets it as the retry target.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://unreachable.example/");
		String page = shadow.getLastEvaluatedJavascript();
		assertTrue(page.startsWith("document.open();document.write('<html>"));
		assertTrue(page.contains("IDS_WEBVIEW_CONNECTION_ERROR"));
		assertTrue(page.contains("value=\"IDS_WEBVIEW_BTN_RETRY\""));
		assertTrue(page.contains("<b>https://unreachable.example/</b>"));
		assertTrue(page.contains("window.location.href=\"https://unreachable.example/\";"));

		// a failure of the retry page itself does not rewrite it; other errors are left to the WebView
		web.runJSScript("marker", false);
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "https://unreachable.example/");
		assertEquals("marker", shadow.getLastEvaluatedJavascript());
		// After the page has finished, a bad-URL error is not a connection error, so it leaves the
		// last evaluated script as it was.
		client.onPageFinished(web, "https://unreachable.example/");
		client.onReceivedError(web, WebViewClient.ERROR_BAD_URL, "bad", "x:y");
		assertEquals("marker", shadow.getLastEvaluatedJavascript());
	}

	/** A request of the page (main frame) or of one of its resources, as the WebView hands it over. */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		// Only the URL and the main-frame flag vary. The rest describe a plain GET request with no
		// headers, no redirect and no gesture.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/**
	 * Wraps a WebViewClient error code with a fixed description, for the newer onReceivedError
	 * overload.
	 */
	private static WebResourceError error(int code) {
		return new WebResourceError() {
			public int getErrorCode() { return code; }
			public CharSequence getDescription() { return "failed"; }
		};
	}

	@Test
	public void aFailedResourceLeavesThePageAndAFailedPageShowsTheRetryPage() throws Exception {
		UIWeb web = browser(65);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		web.loadUrl("https://example.org/");
		client.onReceivedError(web, request("https://images.example/a.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
		// A failing image request runs no script at all, so nothing has been evaluated yet.
		assertNull(shadow.getLastEvaluatedJavascript());
		client.onReceivedError(web, request("https://example.org/", true), error(WebViewClient.ERROR_CONNECT));
		// The main-frame failure names the page's own URL on the retry page, not the image's URL.
		assertTrue(shadow.getLastEvaluatedJavascript().contains("<b>https://example.org/</b>"));
	}

	@Test
	public void aScriptResultAfterTheEngineLetGoOfTheViewIsDropped() throws Exception {
		UIWeb web = browser(66);
		web.runJSScript("1+1", true);
		// Once detached, the view stops reporting: the pending callback still fires, but nothing
		// reaches the engine.
		web.detachNative();
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		assertTrue(Engine.calls("NativeOnJSResult").isEmpty());
	}

	@Test
	public void aScriptTheWebViewCannotRunReportsFalse() throws Exception {
		EngineViews.start();
		// Robolectric's WebView never fails a script: this one refuses, as a WebView called on the wrong thread does.
		UIWeb web = new UIWeb(64) {
			@Override
			public void evaluateJavascript(String script, ValueCallback<String> callback) {
				throw new IllegalStateException("refused");
			}
		};
		Engine.calls.clear();
		web.runJSScript("1+1", false);
		assertEquals("[NativeOnJSResult[64, false]]", Engine.calls.toString());
	}

	@Test
	public void dataTakesItsMimeTypeFromTheExtensionElseHtml() throws Exception {
		UIWeb web = browser(63);
		ShadowWebView shadow = shadowOf(web);
		// Adds a mapping for txt to Robolectric's MimeTypeMap shadow, so the lookup by extension
		// has an entry to find.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		web.loadData("plain", "txt");
		assertEquals("text/plain", shadow.getLastLoadDataWithBaseURL().mimeType);
		// An extension with no mapping falls back to text/html.
		web.loadData("<b>x</b>", "unknownext");
		assertEquals("text/html", shadow.getLastLoadDataWithBaseURL().mimeType);
	}
}
