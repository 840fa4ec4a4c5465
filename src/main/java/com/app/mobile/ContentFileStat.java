/*
 * Queries the Android MediaStore for audio, images, videos, non-media files, images plus videos,
 * or a single content item. It then walks the results one row, or one bucket, at a time. The
 * static factory builds the query, opens up to two cursors and records column indices. A second
 * cursor is opened only for the combined images-and-videos case. getFirst and getNext advance
 * through the cursors in order, with currentIndex naming the active one, and the getters read that
 * cursor's current row. getThumbnail relies on fileId, which the traversal sets, so a row must be
 * reached before reading, and close releases the cursors.
 */
package com.app.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class ContentFileStat {
	/**
	 * Library type codes accepted by createContentLibrary; any other value makes it return null.
	 */
	static final int LIBRARY_AUDIO = 1;
	static final int LIBRARY_IMAGES = 2;
	static final int LIBRARY_VIDEOS = 3;
	static final int LIBRARY_FILES = 4;
	static final int LIBRARY_IMAGES_AND_VIDEOS = 5;
	static final int LIBRARY_INDIVIDUAL_FILE = 6;

	/**
	 * Bucket or album ids already returned during grouped traversal, so a bucket met again, for
	 * example in the second cursor, is not returned twice; getFirst clears it.
	 */
	public ArrayList seenBucketIds;
	/**
	 * Two slots: the main query cursor and the video cursor, which is used only for
	 * images-and-videos; either slot may be null.
	 */
	public Cursor[] cursors;
	public int currentIndex;

	// Cursor column indices
	public int idColumn;         // Media.BaseColumns.ID
	/**
	 * Each column index is -1 when the library type does not fetch that column; most getters check
	 * for -1 before reading.
	 */
	public int bucketColumn;     // Media.MediaColumns.BUCKET_ID, Media.Audio.AudioColumns.ALBUM_ID
	public int nameColumn;       // Media.MediaColumns.DISPLAY_NAME, Media.Audio.AudioColumns.ALBUM
	public int dataColumn;       // Media.MediaColumns.DATA
	public int sizeColumn;       // Media.MediaColumns.SIZE
	public int dateAddedColumn;  // Media.MediaColumns.DATE_ADDED
	public int mimeColumn;       // Media.MediaColumns.MIME_TYPE
	public int dateModifiedColumn;  // Media.MediaColumns.DATE_MODIFIED

	public int libraryType;
	/**
	 * Id of the current row, set by readIdFromCursor and getNext and used by getThumbnail.
	 */
	public long fileId;
	/**
	 * Bucket or album id of the last grouped row seen; getNext compares against it to skip
	 * consecutive rows of the same bucket.
	 */
	public long bucketId;
	/**
	 * True only when the whole library was queried with grouping requested; then the ids handed
	 * out are bucket ids instead of file ids.
	 */
	public boolean groupByBucket;

	public Uri uri;

	/**
	 * Returns null for an unknown type, when every query returns null, or when any step throws; a
	 * non-empty id takes priority over libraryPath.
	 */
	public static ContentFileStat createContentLibrary(int libraryType, String libraryPath, String id, boolean groupByBucket, String filterCriteria) {
		Cursor libraryCursor = null;
		Cursor videoCursor = null;
		String selection = null;
		String[] selectionArgs = null;
		ContentFileStat stat = null;
		boolean sortByBucket;

		Uri libraryUri = null;
		Uri videoUri = null;

		switch (libraryType) {
			case LIBRARY_AUDIO:
				libraryUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;

			case LIBRARY_IMAGES:
				libraryUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;

			case LIBRARY_VIDEOS:
				libraryUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;

			case LIBRARY_FILES:
				libraryUri = android.provider.MediaStore.Files.getContentUri("external");
				break;

			case LIBRARY_IMAGES_AND_VIDEOS:
				libraryUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				videoUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;

			case LIBRARY_INDIVIDUAL_FILE:
				libraryUri = Uri.parse(filterCriteria);
				break;

			default:
				return null;
		}

		// Audio groups by album rather than bucket, so bucket filtering and sorting use album_id.
		String bucketColumnName = "bucket_id";
		if (libraryType == LIBRARY_AUDIO) {
			bucketColumnName = "album_id";
		}

		try {
			String[] projections = new String[]{
					android.provider.BaseColumns._ID,
					android.provider.MediaStore.MediaColumns.DATE_ADDED,
					android.provider.MediaStore.MediaColumns.DATE_MODIFIED,
					android.provider.MediaStore.MediaColumns.MIME_TYPE,
					(libraryType == LIBRARY_AUDIO) ? "album_id" : "bucket_id",
					(libraryType == LIBRARY_AUDIO) ? "album" : "bucket_display_name",
					android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
					android.provider.MediaStore.MediaColumns.DATA,
					android.provider.MediaStore.MediaColumns.SIZE
			};

			String sortBy = null;

			if (libraryType == LIBRARY_INDIVIDUAL_FILE) {
				// A single item is addressed by appending id to the URI parsed from
				// filterCriteria, and only id, name and size are fetched.
				Uri fileUri = Uri.parse(Uri.withAppendedPath(libraryUri, id).toString());
				String[] indivFileProjections = new String[]{
						android.provider.BaseColumns._ID,
						android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
						android.provider.MediaStore.MediaColumns.SIZE
				};
				libraryCursor = App.sActivity.getContentResolver().query(fileUri, indivFileProjections, selection, selectionArgs, sortBy);
				sortByBucket = false;
			} else if (libraryType == LIBRARY_FILES && id.isEmpty()) {
				// Do not include files with unknown mime type and ignore images and videos.
				selection = android.provider.MediaStore.MediaColumns.MIME_TYPE + "<>'' AND NOT " +
						android.provider.MediaStore.MediaColumns.MIME_TYPE + " LIKE 'image/%' AND NOT " +
						android.provider.MediaStore.MediaColumns.MIME_TYPE + " LIKE 'video/%'";
				// Newest first; grouping is not applied to this listing even when requested.
				sortBy = android.provider.MediaStore.MediaColumns.DATE_ADDED + " DESC";
				libraryCursor = App.sActivity.getContentResolver().query(libraryUri, projections, selection, selectionArgs, sortBy);
				sortByBucket = false;
			} else {
				// Whole library: grouping only takes effect here, by sorting on the bucket column
				// so rows of one bucket are adjacent and getNext can skip repeats.
				if (libraryPath.isEmpty() && id.isEmpty()) {
					sortByBucket = false;
					if (groupByBucket) {
						sortBy = bucketColumnName + " ASC";
						sortByBucket = true;
					}
					libraryCursor = App.sActivity.getContentResolver().query(libraryUri, projections, selection, selectionArgs, sortBy);
					if (videoUri != null) {
						videoCursor = App.sActivity.getContentResolver().query(videoUri, projections, selection, selectionArgs, sortBy);
					}
				} else {
					sortByBucket = false;
					// libraryPath is matched as a bucket or album id value, not a file path; for
					// example, '12' selects rows with bucket_id = 12.
					if (id.isEmpty()) {
						// what to use as a column name depends on the requested library type.
						selection = bucketColumnName + "=?";
						selectionArgs = new String[]{libraryPath};
						libraryCursor = App.sActivity.getContentResolver().query(libraryUri, projections, selection, selectionArgs, sortBy);
						if (videoUri != null) {
							videoCursor = App.sActivity.getContentResolver().query(videoUri, projections, selection, selectionArgs, sortBy);
						}
					} else {
						// Only the row whose _id equals id is returned from each queried library.
						selectionArgs = new String[]{id};
						selection = "_id=?";
						libraryCursor = App.sActivity.getContentResolver().query(libraryUri, projections, selection, selectionArgs, sortBy);
						if (videoUri != null) {
							videoCursor = App.sActivity.getContentResolver().query(videoUri, projections, selection, selectionArgs, sortBy);
						}
					}
				}
			}

			// For images-and-videos a null image cursor moves the video cursor into slot 0,
			// because column indices are read from slot 0.
			if (libraryCursor != null || videoCursor != null) {
				if (libraryCursor == null) {
					// Keep the only available cursor in front
					libraryCursor = videoCursor;
					videoCursor = null;
				}

				stat = new ContentFileStat();
				stat.groupByBucket = sortByBucket;
				stat.libraryType = libraryType;

				stat.cursors = new Cursor[]{libraryCursor, videoCursor};
				stat.seenBucketIds = new ArrayList();

				if (libraryType != LIBRARY_INDIVIDUAL_FILE) {
					// Indices come from the first cursor only and are reused for the second; both
					// queries share one projection, so the positions match.
					stat.idColumn = libraryCursor.getColumnIndex(android.provider.BaseColumns._ID);
					stat.dateAddedColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATE_ADDED);
					stat.dateModifiedColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATE_MODIFIED);
					stat.mimeColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.MIME_TYPE);
					stat.sizeColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.SIZE);

					stat.bucketColumn = libraryCursor.getColumnIndex(libraryType == LIBRARY_AUDIO ? "album_id" : "bucket_id");

					// When grouping, the name is the bucket or album name and no path is exposed,
					// so getData falls back to that name.
					int column = libraryCursor.getColumnIndex(libraryType == LIBRARY_AUDIO ? "album" : "bucket_display_name");
					if (!stat.groupByBucket) {
						stat.nameColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
						stat.dataColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA);
					} else {
						stat.nameColumn = column;
						stat.dataColumn = -1;
					}
				} else {
					// The single-item projection has only id, name and size, so the other indices
					// are -1 and their getters return 0 or null.
					stat.idColumn = libraryCursor.getColumnIndex(android.provider.BaseColumns._ID);
					stat.dateAddedColumn = -1;
					stat.dateModifiedColumn = -1;
					stat.mimeColumn = -1;
					stat.sizeColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.SIZE);

					stat.bucketColumn = -1;
					stat.nameColumn = libraryCursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
					stat.dataColumn = -1;
				}

				if (!id.isEmpty()) {
					// uri is set only when an id is given; the thumbnail fallbacks read from it.
					stat.uri = Uri.withAppendedPath(libraryUri, id);
				}
			}
		} catch (Exception e) {
			// Any exception during the query or setup yields null instead of propagating.
			stat = null;
		}
		return stat;
	}


	/**
	 * Moves the cursor to its first row and returns that row's id, or its bucket id when grouping,
	 * updating fileId and bucketId as it goes. It returns null for a null or empty cursor, a
	 * failed move or a missing id column, which lets callers skip to the next cursor.
	 */
	public final String readIdFromCursor(Cursor cursor) {
		String id = null;
		if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst() || idColumn == -1)
			return null;

		fileId = cursor.getLong(idColumn);
		if (groupByBucket) {
			bucketId = cursor.getLong(bucketColumn);
			id = Long.toString(bucketId);
		} else {
			id = Long.toString(fileId);
		}

		return id;
	}

	/**
	 * Closes every open cursor and nulls its slot, so a repeated call does nothing and later
	 * getters return null or 0.
	 */
	public void close() {
		for (int i = 0; i < cursors.length; i++) {
			if (cursors[i] != null) {
				cursors[i].close();
				cursors[i] =null;
			}
		}
	}

	public long getCreatedDate() {
		Cursor c = cursors[currentIndex];
		// Returns the stored date-added value of the current row, or 0 when there is no cursor or
		// no such column.
		if (c == null || dateAddedColumn == -1)
			return 0;
		long stat_st_ctime = c.getLong(dateAddedColumn);
		return stat_st_ctime;
	}

	// Returns the file path, or the display name when no path column is available
	public String getData() {
		Cursor c = cursors[currentIndex];
		if (c == null)
			return null;

		String path = null;
		// The path column wins; when grouping or for a single item it is -1, so the name column,
		// for example a bucket display name, is returned.
		int columnIndex = dataColumn;
		if (columnIndex != -1) {
			path = c.getString(columnIndex);
		} else {
			columnIndex = nameColumn;
			if (columnIndex != -1) {
				path = c.getString(columnIndex);
			}
		}

		return path;
	}

	public String getMime() {
		Cursor c = cursors[currentIndex];
		if (c == null)
			return null;

		String mime = null;
		int columnIndex = mimeColumn;
		// The column is absent for a single item, so this gives null, which getThumbnail treats as
		// not a video.
		if (columnIndex != -1) {
			mime = c.getString(columnIndex);
		}
		return mime;
	}

	public long getModifiedDate() {
		Cursor c = cursors[currentIndex];
		if (c == null || dateModifiedColumn == -1)
			return 0;

		return c.getLong(dateModifiedColumn);
	}


	public long getSize() {
		Cursor c = cursors[currentIndex];
		if (c == null)
			return 0;

		return c.getLong(sizeColumn);
	}

	/**
	 * Advances and returns the next id, or null when nothing is left. An unpositioned cursor
	 * restarts through getFirst, and a single item never has a next. Ungrouped, it returns the
	 * next row's file id; grouped, it skips rows of the previous bucket and buckets already
	 * returned. An exhausted cursor hands over to the next one that has rows.
	 */
	public String getNext() {
		Cursor cursor = cursors[currentIndex];
		if (cursor == null || idColumn == -1)
			return null;

		int position = cursor.getPosition();
		// A position before the first row means traversal has not started.
		if (position < 0){
			return getFirst();
		} else if (libraryType == LIBRARY_INDIVIDUAL_FILE) {
			return null;
		}

		String result = null;

		while (true) {
			if (groupByBucket) {
				// only return unseen group.
				while (cursors[currentIndex].moveToNext()) {
					int value = cursors[currentIndex].getInt(bucketColumn);
					if (bucketId != value) {
						bucketId = value;
						if (!seenBucketIds.contains(Integer.valueOf(value))) {
							seenBucketIds.add(Integer.valueOf(value));
							return Long.toString(bucketId);
						}
					}
				}
			} else if (cursors[currentIndex].moveToNext()) {
				fileId = cursors[currentIndex].getLong(idColumn);
				result = Long.toString(fileId);
				return result;
			}

			// The current cursor is exhausted, so move to the next cursor with a first row;
			// readIdFromCursor positions it and sets fileId or bucketId.
			do {
				currentIndex ++;
				if (currentIndex == cursors.length)
					return null;

				result = readIdFromCursor(cursors[currentIndex]);
			} while (result == null);
			if (!groupByBucket)
				return result;

			// If the next cursor's first bucket was already returned, loop again to find its next
			// unseen bucket.
			if (!seenBucketIds.contains(Integer.valueOf((int)bucketId))) {
				seenBucketIds.add(Integer.valueOf((int)bucketId));
				return Long.toString(bucketId);
			}
		}
	}

	/**
	 * Videos, detected by a video/ MIME prefix, try the MediaStore video thumbnail for fileId and
	 * then one made from uri. Anything else tries the MediaStore image thumbnail and then decodes
	 * the content at uri. Each failure is caught and gives null.
	 */
	public Bitmap getThumbnail() {
		Bitmap bitmap = null;
		ContentResolver contentResolver = App.sActivity.getContentResolver();

		String mime = getMime();
		boolean video = mime != null && mime.startsWith("video/");

		long id = fileId;
		if (video) {
			try {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			} catch (Throwable e) {
				bitmap = null;
			}
			if (bitmap == null) {
				try {
					bitmap = ThumbnailUtils.createVideoThumbnail(uri.toString(), MediaStore.Video.Thumbnails.MINI_KIND);
				} catch (Throwable e) {
					bitmap = null;
				}
			}
		} else {
			try {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			} catch (Throwable e) {
				bitmap = null;
			}
			if (bitmap == null) {
				InputStream input = null;
				try {
					// The first pass reads only the dimensions; the stream is reopened because
					// that pass consumed it.
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inSampleSize = 1;
					bounds.inJustDecodeBounds = true;
					input = contentResolver.openInputStream(uri);
					BitmapFactory.decodeStream(input, null, bounds);
					input.close();

					int MINI_THUMB_TARGET_SIZE = 320;
					input = contentResolver.openInputStream(uri);

					// A local variable to keep track of the decode job status
					// because decodeStream() will return null when cancelled.
					boolean cancelDecode = bounds.mCancel;

					// With unknown dimensions the image is decoded at full size and left to the
					// final scaling step.
					if (cancelDecode || bounds.outWidth == -1 || bounds.outHeight == -1) {
						bitmap = BitmapFactory.decodeStream(input);
					} else {
						// Determine how much to scale down the image
						int originalSize = Math.min(bounds.outWidth / MINI_THUMB_TARGET_SIZE,
								bounds.outHeight / MINI_THUMB_TARGET_SIZE);
						// Example: a 4000x3000 image gives min(12, 9) = 9, rounded down to the
						// even 8, so it decodes at 500x375.
						int sampleSize = (originalSize / 2) * 2; // must be even
						// A sample size under 2 means at least one side is under 640 px, so the
						// image is decoded at full size.
						if (sampleSize < 2) {
							bitmap = BitmapFactory.decodeStream(input);
						} else {
							bounds.inSampleSize = sampleSize;
							bounds.inJustDecodeBounds = false;
							bounds.inDither = false;
							bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
							bitmap = BitmapFactory.decodeStream(input, null, bounds);
						}
					}
					input.close();
					if (bitmap == null)
						return bitmap;

					// Scale down to expected dimension
					float scaleFactor = Math.min((float) MINI_THUMB_TARGET_SIZE / bitmap.getWidth(),
							(float) MINI_THUMB_TARGET_SIZE / bitmap.getHeight());
					int destWidth = Math.round(bitmap.getWidth() * scaleFactor);
					int destHeight = Math.round(bitmap.getHeight() * scaleFactor);

					bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
				} catch (Throwable e) {
					bitmap = null;
				} finally {
					// Closes the stream if an exception skipped the explicit close; close errors
					// are ignored.
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Restarts traversal and returns the id from the first cursor that has rows, making it
	 * current; a single item gives "0" when its row exists. For images-and-videos the first bucket
	 * is marked seen so the video cursor skips it. With no rows at all, every cursor is closed and
	 * null is returned.
	 */
	public String getFirst() {
		String result = null;
		seenBucketIds.clear();

		if (libraryType == LIBRARY_INDIVIDUAL_FILE) {
			return cursors[0].moveToFirst() == true ? "0" : null;
		}

		for (int i = 0; i < cursors.length; i++) {
			result = readIdFromCursor(cursors[i]);
			if (result != null) {
				if (libraryType == LIBRARY_IMAGES_AND_VIDEOS)
					seenBucketIds.add(Integer.valueOf((int)bucketId));

				currentIndex = i;
				return result;
			}
		}

		close();

		return null;
	}
}
