/*
 * Checks the capture content provider through the application's ContentResolver: only one exact
 * capture file name is accepted for both query and openOutputStream, row inserts, updates and
 * deletes are refused, and a query fills just the columns the provider knows, with null for any
 * other requested column.
 */
package cz.seltevik.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureProviderTest {
  /**
   * The single shape of name the provider accepts: lowercase hex groups and a .jpg extension; each
   * variant below changes one of these.
   */
  private static final String NAME = "Revize-0123456789abcdef-0123-4567-89ab-cdef.jpg";
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @Test
  public void acceptsOnlyOneCaptureNameAndRefusesRowChanges() {
    // Rejected in turn: uppercase hex, a .png extension, a subdirectory, an encoded
    // parent-directory step, and an empty path.
    for (String path : new String[] {"Revize-0123456789ABCDEF-0123-4567-89ab-cdef.jpg",
        "Revize-0123456789abcdef-0123-4567-89ab-cdef.png", "photos/" + NAME, "..%2F" + NAME, ""}) {
      Uri uri = Uri.parse("content://cz.seltevik.portal.capture/" + path);
      assertThrows(path, IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
      assertThrows(path, IllegalArgumentException.class, () -> resolver.openOutputStream(uri));
    }
    // Even the valid name refuses row changes, so the provider only serves reads and the output
    // stream.
    Uri capture = Uri.parse("content://cz.seltevik.portal.capture/" + NAME);
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(capture, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(capture, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(capture, null, null));
  }

  @Test
  public void queryFillsOnlyKnownColumns() {
    Uri capture = Uri.parse("content://cz.seltevik.portal.capture/" + NAME);
    // The unknown "_data" column is requested first so the test can check it comes back null
    // rather than causing a failure.
    try (Cursor row = resolver.query(capture, new String[] {"_data", OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertNull(row.getString(0));
      assertEquals(NAME, row.getString(1));
      // Size is 0 because this test writes nothing to the capture before querying it.
      assertEquals(0, row.getLong(2));
    }
  }
}
