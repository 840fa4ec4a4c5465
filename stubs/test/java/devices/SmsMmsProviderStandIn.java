package devices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stand-in for Android's SMS and MMS providers (authorities sms and mms, not in Robolectric): messages in an SQLite
 * database. content://sms holds the SMS (address, date, date_sent, body, type, read); content://mms the MMS (date,
 * date_sent, msg_box, read), content://mms/<id>/addr their addresses, content://mms/part their parts (mid, ct, _data
 * path of the part's file, text); content://mms/part/<id> opens a part's file. Selections are raw SQL, as in the real
 * ones. Register it for both authorities with Robolectric.setupContentProvider.
 */
public class SmsMmsProviderStandIn extends ContentProvider {
	private static SQLiteDatabase db;

	@Override
	public synchronized boolean onCreate() {
		if (db == null) {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER,"
					+ " date_sent INTEGER, body TEXT, type INTEGER, read INTEGER)");
			db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, date_sent INTEGER,"
					+ " msg_box INTEGER, read INTEGER)");
			db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT)");
			db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, _data TEXT, text TEXT)");
		}
		return true;
	}

	/** Forgets every message (between tests; the database is shared by both authorities). */
	public static synchronized void clear() {
		db = null;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		if ("sms".equals(uri.getAuthority()))
			return "sms";
		if (path.isEmpty())
			return "mms";
		return path.size() > 1 && "addr".equals(path.get(1)) ? "addr" : "part";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		if ("addr".equals(table(uri)))
			values.put("msg_id", path.get(0));
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = db.rawQuery("SELECT _data FROM part WHERE _id=?", new String[] {uri.getLastPathSegment()})) {
			if (!c.moveToFirst() || c.getString(0) == null)
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
