/*
 * Hosts the portal in one WebView and keeps navigation, file uploads, page camera access and
 * downloads limited to the origin that isPortal accepts. onCreate builds the layout, configures
 * the WebView and its two clients, then restores saved history or loads the home page. While the
 * activity is resumed, refreshLoop runs every 400 ms to refresh the biometric helper and to copy
 * the page's mobile navigation bar into native buttons through injected JavaScript. A file chooser
 * request goes to the camera or the system picker. fileCallback, fileParams, captureUri and
 * captureFile hold that pending state until onRequestPermissionsResult or onActivityResult settles
 * it through completeFileSelection.
 */
package cz.seltevik.portal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalActivity extends Activity
{
    /**
     * isPortal accepts only this host, and only over https on the default port with no user info;
     * every origin check in the activity goes through it.
     */
    private static final String HOST = "portal.example";
    private static final String HOME = "https://" + HOST + "/";
	/**
	 * Injected once per page as a style element with id revize-native-layout. The rules take
	 * effect only after refreshBottomNavigation adds the revize-android classes to the root
	 * element. In landscape they turn the page's aside into a narrow sticky side rail and hide the
	 * page's own mobile bar.
	 */
	private static final String APP_LAYOUT_CSS = "html.revize-android .shell .topbar{position:static}" +
			"html.revize-android-landscape .shell{display:grid;grid-template-columns:clamp(84px,14vw,110px) minmax(0,1fr);padding-bottom:0}" +
			"html.revize-android-landscape .shell>aside{display:flex;min-width:0;position:sticky;top:0;height:100dvh;overflow:auto;padding:8px 5px;gap:8px}" +
			"html.revize-android-landscape .nav button{width:100%;min-width:0;flex-direction:column;justify-content:center;gap:3px;padding:7px 3px;text-align:center;line-height:1.15}" +
			"html.revize-android-landscape .nav button .navtxt{display:block;font-size:11px;white-space:normal;overflow-wrap:anywhere}" +
			"html.revize-android-landscape .nav button .ico{flex:none;font-size:18px}" +
			"html.revize-android-landscape .nav button .nav-chevron{position:absolute;top:7px;right:5px}" +
			"html.revize-android-landscape .shell aside .brand-logo{max-width:100%;height:auto}" +
			"html.revize-android-landscape .main,html.revize-android-landscape .content,html.revize-android-landscape .client-layout>*{min-width:0;max-width:100%}" +
			"html.revize-android-landscape .content{padding-inline:clamp(10px,2.5vw,24px);overflow-wrap:anywhere}" +
			"html.revize-android-landscape .content :is(.heading,.sectionhead,.tools,.protocol,.buttons){min-width:0;flex-wrap:wrap}" +
			"html.revize-android-landscape .content :is(.heading,.sectionhead,.protocol)>*{min-width:0;max-width:100%}" +
			"html.revize-android-landscape .content :is(input,select,textarea){min-width:0;max-width:100%}" +
			"@media(max-width:900px){html.revize-android-landscape .client-layout{grid-template-columns:minmax(0,1fr)}}" +
			"html.revize-android-landscape .mobilebar{display:none!important}";
    /**
     * Request codes that let onActivityResult tell system picker results from camera results.
     */
    private static final int PICK_FILE = 1;
    private static final int TAKE_PHOTO = 2;
    /**
     * A single runtime CAMERA request code serves both the file chooser's capture path and page
     * camera requests; onRequestPermissionsResult settles both.
     */
    private static final int CAMERA_PERMISSION = 3;
    /**
     * The grants openCamera gives the camera app, so revokeUriPermission takes back exactly those.
     */
    private static final int CAMERA_GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private WebView web;
    private PortalUpdates updates;
    /**
     * The page's pending chooser callback; completeFileSelection clears it before calling it, so
     * each callback is answered at most once.
     */
    private ValueCallback<Uri[]> fileCallback;
    private WebChromeClient.FileChooserParams fileParams;
    /**
     * Where the camera writes its photo. openCamera sets these fields, and they are cleared once
     * the photo is handed over or discarded.
     */
    private Uri captureUri;
    private File captureFile;
    /**
     * The last result string from the navigation script; an identical result skips rebuilding the
     * native buttons, and resetting it to empty forces a rebuild.
     */
    private String navigationState = "";
    private LinearLayout bottomNavigation;
    /**
     * At most one page camera request waits on the permission dialog; onPermissionRequest denies
     * others while this is set.
     */
    private PermissionRequest webCameraRequest;

    private PortalBiometricLogin biometricLogin;

    /**
     * Polling loop: onResume posts it, it reschedules itself on the web view, and onPause or
     * onDestroy removes it.
     */
    private final Runnable refreshLoop = new Runnable()
    {
        public void run()
        {
            biometricLogin.refresh();
            refreshBottomNavigation();
            web.postDelayed(this, 400);
        }
    };
    private AlertDialog connectionError;
    private AlertDialog exitConfirmation;
    private OnBackInvokedCallback systemBack;
    private PortalPdfPreview pdfPreview;

    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);
        // Deletes cached capture photos and PDF previews older than a day. The pattern matches
        // "Revize-" plus a 36-character UUID and ".jpg", as openCamera names photos, or names
        // starting "Revize-preview-" and ending ".pdf".
        File[] cachedFiles = getCacheDir().listFiles((dir, name) -> name.matches("Revize-[a-f0-9-]{36}\\.jpg|Revize-preview-.*\\.pdf"));
        if (cachedFiles != null) {
            long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            for (File cached : cachedFiles) {
                if (cached.lastModified() < cutoff) {
                    cached.delete();
                }
            }
        }
        web = new WebView(this);
        pdfPreview = new PortalPdfPreview(this, Uri.parse(HOME));
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the web view all space the bottom bar and button leave.
        shell.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        bottomNavigation = new LinearLayout(this);
        bottomNavigation.setGravity(Gravity.CENTER);
        bottomNavigation.setBackgroundColor(0xfff0f6f4);
        bottomNavigation.setVisibility(View.GONE);
        // Stays hidden until refreshBottomNavigation gets a non-empty item list; 62 dp goes
        // through dp for pixels.
        shell.addView(bottomNavigation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(62)));
        Button biometricButton = new Button(this);
        biometricButton.setVisibility(View.GONE);
        // The button starts hidden and is handed to PortalBiometricLogin below.
        shell.addView(biometricButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(shell);
        biometricLogin = new PortalBiometricLogin(this, web, biometricButton);
        updates = new PortalUpdates(this, HOME);
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

        final WebSettings settings = web.getSettings();
        // Appends a token to the default user agent; WebView passes this string to download as the
        // agent argument.
        settings.setUserAgentString(settings.getUserAgentString() + " SelteVikAndroid/1.9");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every new load drops the old PDF preview; onPageFinished attaches it again only
                // on portal pages.
                pdfPreview.reset();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isPortal(Uri.parse(url))) {
                    pdfPreview.attach(view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // A main-frame portal navigation to /android/check-update is taken as a command:
                // the update check runs and the current page stays.
                if (request.isForMainFrame() && isPortal(request.getUrl()) && "/android/check-update".equals(request.getUrl().getPath())) {
                    updates.check();
                    return true;
                }
                // Returning true cancels the load, so links off the portal do nothing; no external
                // app is started.
                return !isPortal(request.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // Only main-frame failures show the dialog; subresource errors are ignored, as is
                // any failure while finishing or while the dialog is already up.
                if (!request.isForMainFrame() || isFinishing() || connectionError != null && connectionError.isShowing()) {
                    return;
                }
                connectionError = new AlertDialog.Builder(PortalActivity.this)
                    .setTitle("Portál není dostupný")
                    .setMessage("Zkontrolujte připojení k internetu a zkuste stránku načíst znovu.")
                    .setPositiveButton("Načíst znovu", (dialog, choice) -> web.reload())
                    .setNegativeButton("Zavřít", null)
                    .show();
            }
        });

        web.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params)
            {
                // A chooser opened from a non-portal page, or with no URL (parsed as empty, which
                // fails the scheme check), is answered with null at once.
                if (!isPortal(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An older chooser still waiting is cancelled with null before being replaced, so
                // that page is not left hanging.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                fileParams = params;
                boolean requestsImages = false;
                for (String type : params.getAcceptTypes()) {
                    if (type.startsWith("image/")) {
                        requestsImages = true;
                    }
                }
                // The camera is used only when the page asks for capture and accepts images.
                // Without permission, onRequestPermissionsResult later opens the camera or falls
                // back to the picker.
                if (params.isCaptureEnabled() && requestsImages) {
                    if (hasCameraPermission()) {
                        openCamera();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                    }
                } else {
                    openPicker();
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                String[] resources = request.getResources();
                // Grants only a request for exactly one resource, video capture, from the portal
                // origin. Audio, several resources, other origins, or a second request while one
                // is parked are denied.
                if (!isPortal(request.getOrigin()) || resources.length != 1 || !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]) || webCameraRequest != null) {
                    request.deny();
                } else if (hasCameraPermission()) {
                    request.grant(resources);
                } else {
                    // Parked until onRequestPermissionsResult grants or denies it.
                    webCameraRequest = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request)
            {
                // Compared by reference, so only the parked request is cleared.
                if (webCameraRequest == request) {
                    webCameraRequest = null;
                }
            }
        });
        web.setDownloadListener(this::download);
        // restoreState returns null when the bundle holds no WebView state; the home page is then
        // loaded fresh.
        if (state == null || web.restoreState(state) == null) {
            web.loadUrl(HOME);
        }
        // From API 33 back gestures arrive through the dispatcher; older versions reach handleBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            systemBack = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, systemBack);
        }
    }

    static boolean isPortal(final Uri uri)
    {
        return "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    private int dp(int value)
    {
        // Example: density 2.75 makes dp(62) = round(170.5) = 171 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void refreshBottomNavigation()
    {
        final String url = web.getUrl();
        if (url == null || !isPortal(Uri.parse(url))) {
            bottomNavigation.setVisibility(View.GONE);
            return;
        }
        // Orientation is read once here, and the script callback compares against it to detect a
        // rotation in between.
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            bottomNavigation.setVisibility(View.GONE);
        }
        // Adds the root classes, injects the CSS once, and in portrait hides the page's .mobilebar
        // and removes the shell's bottom padding. It returns [page, icon, label, active] for each
        // button[data-page]. Landscape, a missing head or bar, or an open modal or dialog return
        // an empty list, which hides the native bar.
        web.evaluateJavascript("(()=>{const root=document.documentElement;if(!root||!document.head)return [];root.classList.add('revize-android');root.classList.toggle('revize-android-landscape'," + landscape + ");" +
            "if(!document.getElementById('revize-native-layout')){const style=document.createElement('style');style.id='revize-native-layout';style.textContent=" + JSONObject.quote(APP_LAYOUT_CSS) + ";document.head.append(style);}" +
            "if(" + landscape + ")return [];const nav=document.querySelector('.mobilebar');if(!nav||document.querySelector('.modal-back,dialog[open]'))return [];nav.style.setProperty('display','none','important');const shell=document.querySelector('.shell');if(shell)shell.style.paddingBottom='0';" +
            "return [...nav.querySelectorAll('button[data-page]')].map(b=>[b.dataset.page,b.querySelector('.ico')?.textContent||'',b.textContent.replace(b.querySelector('.ico')?.textContent||'','').trim(),b.classList.contains('active')]);})()", state -> {
            // The result is dropped if the activity is destroyed, the URL changed, or the
            // orientation flipped since the script was sent, because it then describes a stale
            // page.
            if (isDestroyed() || !url.equals(web.getUrl()) || landscape != (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                return;
            }
            // evaluateJavascript returns the array as a JSON string; an unchanged string keeps the
            // views from being rebuilt every 400 ms.
            if (state.equals(navigationState)) {
                return;
            }
            navigationState = state;
            bottomNavigation.removeAllViews();
            try {
                final JSONArray items = new JSONArray(state);
                for (int index = 0; index < items.length(); index++) {
                    final JSONArray item = items.getJSONArray(index);
                    final String page = item.getString(0);
                    // The app-settings page always gets the fixed native label instead of the
                    // page's text.
                    final String label = page.equals("app-settings") ? "Nastavení" : item.getString(2);
                    final TextView button = new TextView(this);
                    String icon = item.getString(1);
                    // The icon sits on the first line and the label on the second, with the icon
                    // drawn 1.45 times larger; an empty icon gets no span.
                    SpannableString text = new SpannableString(icon + "\n" + label);
                    if (!icon.isEmpty()) {
                        text.setSpan(new RelativeSizeSpan(1.45f), 0, icon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    button.setText(text);
                    button.setContentDescription(label);
                    button.setGravity(Gravity.CENTER);
                    button.setTextSize(11.5f);
                    // The active item gets darker text and a highlighted background.
                    button.setTextColor(item.getBoolean(3) ? 0xff084b40 : 0xff263f4c);
                    if (item.getBoolean(3)) {
                        button.setBackgroundColor(0xffdaede5);
                    }
                    button.setFocusable(true);
                    // A tap clicks the page's mobilebar button with the same data-page, quoted by
                    // JSONObject.quote into a JS string literal; with no match the optional chain
                    // does nothing. The refresh then shows the new active item.
                    button.setOnClickListener(clicked -> web.evaluateJavascript("Array.from(document.querySelectorAll('.mobilebar [data-page]')).find(b=>b.dataset.page===" + JSONObject.quote(page) + ")?.click()", result -> refreshBottomNavigation()));
                    bottomNavigation.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                }
                bottomNavigation.setVisibility(items.length() == 0 ? View.GONE : View.VISIBLE);
            } catch (Exception error) {
                bottomNavigation.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration next)
    {
        super.onConfigurationChanged(next);
        // Clearing the cache forces a rebuild after rotation even if the script returns the same
        // string.
        navigationState = "";
        refreshBottomNavigation();
    }

    private boolean hasCameraPermission()
    {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openPicker()
    {
        try {
            // createIntent builds the picker intent from the page's chooser parameters.
            startActivityForResult(fileParams.createIntent(), PICK_FILE);
        } catch (ActivityNotFoundException error) {
            // With no picker app the chooser is answered with null so the page is not left
            // waiting.
            completeFileSelection(null);
            notifyUser("V telefonu není dostupný výběr souborů.");
        }
    }

    private void openCamera()
    {
        try {
            // The UUID name fits the cleanup pattern in onCreate. createNewFile returning false
            // means the name exists, which is treated as a failure.
            captureFile = new File(getCacheDir(), "Revize-" + UUID.randomUUID() + ".jpg");
            if (!captureFile.createNewFile()) {
                throw new IOException("Capture already exists");
            }
            // A content URI keyed by file name; PICK_FILE results from this same authority are
            // rejected in onActivityResult.
            captureUri = Uri.parse("content://" + CaptureProvider.AUTHORITY + "/" + captureFile.getName());
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
			// The ClipData together with the grant flags extends read and write access on the URI
			// to the camera app.
			camera.setClipData(ClipData.newRawUri("Fotografie zařízení", captureUri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, TAKE_PHOTO);
        } catch (IOException | ActivityNotFoundException | SecurityException error) {
            discardCapture();
            openPicker();
        }
    }

    private void discardCapture()
    {
        if (captureUri != null) {
            revokeUriPermission(captureUri, CAMERA_GRANTS);
        }
        if (captureFile != null) {
            captureFile.delete();
        }
        captureUri = null;
        captureFile = null;
    }

    @Override
    public void onRequestPermissionsResult(final int request, final String[] permissions, final int[] results)
    {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != CAMERA_PERMISSION) {
            return;
        }
        // An empty results array, as on a cancelled dialog, counts as denied.
        final boolean cameraAllowed = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (webCameraRequest != null) {
            if (cameraAllowed) {
                webCameraRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                webCameraRequest.deny();
            }
            webCameraRequest = null;
        }
        // fileParams is still set only while a chooser waits; it now opens the camera or falls
        // back to the picker.
        if (fileCallback != null && fileParams != null) {
            if (cameraAllowed) {
                openCamera();
            } else {
                openPicker();
            }
        }
    }

    @Override
    public void onActivityResult(final int request, final int result, final Intent data)
    {
        super.onActivityResult(request, result, data);
        if (request == TAKE_PHOTO) {
            // A photo counts only on RESULT_OK with a non-empty file; a cancelled capture leaves
            // an empty file, which is deleted.
            if (result != RESULT_OK || captureUri == null || captureFile == null || captureFile.length() <= 0) {
                discardCapture();
                completeFileSelection(null);
            } else {
                // The camera app's grants are revoked but the file is kept for the page. Clearing
                // the fields keeps discardCapture from deleting it; the cleanup in onCreate
                // removes it after a day.
                revokeUriPermission(captureUri, CAMERA_GRANTS);
                final Uri[] picked = new Uri[]{captureUri};
                captureUri = null;
                captureFile = null;
                completeFileSelection(picked);
            }
        } else if (request == PICK_FILE) {
            // parseResult covers a single pick; a multiple selection arrives as ClipData and
            // replaces it.
            Uri[] picked = WebChromeClient.FileChooserParams.parseResult(result, data);
            List<Uri> filtered = new ArrayList<>();
            if (result == RESULT_OK && data != null && data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                picked = new Uri[clipData.getItemCount()];
                for (int index = 0; index < picked.length; index++) {
                    picked[index] = clipData.getItemAt(index).getUri();
                }
            }
            if (picked != null) {
                for (Uri uri : picked) {
                    if (uri == null || !"content".equals(uri.getScheme()) || CaptureProvider.AUTHORITY.equals(uri.getAuthority())) {
                        continue;
                    }
					filtered.add(uri);
                }
            }
            // When nothing remains the page gets null, not an empty array.
            completeFileSelection(filtered.isEmpty() ? null : filtered.toArray(new Uri[0]));
        }
    }

    private void completeFileSelection(final Uri[] picked)
    {
        // The field is cleared before the call, so a second call finds no callback and does
        // nothing.
        final ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        fileParams = null;
        if (callback != null) {
            callback.onReceiveValue(picked);
        }
    }

    private void download(final String url, final String agent, final String disposition, final String mimeType, final long contentLength)
    {
		Uri uri = Uri.parse(url);
        if (!isPortal(uri)) {
            return;
        }
        try {
            // Slashes, backslashes and control characters become underscores, keeping a single
            // file name in Downloads; "a/b.pdf" gives "a_b.pdf".
            final String fileName = URLUtil.guessFileName(url, disposition, mimeType).replaceAll("[\\\\/\\p{Cntrl}]", "_");
            final DownloadManager.Request request = new DownloadManager.Request(uri)
					.setTitle(fileName)
					.setMimeType(mimeType)
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
					.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // DownloadManager fetches outside the WebView, so the portal's cookies and user agent
            // are copied onto the request.
            final String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (agent != null) {
                request.addRequestHeader("User-Agent", agent);
            }
            getSystemService(DownloadManager.class).enqueue(request);
            notifyUser("Soubor se stahuje do složky Stažené.");
        } catch (IllegalArgumentException | IllegalStateException | SecurityException error) {
            notifyUser("Soubor se nepodařilo stáhnout.");
        }
    }

    private void notifyUser(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed()
    {
        handleBack();
    }

    private void handleBack()
    {
        // Ignored while finishing or while the exit dialog is open, so dialogs never stack.
        if (isFinishing() || exitConfirmation != null) {
            return;
        }
        // Web history is walked back first; the exit prompt appears only at its start.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            exitConfirmation = new AlertDialog.Builder(this)
                .setTitle("Zavřít aplikaci?")
                .setNegativeButton("Zůstat", null)
                .setPositiveButton("Zavřít", (dialog, choice) -> finish()).create();
            // The listener clears the field after either button or a cancel, which allows the next
            // prompt.
            exitConfirmation.setOnDismissListener(dialog -> exitConfirmation = null);
            exitConfirmation.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        // Stores WebView history in the same bundle that onCreate passes to restoreState.
        web.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause()
    {
        // Stops polling while the activity is paused; onResume posts it again.
        web.removeCallbacks(refreshLoop);
        // Write cookies to storage before the process may be killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        web.post(refreshLoop);
    }

    @Override
    protected void onDestroy()
    {
        // The callback was registered only on API 33 and up.
        if (Build.VERSION.SDK_INT >= 33 && systemBack != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBack);
        }
        if (exitConfirmation != null) {
            exitConfirmation.dismiss();
        }
        // The pending chooser is answered with null, a parked page request denied, and any capture
        // file removed before the WebView goes away.
        completeFileSelection(null);
        if (webCameraRequest != null) {
            webCameraRequest.deny();
        }
        discardCapture();
        pdfPreview.reset();
        biometricLogin.close();
        // Callbacks are removed before destroy so the loop never runs on a destroyed view.
        web.removeCallbacks(refreshLoop);
        web.destroy();
        super.onDestroy();
    }

}
