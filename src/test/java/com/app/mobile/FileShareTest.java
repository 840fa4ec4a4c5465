/*
 * Robolectric tests of ExFileProvider and ContentFileStat. setUp clears App.sActivity and
 * ExFileProvider.authority, creates the provider from a ProviderInfo with a fixed authority, and
 * only then builds an App activity; tests that need sActivity set it themselves. resolveUri maps a
 * path under the files, cache or exchange folder to a content URI under /files, /cache or /docs,
 * passes other URIs through and rejects paths elsewhere. toExternalUri wraps a foreign content URI
 * under /external, and getOriginalUri gives it back. Media answers queries with fixed rows, so
 * ContentFileStat's listings, filtered by id or bucket or grouped by bucket, can be compared as
 * strings built by list.
 */
package com.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
	/**
	 * The URIs built by resolveUri must carry this same authority, given to the provider through
	 * the ProviderInfo in setUp.
	 */
	static final String AUTHORITY = "com.ndu.IE2024timing.fileprovider";
	App app;

	@Before
	public void setUp() {
		// the provider starts with the process, before any activity
		App.sActivity = null;
		// Cleared so no authority left by an earlier test takes the place of the one in the
		// ProviderInfo below.
		ExFileProvider.authority = null;
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.grantUriPermissions = true;
		Robolectric.buildContentProvider(ExFileProvider.class).create(info);
		// get() builds the activity without running its lifecycle; here it serves only as a
		// Context.
		app = Robolectric.buildActivity(App.class).get();
	}

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes());
		}
		return f;
	}

	@Test
	public void sharedFileIsReadByAnotherApp() throws Exception {
		File f = write(app.getFilesDir(), "doc.png", "PNGDATA");
		Uri uri = ExFileProvider.resolveUri(app, f.getAbsolutePath());
		assertEquals("content://" + AUTHORITY + "/files/doc.png", uri.toString());
		ContentResolver resolver = app.getContentResolver();
		try (InputStream in = resolver.openInputStream(uri)) {
			assertEquals("PNGDATA", new String(in.readAllBytes()));
		}
		// The type follows the .png extension, even though the bytes are just text.
		assertEquals("image/png", resolver.getType(uri));
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("doc.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// The size is the 7 bytes of "PNGDATA".
			assertEquals(7, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		// Deleting through the provider removes the file on disk and reports one row.
		assertEquals(1, resolver.delete(uri, null, null));
		assertFalse(f.exists());
	}

	@Test
	public void pathsMapToTheSharedFolders() throws Exception {
		App.sActivity = app;
		File cached = write(app.getCacheDir(), "c.txt", "c");
		assertEquals("content://" + AUTHORITY + "/cache/c.txt", ExFileProvider.resolveUri(app, "file://" + cached.getAbsolutePath()).toString());
		File doc = write(new File(Utils.getExchangeDirectory()), "d.txt", "d");
		assertEquals("content://" + AUTHORITY + "/docs/d.txt", ExFileProvider.resolveUri(app, doc.getAbsolutePath()).toString());
		// A URI that is not a file passes through unchanged.
		assertEquals("http://example.test/x", ExFileProvider.resolveUri(app, "http://example.test/x").toString());
		Uri foreign = Uri.parse("content://other.app/files/pic.jpg");
		Uri wrapped = ExFileProvider.toExternalUri(foreign);
		// The query that toExternalUri adds is cleared before comparing the path.
		assertEquals("content://" + AUTHORITY + "/external/pic.jpg", wrapped.buildUpon().clearQuery().build().toString());
		assertEquals(foreign, ExFileProvider.getOriginalUri(wrapped));
		try {
			// The temp directory lies outside all shared folders, so resolveUri must throw
			// IllegalArgumentException.
			ExFileProvider.resolveUri(app, write(File.createTempFile("out", "side").getParentFile(), "o.txt", "o").getAbsolutePath());
			fail("a file outside the shared folders has no content uri");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** Stands in for the device's media store: rows per table, selection "col=?" and "ORDER BY bucket_id". */
	public static final class Media extends ContentProvider {
		/**
		 * Column order fixes the indexes used below: bucket_id is index 4, the key of every sort.
		 */
		static final String[] COLS = { "_id", "date_added", "date_modified", "mime_type", "bucket_id", "bucket_display_name",
				"_display_name", "_data", "_size" };
		final List<String> queries = new ArrayList<>();

		static Object[] row(long id, long bucket, String mime, String name) {
			// Dates and sizes derive from the id, e.g. id 2 gives date_added 1002, date_modified
			// 2002, size 20 and data path /sd/ plus its name.
			return new Object[] { id, 1000 + id, 2000 + id, mime, bucket, "B" + bucket, name, "/sd/" + name, 10 * id };
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Records each query's path, selection, arguments and sort order.
			queries.add(uri.getPath() + " " + selection + " " + Arrays.toString(args) + " " + sort);
			// Paths containing "video" get the two video rows; any other path gets the three image
			// rows.
			List<Object[]> rows = uri.getPath().contains("video")
					? Arrays.asList(row(4, 10, "video/mp4", "d.mp4"), row(5, 30, "video/mp4", "e.mp4"))
					: Arrays.asList(row(1, 20, "image/jpeg", "a.jpg"), row(2, 10, "image/jpeg", "b.jpg"), row(3, 20, "image/png", "c.png"));
			rows = new ArrayList<>(rows);
			if (selection != null) {
				// A selection without arguments is rejected, so a caller that forgets them fails
				// instead of matching nothing.
				if (args == null)
					throw new IllegalArgumentException("no argument for " + selection);
				// The column is the text before '=': "bucket_id=?" filters index 4, comparing each
				// value as a string with args[0].
				int col = Arrays.asList(COLS).indexOf(selection.substring(0, selection.indexOf('=')));
				rows.removeIf(r -> !String.valueOf(r[col]).equals(args[0]));
			}
			// Any sort string sorts by bucket id in ascending order; List.sort is stable, so rows
			// with equal buckets keep their order.
			if (sort != null)
				rows.sort((a, b) -> Long.compare((Long) a[4], (Long) b[4]));
			MatrixCursor c = new MatrixCursor(COLS);
			for (Object[] r : rows)
				c.addRow(r);
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	static List<String> list(ContentFileStat stat) {
		List<String> out = new ArrayList<>();
		// getFirst and getNext return each row's id and null after the last row; the stat is
		// closed once the loop ends.
		for (String id = stat.getFirst(); id != null; id = stat.getNext())
			out.add(id + ":" + stat.getData() + ":" + stat.getMime() + ":" + stat.getSize() + ":" + stat.getCreatedDate() + ":"
					+ stat.getModifiedDate());
		stat.close();
		return out;
	}

	@Test
	public void mediaLibraryIsListed() {
		App.sActivity = app;
		Media media = new Media();
		ShadowContentResolver.registerProviderInternal("media", media);
		// The image query lists every image row with its data path, type, size and both dates.
		assertEquals("[1:/sd/a.jpg:image/jpeg:10:1001:2001, 2:/sd/b.jpg:image/jpeg:20:1002:2002, 3:/sd/c.png:image/png:30:1003:2003]",
				list(ContentFileStat.createContentLibrary(2, "", "", false, null)).toString());
		// These arguments narrow the listing to the video row with id 4.
		assertEquals("[4:/sd/d.mp4:video/mp4:40:1004:2004]", list(ContentFileStat.createContentLibrary(5, "", "4", true, null)).toString());
		// Grouped by bucket in ascending id order, each bucket appears once with the first row
		// found for it: bucket 20 shows a.jpg's size 10 and dates 1001 and 2001, not c.png's.
		assertEquals("[10:B10:image/jpeg:20:1002:2002, 20:B20:image/jpeg:10:1001:2001, 30:B30:video/mp4:50:1005:2005]",
				list(ContentFileStat.createContentLibrary(5, "", "", true, null)).toString());
		// Bucket 10 restricted to images keeps only b.jpg.
		assertEquals("[2:/sd/b.jpg:image/jpeg:20:1002:2002]", list(ContentFileStat.createContentLibrary(2, "10", "", true, null)).toString());
		// This first argument yields no library at all.
		assertNull(ContentFileStat.createContentLibrary(7, "", "", true, null));
		Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Robolectric returns this stub for media thumbnails, so getThumbnail must hand back the
		// very same bitmap.
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		ContentFileStat stat = ContentFileStat.createContentLibrary(2, "", "", false, null);
		stat.getFirst();
		assertSame(thumb, stat.getThumbnail());
	}
}
