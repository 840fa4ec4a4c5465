package com.app.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.core.content.FileProvider;

public class ExFileProvider extends FileProvider {
  /**
   * Maps each content URI built by resolveUri to the file it names. It is synchronized so that
   * puts from resolveUri and lookups in the provider methods can run on different threads.
   */
  public static final Map<Uri, File> sharedFiles = Collections.synchronizedMap(new HashMap<Uri, File>());

  /**
   * Stays null until attachInfo or the first getAuthority call fills it.
   */
  public static String authority = null;
  /**
   * Columns that query reports when the caller passes no projection.
   */
  public static final String[] defaultProjection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

  // wrap a uri into a content:// uri of this provider,
  // the original uri is kept in the "o" query parameter
  public static Uri toExternalUri(Uri uri) {
    String authority = getAuthority();

    String[] parts = uri.getPath().split("/");
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
        .appendPath("external").appendPath(parts[parts.length - 1])
        .appendQueryParameter("o", uri.toString())
        .build();
  }

  public static Uri resolveUri(App app, String uriString) {
    Uri uri = Uri.parse(uriString);
    String scheme = "";
    if (uri.isAbsolute()) {
      String oscheme = uri.getScheme();
      scheme = oscheme.toLowerCase(Locale.ROOT);
      if (! oscheme.equals(scheme)) {
        uri = uri.buildUpon().scheme(scheme).build();
      }
    }

    // Absolute paths have no scheme, so the leading slash is checked too. URIs with other schemes
    // are returned unchanged.
    if ("file".compareToIgnoreCase(scheme) == 0 || uriString.startsWith("/")) {
      // make a content:// uri for file:// uris and absolute paths
      String path = uri.getPath();
      String authority = getAuthority();
      try {
        String localPath = null;
        String filesDir = app.getFilesDir().getCanonicalPath();
        String cacheDir = app.getCacheDir().getCanonicalPath();
        String sdcardDir = Utils.getExchangeDirectory();
        File newPath = new File(path);
        // Canonical paths resolve symlinks and .. segments before the prefix checks, so a path
        // that climbs out of a root does not match that root.
        String canonicalPath = newPath.getCanonicalPath();
        // The first matching root sets the URI path prefix. For example, <filesDir>/img/a.png
        // becomes files/img/a.png. The checks are plain string prefix matches.
        if (canonicalPath.startsWith(filesDir)) {
          localPath = "files" + canonicalPath.substring(filesDir.length());
        } else if (canonicalPath.startsWith(cacheDir)) {
          localPath = "cache" + canonicalPath.substring(cacheDir.length());
        } else if (Build.VERSION.SDK_INT >= 24 && sdcardDir != null && canonicalPath.startsWith(sdcardDir)) {
          localPath = "docs" + canonicalPath.substring(sdcardDir.length());
        }
        if (localPath != null) {
          uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
              .path(localPath).build();
          // Registering the file lets the overridden provider methods open it directly, bypassing
          // FileProvider's configured paths.
          sharedFiles.put(uri, newPath);
        } else {
          // Files outside the three roots go through FileProvider's own path rules, which throw
          // IllegalArgumentException when no configured root covers the file. A path that does not
          // exist keeps its original URI.
          if (newPath.isFile() || newPath.isDirectory()) {
            uri = FileProvider.getUriForFile(app, authority, newPath);
          }
        }
      } catch (IOException e) {
        // Callers get an unchecked IllegalArgumentException instead of the IOException from
        // getCanonicalPath.
        throw new IllegalArgumentException("Failed to resolve canonical path for " + path);
      }
    }

    return uri;
  }

  public static String getAuthority() {
    if (authority == null) {
      // The authority is derived once from the package name and cached (or taken from the provider's
      // own info when it is attached, so a provider started without an activity has it).
      authority = App.sActivity.getApplicationContext().getPackageName() + ".fileprovider";
    }
    return authority;
  }

  /**
   * Returns the URI wrapped by toExternalUri. It returns null for another authority or when the
   * first path segment is not "external".
   */
  public static Uri getOriginalUri(Uri uri) {
    if (!uri.getAuthority().equals(getAuthority()))
      return null;

    List<String> pathSegs = uri.getPathSegments();
    String sub = pathSegs.get(0);
    if (!sub.equals("external"))
      return null;

    String queryUri = uri.getQueryParameter("o");
    Uri originalUri = Uri.parse(queryUri);
    return originalUri;
  }


  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    // Wrapped external URIs are never deleted through this provider, so the call reports zero
    // rows.
    Uri originalUri = getOriginalUri(uri);
    if (originalUri != null)
      return 0;

    File file = sharedFiles.get(uri);
    if (file == null)
      return super.delete(uri, selection, selectionArgs);

