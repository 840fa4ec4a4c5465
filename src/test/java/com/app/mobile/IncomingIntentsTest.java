/*
 * Starts App through AppRun with a launch intent, or hands it later intents with newIntent, and
 * checks which engine calls each kind of intent produces. Shares become addFileShareString or
 * addFileShareUri followed by startWithFileShare, views of web URIs become startWithDeepLink, and
 * notification extras become NativeStoreNotification at launch or NativeProcessNotification
 * afterwards. Boolean values in the recorded calls tell a launch from a later intent.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Shares, edits, deep links and push extras App is launched with reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class IncomingIntentsTest {
	/**
	 * Builds an intent with the given action and MIME type, plus a from extra.
	 */
	private static Intent send(String action, String type) {
		return new Intent(action).setType(type).putExtra("from", "test");
	}

	@Test
	public void sharedTextAtLaunchAndStreamsLaterReachTheEngine() throws Exception {
		ActivityController<App> controller = AppRun.start(send(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "hello"), true);
		assertEquals(Arrays.asList("addFileShareString[hello]"), Engine.calls("addFileShareString"));
		// The first flag true marks a share received at launch; the later share records false.
		assertEquals(Arrays.asList("startWithFileShare[true, false]"), Engine.calls("startWithFileShare"));

		ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://a/1"), Uri.parse("content://a/2")));
		// Each stream URI becomes its own addFileShareUri call carrying the intent's type.
		controller.newIntent(send(Intent.ACTION_SEND_MULTIPLE, "image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(Arrays.asList("addFileShareUri[content://a/1, image/*]", "addFileShareUri[content://a/2, image/*]"),
				Engine.calls("addFileShareUri"));
		assertEquals(Arrays.asList("startWithFileShare[true, false]", "startWithFileShare[false, false]"), Engine.calls("startWithFileShare"));
	}

	@Test
	public void deepLinkAtLaunchReachesTheEngine() throws Exception {
		AppRun.start(send(Intent.ACTION_VIEW, "text/html").setDataAndType(Uri.parse("https://host/path?x=1"), "text/html"), true);
		// The deep link is reported with true for a launch, and no file share is started.
		assertEquals(Arrays.asList("startWithDeepLink[https://host/path?x=1, true]"), Engine.calls("startWithDeepLink"));
		assertTrue(Engine.calls("startWithFileShare").isEmpty());
	}

	@Test
	public void pushExtrasReachTheEngine() throws Exception {
		ActivityController<App> controller = AppRun.start(new Intent().putExtra("text", "Hi").putExtra("base", "b").putExtra("local", true), true);
		// At launch the notification is stored rather than processed; extras that were not given
		// appear as empty values.
		assertEquals(Arrays.asList("NativeStoreNotification[b, Hi, , , true]"), Engine.calls("NativeStoreNotification"));
		controller.newIntent(new Intent().putExtra("text", "Again").putExtra("title", "T").putExtra("local", false));
		// A later intent is processed at once; base is empty because none was given this time.
		assertEquals(Arrays.asList("NativeProcessNotification[, Again, T, , false, true]"), Engine.calls("NativeProcessNotification"));
	}

	@Test
	public void actionTableOfStarter() throws Exception {
		ActivityController<App> controller = AppRun.start();
		// An edit gives a file share with a null type and second flag true, a content view a share
		// with false, a dial nothing, and a web view without extras a deep link.
		controller.newIntent(new Intent(Intent.ACTION_EDIT, Uri.parse("content://e/1")).putExtra("from", "test"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://v/1"), "image/png").putExtra("from", "test"));
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1")).putExtra("from", "test"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://no/extras"), "text/html"));
		assertEquals(Arrays.asList("addFileShareUri[content://e/1, null]", "addFileShareUri[content://v/1, image/png]"),
				Engine.calls("addFileShareUri"));
		assertEquals(Arrays.asList("startWithFileShare[false, true]", "startWithFileShare[false, false]"), Engine.calls("startWithFileShare"));
		// a deep link with a data URI and no extras
		assertEquals(Arrays.asList("startWithDeepLink[https://no/extras, false]"), Engine.calls("startWithDeepLink"));
	}

	@Test
	public void extrasListsAreClassifiedByTheirFirstElement() {
		// A list is classed by its first element: a String list gives 40 and an empty list gives
		// -1.
		assertEquals(40, App.getElementTypeCode(new ArrayList<>(Arrays.asList("a"))));
		assertEquals(-1, App.getElementTypeCode(new ArrayList<String>()));
	}
}
