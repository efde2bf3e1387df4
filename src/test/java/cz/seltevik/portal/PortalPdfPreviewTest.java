/*
 * Tests the PDF preview side of PortalActivity through the WebView message port that the page
 * script uses. connect() finishes a portal page load, checks the injected script has its channel
 * name filled in, runs the script callback and keeps the page's end of the newest port pair.
 * Messages follow the protocol "start:<length>" or "download:<length>:<name>", then base64 "data:"
 * chunks, then "end" or "error"; a preview opens a dialog with page and zoom controls, a download
 * is saved to Downloads, and any bad transfer shows one failure toast and leaves no preview file
 * in the cache.
 */
package cz.seltevik.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalPdfPreviewTest {
  private PortalActivity activity;
  private WebView web;
  private RoboWebMessagePort page;

  @Before
  public void attach() {
    activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
    web = PortalActivityTest.webOf(activity);
    page = connect();
  }

  private RoboWebMessagePort connect() {
    ShadowWebView shadow = shadowOf(web);
    shadow.getWebViewClient().onPageFinished(web, "https://portal.example/");
    assertFalse(shadow.getLastEvaluatedJavascript().contains("__REVIZE_PDF_CHANNEL__"));
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    // Each connect creates a new pair; index 1 of the newest pair is the side that stands in for
    // the page.
    var ports = shadow.getCreatedPorts();
    return ports.get(ports.size() - 1)[1];
  }

  @Test
  public void previewShowsPagesAndZooms() throws Exception {
    byte[] pdf = pdf(2);
    // The whole PDF goes as one data message between start and end.
    send("start:" + pdf.length, pdf);
    Dialog preview = ShadowDialog.getLatestDialog();
    ViewGroup root = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
    // The bottom row holds, by index: previous page, the page label, next page, and two zoom
    // buttons.
    ViewGroup bottom = (ViewGroup) root.getChildAt(2);
    TextView label = (TextView) bottom.getChildAt(1);
    await(() -> "1 / 2".equals(label.getText().toString()));
    // On the first of two pages, previous is disabled.
    assertFalse(bottom.getChildAt(0).isEnabled());
    bottom.getChildAt(2).performClick();
    await(() -> "2 / 2".equals(label.getText().toString()));
    assertTrue(bottom.getChildAt(0).isEnabled());
    assertFalse(bottom.getChildAt(2).isEnabled());
    // Button 3 is still disabled before any zoom step is taken.
    assertFalse(bottom.getChildAt(3).isEnabled());
    // Four presses on button 4 reach its limit, disabling it and enabling button 3.
    for (int step = 0; step < 4; step++) bottom.getChildAt(4).performClick();
    assertFalse(bottom.getChildAt(4).isEnabled());
    assertTrue(bottom.getChildAt(3).isEnabled());
    preview.dismiss();
    // Dismissing the preview deletes its temporary file; await lets that finish.
    await(() -> previews().length == 0);
  }

  @Test
  public void downloadIsSavedToDownloads() throws Exception {
    ShadowContentResolver resolver = shadowOf(activity.getApplicationContext().getContentResolver());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // The shadow resolver writes the inserted Downloads entry with id 1 into this stream.
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
    byte[] pdf = pdf(1);
    send("download:" + pdf.length + ":Zpráva/1.pdf", pdf);
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("PDF uloženo do složky Stažené.", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(pdf, saved.toByteArray());
    ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
    // The slash in the announced name becomes an underscore.
    assertEquals("Zpráva_1.pdf", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // The entry is finished by an update that sets IS_PENDING to 0.
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals(0, previews().length);
  }

  @Test
  public void invalidTransfersFailAndLeaveNoFile() throws Exception {
    byte[] pdf = pdf(1);
    String[][] transfers = {
        {"start:" + pdf.length, "data:" + Base64.encodeToString("<html>".getBytes(), Base64.NO_WRAP)},
        {"start:" + pdf.length, "data:" + "A".repeat(65536)},
        {"start:" + pdf.length, "data:" + Base64.encodeToString(pdf, 0, 100, Base64.NO_WRAP), "end"},
        {"start:4"},
        {"download:" + pdf.length + ":zprava.docx"},
        {"start:" + pdf.length, "error"}};
    for (int index = 0; index < transfers.length; index++) {
      ShadowToast.reset();
      for (String message : transfers[index]) page.postMessage(new WebMessage(message));
      // Every case must end in the same toast with no preview file left behind.
      assertEquals("transfer " + index, "Náhled PDF se nepodařilo načíst.", ShadowToast.getTextOfLatestToast());
      assertEquals(0, previews().length);
    }
    // After a new page starts, the old page's port is no longer heard.
    shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/revize", null);
    ShadowToast.reset();
    page.postMessage(new WebMessage("error"));
    assertNull(ShadowToast.getTextOfLatestToast());
    page = connect();
    page.postMessage(new WebMessage("error"));
    assertEquals("Náhled PDF se nepodařilo načíst.", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Sends a complete transfer: the announcement, one data message holding every byte, then end.
   */
  private void send(String start, byte[] pdf) {
    page.postMessage(new WebMessage(start));
    page.postMessage(new WebMessage("data:" + Base64.encodeToString(pdf, Base64.NO_WRAP)));
    page.postMessage(new WebMessage("end"));
  }

  private File[] previews() {
    // Preview files are the cache entries whose names start with "Revize-preview-".
    return activity.getCacheDir().listFiles((dir, name) -> name.startsWith("Revize-preview-"));
  }

  /**
   * Builds a real PDF of the given number of blank A4 pages with PDFBox.
   */
  private static byte[] pdf(int pages) throws Exception {
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      for (int index = 0; index < pages; index++) document.addPage(new PDPage(PDRectangle.A4));
      document.save(bytes);
      return bytes.toByteArray();
    }
  }

  /**
   * Polls up to 100 times, 50 ms apart, about 5 seconds, running the main looper each time so
   * posted work finishes; a condition still false then fails the test.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int tries = 0; tries < 100 && !done.getAsBoolean(); tries++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }
}
