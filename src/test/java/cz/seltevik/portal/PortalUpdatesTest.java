/*
 * Tests the portal's app-update check end to end. Each test writes android/update.json into a
 * temporary folder that a local HTTPS stub serves, follows the check link through the WebView
 * client, and inspects the resulting toasts, dialog and download requests. Version code 20 brings
 * an offer dialog whose positive button queues the APK download, while code 19, malformed bodies
 * and a missing file end with a toast only.
 */
package cz.seltevik.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import cz.seltevik.portal.stubs.PortalServerStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalUpdatesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private PortalServerStub server;
  private Path release;
  private PortalActivity activity;
  private WebView web;

  @Before
  public void start() throws Exception {
    // The android folder must exist before the server starts; update.json itself is written by
    // each test.
    release = folder.newFolder("android").toPath().resolve("update.json");
    server = new PortalServerStub(folder.getRoot().toPath());
    // Trust is installed before the activity starts so its HTTPS requests accept the stub's
    // certificate.
    server.trust();
    activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
    web = PortalActivityTest.webOf(activity);
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void newerReleaseOffersItsApk() throws Exception {
    Files.writeString(release, "{\"versionCode\":20,\"versionName\":\"2.0\"}");
    check();
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Dostupná verze 2.0", shadowOf(offer).getTitle().toString());
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the main-looper work posted by the click, so the download request is queued before it
    // is counted.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    assertEquals(1, downloads.getRequestCount());
    // The APK name carries the offered versionCode, 20 here.
    assertEquals("https://portal.example/android/Revize-jerabu-20.apk",
        shadowOf(downloads.getRequest(0)).getUri().toString());
  }

  @Test
  public void currentMalformedAndMissingReleasesOnlyReport() throws Exception {
    Files.writeString(release, "{\"versionCode\":19,\"versionName\":\"1.9\"}");
    assertEquals("Používáte aktuální verzi aplikace.", check());
    for (String body : new String[] {"{\"versionCode\":21,\"versionName\":\"v2.1\"}",
        "{\"versionCode\":0,\"versionName\":\"2.1\"}", "{\"versionCode\":21}", "[" + " ".repeat(5000) + "]"}) {
      Files.writeString(release, body);
      assertEquals(body, "Aktualizace se nepodařilo ověřit. Zkuste to později.", check());
    }
    Files.delete(release);
    assertEquals("Aktualizace se nepodařilo ověřit. Zkuste to později.", check());
    // No case, including code 19, may open the offer dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  /** Asks for the check as the portal's link does, and returns the toast that ends it. */
  private String check() throws InterruptedException {
    // Clears earlier toasts so the count and latest text belong to this check only.
    ShadowToast.reset();
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        PortalActivityTest.request("https://portal.example/android/check-update", true)));
    assertEquals("Vyhledávám aktualizace…", ShadowToast.getTextOfLatestToast());
    // The outcome arrives later, as a second toast or as the offer dialog.
    PortalPdfPreviewTest.await(() -> ShadowToast.shownToastCount() >= 2 || ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowToast.getTextOfLatestToast();
  }
}
