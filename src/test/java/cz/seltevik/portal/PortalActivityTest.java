/*
 * Drives PortalActivity under Robolectric and checks its WebView wiring: the start URL and
 * mirrored bottom bar, which URLs stay in the WebView, main-frame error handling, file chooser and
 * camera capture, camera permission requests, downloads, back navigation, rotation, teardown and
 * cache cleanup. Each test calls start() to build and set up a fresh activity, then reaches the
 * clients and listeners the activity installed through the WebView shadow. choose() stands in for
 * the page's file input and records each result in chosen, so a null entry means the chooser was
 * answered with nothing.
 */
package cz.seltevik.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
  /**
   * Kept so a test can drive the activity through pause, stop and destroy.
   */
  private ActivityController<PortalActivity> controller;
  private PortalActivity activity;
  private WebView web;
  /**
   * One entry per file chooser answer, in order; a null entry is a cancelled or empty result.
   */
  private final List<Uri[]> chosen = new ArrayList<>();

  private void start() {
    controller = Robolectric.buildActivity(PortalActivity.class).setup();
    activity = controller.get();
    web = webOf(activity);
  }

  /** The portal WebView, first child of the shell that PortalActivity sets as its content. */
  static WebView webOf(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The shell holds the WebView at index 0, the bottom bar at index 1 and, as the biometric
    // tests use, a login button at index 2.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  @Test
  public void startsOnPortalHomeAndMirrorsTheBottomBar() {
    start();
    ShadowWebView page = shadowOf(web);
    assertEquals("https://portal.example/", page.getLastLoadedUrl());
    // The navigation script's answer is a JSON list of entries whose third field is the label and
    // last field marks the active page.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(
        "[[\"home\",\"H\",\"Přehled\",true],[\"app-settings\",\"S\",\"Settings\",false]]");
    LinearLayout bar = (LinearLayout) ((ViewGroup) web.getParent()).getChildAt(1);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(2, bar.getChildCount());
    assertEquals("Přehled", bar.getChildAt(0).getContentDescription());
    // The app-settings entry shows the app's own label "Nastavení" instead of the label the page
    // sent.
    assertEquals("Nastavení", bar.getChildAt(1).getContentDescription());
    bar.getChildAt(1).performClick();
    // A bar button click evaluates a script that selects the page button whose data-page matches
    // the tapped entry.
    assertTrue(page.getLastEvaluatedJavascript().contains("b.dataset.page===\"app-settings\""));
    // The click's callback runs the navigation script again.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    // An empty list, as in landscape or with a dialog open, hides the bar again.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("[]");
    // An empty list hides the bar rather than leaving old buttons visible.
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void keepsNavigationOnThePortalAndReportsMainFrameErrors() {
    start();
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Returning false keeps the URL inside the WebView; true hands it off. The host is matched
    // without case and an explicit :443 counts as the default port.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/revize", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://PORTAL.example:443/", true)));
    // Each of these leaves the portal: plain http, another port, user info in the authority, a
    // host that only starts with the portal name, and another domain.
    for (String off : new String[] {"http://portal.example/", "https://portal.example:8443/",
        "https://user@portal.example/", "https://portal.example.evil/", "https://example.com/"}) {
      assertTrue(off, client.shouldOverrideUrlLoading(web, request(off, true)));
    }
    // Errors on subresources such as a stylesheet show no dialog; only a main-frame error does.
    client.onReceivedError(web, request("https://portal.example/app.css", false), null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    client.onReceivedError(web, request("https://portal.example/", true), null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Portál není dostupný", shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The retry button's work is posted, so the looper must run before reload is counted.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void capturesAPhotoThroughTheCaptureProvider() throws Exception {
    // Permission is granted before start so the capture path goes straight to the camera intent.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    start();
    choose(true, "image/*");
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The camera is told to write into a capture provider URI, not a file path.
    Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("cz.seltevik.portal.capture", photo.getAuthority());
    try (OutputStream output = activity.getContentResolver().openOutputStream(photo)) {
      output.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff});
    }
    // After RESULT_OK the page receives exactly that URI, and the provider's size column reflects
    // the 3 bytes written.
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {photo}, chosen.get(0));
    try (Cursor row = activity.getContentResolver().query(photo, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(3, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
  }

  @Test
  public void cancelledCaptureIsDeletedAndDeniedCameraFallsBackToThePicker() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    start();
    choose(true, "image/jpeg");
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // The capture file exists in the cache directory before the camera returns, named after the
    // URI's last path segment.
    File file = new File(activity.getCacheDir(), photo.getLastPathSegment());
    assertTrue(file.exists());
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
    // Cancelling hands the page null and removes the empty capture file.
    assertNull(chosen.get(0));
    assertFalse(file.exists());

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    choose(true, "image/*");
    // With the camera denied, a capture request first asks for the permission.
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    // Denial falls back to the ordinary content picker instead of leaving the page without an
    // answer.
    assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void pickerPassesOnlyOtherAppsContentUris() {
    start();
    choose(false, "application/pdf");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent result = new Intent();
    // Of the three picked items only the other app's content URI survives; the file URI and a URI
    // on this app's own capture authority are dropped.
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/external/1"));
    clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.pdf")));
    clip.addItem(new ClipData.Item(Uri.parse("content://cz.seltevik.portal.capture/Revize-00000000-0000-0000-0000-000000000000.jpg")));
    result.setClipData(clip);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    assertArrayEquals(new Uri[] {Uri.parse("content://media/external/1")}, chosen.get(0));

    choose(false, "application/pdf");
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A single file URI in the data field leaves nothing, so the page gets null rather than an
    // empty array.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
    assertNull(chosen.get(1));
  }

  @Test
  public void grantsOnlyThePortalsCameraRequestAfterPermission() {
    start();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<String> answers = new ArrayList<>();
    // Audio requests and requests from other origins are denied at once.
    chrome.onPermissionRequest(permission("https://portal.example/", answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    chrome.onPermissionRequest(permission("https://example.com/", answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    assertEquals(List.of("deny", "deny"), answers);
    chrome.onPermissionRequest(permission("https://portal.example/", answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    // A second request while the first waits for the permission dialog is denied.
    chrome.onPermissionRequest(permission("https://portal.example/", answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    // The first portal camera request stays open until the permission result arrives, so only the
    // second one adds a deny here.
    assertEquals(List.of("deny", "deny", "deny"), answers);
    activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    // Granting the permission grants the waiting request.
    assertEquals(List.of("deny", "deny", "deny", "grant"), answers);
  }

  @Test
  public void downloadsPortalFilesWithItsCookies() {
    start();
    CookieManager.getInstance().setCookie("https://portal.example/", "session=abc");
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    // A download from another host is not queued.
    shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", null, "application/pdf", 10);
    assertEquals(0, downloads.getRequestCount());
    shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/files/1",
        "agent SelteVikAndroid/1.9", "attachment; filename=\"Zpráva\\a.pdf\"", "application/pdf", 10);
    assertEquals(1, downloads.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
    assertEquals("Zpráva_a.pdf", request.getTitle().toString());
    // The queued request carries the portal's cookies and the WebView's user agent.
    assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "agent SelteVikAndroid/1.9")));
    assertEquals("Soubor se stahuje do složky Stažené.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backWalksTheHistoryThenAsksBeforeClosing() {
    start();
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    // With no history left, back asks before closing instead of finishing.
    activity.onBackPressed();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Zavřít aplikaci?", shadowOf(prompt).getTitle().toString());
    // Pressing back while the prompt is open does not stack a second dialog.
    activity.onBackPressed();
    assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void rotationHidesTheBarAndDropsThePortraitResult() {
    start();
    ShadowWebView page = shadowOf(web);
    // Kept so an answer can be delivered after the rotation has already happened.
    var portrait = page.getLastEvaluatedJavascriptCallback();
    portrait.onReceiveValue("[[\"home\",\"H\",\"Přehled\",true]]");
    LinearLayout bar = (LinearLayout) ((ViewGroup) web.getParent()).getChildAt(1);
    RuntimeEnvironment.setQualifiers("+land");
    activity.onConfigurationChanged(activity.getResources().getConfiguration());
    assertEquals(View.GONE, bar.getVisibility());
    // Landscape evaluates a script that switches a landscape class on in the page and hides the
    // bar.
    assertTrue(page.getLastEvaluatedJavascript().contains("'revize-android-landscape',true"));
    // A late answer from the portrait request is ignored, so the bar stays hidden.
    portrait.onReceiveValue("[[\"home\",\"H\",\"Přehled\",true]]");
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void closingAnswersThePendingChooserAndCameraRequest() {
    start();
    choose(false, "application/pdf");
    List<String> answers = new ArrayList<>();
    shadowOf(web).getWebChromeClient().onPermissionRequest(
        permission("https://portal.example/", answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    // Destroying the activity answers both pending requests: the chooser with null and the camera
    // request with deny.
    controller.pause().stop().destroy();
    assertNull(chosen.get(0));
    assertEquals(List.of("deny"), answers);
  }

  @Test
  public void startRemovesDayOldCapturesAndPreviewsOnly() throws Exception {
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    // 25 hours back, 90000000 ms, so these files are over a day old.
    long old = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
    // Capture and preview names are removed when old; an unrelated name and a fresh preview are
    // kept.
    File photo = touch(new File(cache, "Revize-0123456789abcdef0123456789abcdef0123.jpg"), old);
    File preview = touch(new File(cache, "Revize-preview-1.pdf"), old);
    File other = touch(new File(cache, "notes.pdf"), old);
    File fresh = touch(new File(cache, "Revize-preview-2.pdf"), System.currentTimeMillis());
    start();
    assertFalse(photo.exists());
    assertFalse(preview.exists());
    assertTrue(other.exists());
    assertTrue(fresh.exists());
  }

  /**
   * Both steps are asserted so a leftover file or an unsupported timestamp fails here and not in
   * the later checks.
   */
  private static File touch(File file, long modified) throws Exception {
    assertTrue(file.createNewFile());
    assertTrue(file.setLastModified(modified));
    return file;
  }

  private void choose(boolean capture, String type) {
    // chosen::add acts as the page's value callback, so each answer lands in chosen in order.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::add, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {type}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      // The intent the activity falls back to when it uses the plain picker.
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
    });
  }

  /**
   * Records each answer as "grant" or "deny" into the shared list so tests can check order.
   */
  private static PermissionRequest permission(String origin, List<String> answers, String resource) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return new String[] {resource}; }
      @Override public void grant(String[] resources) { answers.add("grant"); }
      @Override public void deny() { answers.add("deny"); }
    };
  }

  /**
   * A fixed GET request with a gesture and no redirect; only the URL and main-frame flag vary.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
