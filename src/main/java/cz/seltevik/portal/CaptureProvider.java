/*
 * Maps a content URI with exactly one path segment to the same-named JPEG in the app cache
 * directory. It then opens that file in the caller's mode, or describes it in a one-row cursor. A
 * name that fails captureFile's check raises IllegalArgumentException before any file is touched.
 * Row inserts, updates and deletes are refused.
 */
package cz.seltevik.portal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Exposes one app-private capture file, chosen by its name in the URI. */
public final class CaptureProvider extends ContentProvider {
  static final String AUTHORITY = "cz.seltevik.portal.capture";

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * The pattern admits only "Revize-", 36 lowercase hex digits or hyphens, and ".jpg", so the name
   * cannot hold a slash and always resolves directly inside the cache directory; a second path
   * segment or any other name throws.
   */
  private File captureFile(Uri uri) {
    String name = uri.getLastPathSegment();

    if (uri.getPathSegments().size() != 1
        || name == null
        || !name.matches("Revize-[a-f0-9-]{36}\\.jpg")) {
      throw new IllegalArgumentException("Invalid capture URI");
    }

    return new File(getContext().getCacheDir(), name);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(captureFile(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] args, String sort) {
    File file = captureFile(uri);
    // A null projection yields display name and size; other requested columns are kept but filled
    // with null, and File.length reports 0 for a file that does not exist.
    String[] columns =
        projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
    MatrixCursor cursor = new MatrixCursor(columns);
    MatrixCursor.RowBuilder row = cursor.newRow();

    for (String column : columns) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) {
        row.add(file.getName());
      } else if (OpenableColumns.SIZE.equals(column)) {
        row.add(file.length());
      } else {
        row.add(null);
      }
    }

    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
