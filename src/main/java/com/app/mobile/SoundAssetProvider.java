/*
 * Content provider that opens files from the app's assets using the path of a content URI and
 * reports every file as audio/mpeg; queries and changes are not supported.
 */
package com.app.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the notification sounds of the app's assets as content://<package>.soundasset/<asset path>
 * (see PushNotificationService.getSoundUri).
 */
public class SoundAssetProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// getPath starts with a slash, so substring(1) gives the asset path: a URI path of
			// /sounds/a.mp3 opens the asset sounds/a.mp3. openFd only works on assets stored
			// uncompressed.
			return getContext().getAssets().openFd(uri.getPath().substring(1));
		} catch (IOException e) {
			// Rethrown as FileNotFoundException, the only checked exception openAssetFile may
			// throw.
			throw new FileNotFoundException(uri + ": " + e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) {
		return "audio/mpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
