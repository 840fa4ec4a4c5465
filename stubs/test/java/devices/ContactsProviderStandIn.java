package devices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts, not in Robolectric): raw contacts and
 * their data rows in an SQLite database, answering the inserts, batches, queries (raw SQL selections, as the real one
 * takes), deletes and display photos the app uses. The data table is read through a view that adds the raw contact's
 * account columns. Register with Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts").
 */
public class ContactsProviderStandIn extends ContentProvider {
	private SQLiteDatabase db;
	/** When set, data rows are refused as a failing provider refuses them (insert answers null). */
	public boolean failDataInserts;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " aggregation_mode INTEGER, deleted INTEGER DEFAULT 0, contact_id INTEGER)");
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= 15; i++)
			columns.append(", data").append(i);
		db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT"
				+ columns + ")");
		db.execSQL("CREATE VIEW data AS SELECT d.*, r.account_name, r.account_type, r.contact_id, NULL AS photo_id"
				+ " FROM data_rows d JOIN raw_contacts r ON d.raw_contact_id = r._id");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if ("raw_contacts".equals(table(uri))) {
			id = db.insert("raw_contacts", null, values);
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update("raw_contacts", contact, "_id=?", new String[] {String.valueOf(id)});
		} else {
			if (failDataInserts)
				return null;
			id = db.insert("data_rows", null, values);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if ("raw_contacts".equals(table(uri))) {
			db.delete("data_rows", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
			return db.delete("raw_contacts", selection, selectionArgs);
		}
		return db.delete("data_rows", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("raw_contacts".equals(table(uri)) ? "raw_contacts" : "data_rows", values, selection, selectionArgs);
	}

	/** raw_contacts/<id>/display_photo: the photo row's bytes. */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = db.rawQuery("SELECT data15 FROM data_rows WHERE raw_contact_id=? AND mimetype=?", new String[] {
				uri.getPathSegments().get(1), "vnd.android.cursor.item/photo"})) {
			if (!c.moveToFirst() || c.getBlob(0) == null)
				throw new FileNotFoundException(uri.toString());
			File file = File.createTempFile("photo", ".bin");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(c.getBlob(0));
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
					file.length());
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
