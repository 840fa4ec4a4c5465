/*
 * Robolectric test of App's download tracking: App.downloadFileWithUrl starts a download and
 * records its id in App.downloadIds, and App.downloadReceiver handles ACTION_DOWNLOAD_COMPLETE
 * broadcasts. Only ids the app started may reach the engine as NativeDownloadTaskComplete. Each
 * completion removes its id, and once none remain the receiver must be unregistered.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;

import engine.Engine;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** A download started by the engine reports its completion. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Builds the completion broadcast the download service sends, carrying the finished download's
	 * id.
	 */
	private static Intent complete(long id) {
		return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
	}

	@Test
	public void completionOfADownloadReachesTheEngine() throws Exception {
		App app = AppRun.start().get();
		// downloadIds is static; clearing it stops ids left by earlier tests from counting as
		// pending.
		App.downloadIds.clear();
		long first = App.downloadFileWithUrl("http://example.com/a.bin", new File(app.getCacheDir(), "a.bin").getPath());
		long second = App.downloadFileWithUrl("http://example.com/b.bin", new File(app.getCacheDir(), "b.bin").getPath());
		assertTrue(first != second);

		// An id the app never started must be ignored, so only the second download's completion is
		// reported here.
		app.sendBroadcast(complete(12345L));
		app.sendBroadcast(complete(second));
		AppRun.idle();
		assertEquals(Arrays.asList("NativeDownloadTaskComplete[" + second + "]"), Engine.calls("NativeDownloadTaskComplete"));
		app.sendBroadcast(complete(first));
		AppRun.idle();
		assertEquals(2, Engine.calls("NativeDownloadTaskComplete").size());
		assertTrue(App.downloadIds.isEmpty());
		// With nothing pending the receiver unregisters itself.
		for (ShadowApplication.Wrapper registered : shadowOf(app.getApplication()).getRegisteredReceivers())
			assertTrue(registered.broadcastReceiver != App.downloadReceiver);
	}
}