    // Deletes the real file and reports one row on success. The sharedFiles entry remains
    // afterwards.
    boolean result = file.delete();
    return result ? 1 : 0;
  }

  @Override
  public final String getType(Uri uri) {
    Uri originalUri = getOriginalUri(uri);
    if (originalUri != null)
      return getContext().getContentResolver().getType(originalUri);

    // The extension comes from the registered file's name, or from the URI path when the URI is
    // not registered. For example, report.pdf gives pdf for the MimeTypeMap lookup. A name without
    // a dot, or an unknown extension, falls back to application/octet-stream.
    File file = sharedFiles.get(uri);
    String extension;
    if (file != null) {
      int index = file.getName().lastIndexOf('.');
      if (index >= 0)
        extension = file.getName().substring(index + 1);
      else
        extension = null;
    } else {
      String path = uri.getPath();
      int index = path.lastIndexOf('.');
      if (index >= 0)
        extension = path.substring(index + 1);
      else
        extension = null;
    }

    if (extension != null) {
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      if (type != null)
        return type;
    }

    return "application/octet-stream";
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    Uri originalUri = getOriginalUri(uri);
    if (originalUri != null)
      return getContext().getContentResolver().openFileDescriptor(originalUri, mode);

    File file = sharedFiles.get(uri);
    if (file == null)
      return super.openFile(uri, mode);

    final int fileMode;
    // Translates ContentResolver mode strings into ParcelFileDescriptor flags. "w" and "wt" both
    // truncate, every write mode creates a missing file, and any other string is rejected.
    if ("r".equals(mode)) {
      fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
    } else if ("w".equals(mode) || "wt".equals(mode)) {
      fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
          | ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_TRUNCATE;
    } else if ("wa".equals(mode)) {
      fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
          | ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_APPEND;
    } else if ("rw".equals(mode)) {
      fileMode = ParcelFileDescriptor.MODE_READ_WRITE
          | ParcelFileDescriptor.MODE_CREATE;
    } else if ("rwt".equals(mode)) {
      fileMode = ParcelFileDescriptor.MODE_READ_WRITE
          | ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_TRUNCATE;
    } else {
      throw new IllegalArgumentException("Invalid mode: " + mode);
    }

    return ParcelFileDescriptor.open(file, fileMode);
  }

  @Override
  public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Uri originalUri = getOriginalUri(uri);
    if (originalUri != null)
      return getContext().getContentResolver().query(originalUri, projection, selection, selectionArgs, sortOrder);

    File file = sharedFiles.get(uri);
    if (file == null)
      return super.query(uri, projection, selection, selectionArgs, sortOrder);

    // Only DISPLAY_NAME and SIZE are supported, and any other requested columns are dropped. The
    // arrays are then trimmed to the i matched entries. For example, projection {SIZE, "foo"}
    // yields a cursor with only SIZE.
    if (projection == null)
      projection = defaultProjection;

    String[] cols = new String[projection.length];
    Object[] values = new Object[projection.length];
    int i = 0;
    for (String col : projection) {
      if (OpenableColumns.DISPLAY_NAME.equals(col)) {
        cols[i] = OpenableColumns.DISPLAY_NAME;
        values[i++] = file.getName();
      } else if (OpenableColumns.SIZE.equals(col)) {
        cols[i] = OpenableColumns.SIZE;
        values[i++] = file.length();
      }
    }

    String[] matchedCols = new String[i];
    System.arraycopy(cols, 0, matchedCols, 0, i);
    Object[] matchedValues = new Object[i];
    System.arraycopy(values, 0, matchedValues, 0, i);

    // One row describes the single shared file, even when no columns matched.
    final MatrixCursor cursor = new MatrixCursor(matchedCols, 1);
    cursor.addRow(matchedValues);
    return cursor;
  }

  @Override
  final public void attachInfo(Context context, ProviderInfo info) {
    super.attachInfo(context, info);
    // The authority from the manifest replaces any cached value, and getAuthority returns it from
    // then on.
    authority = info.authority;

    // checks
    if (info.exported) {
      throw new SecurityException("Provider must not be exported");
    }
    if (!info.grantUriPermissions) {
      throw new SecurityException("Provider must grant uri permissions");
    }
  }

  @Override
  public final boolean onCreate() {
    // No setup is needed, because the shared map and the authority are static.
    return true;
  }

  @Override
  final public Uri insert(Uri uri, ContentValues values) {
    // Insert and update keep FileProvider's behaviour, and being final, subclasses cannot change
    // it.
    return super.insert(uri, values);
  }

  @Override
  final public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return super.update(uri, values, selection, selectionArgs);
  }
}
