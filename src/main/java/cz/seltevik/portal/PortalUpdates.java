/*
 * Checks a server-hosted release manifest for a newer app build and, if the user agrees, queues
 * the matching APK with the system download manager. check reads the manifest on a background
 * thread and validates its version fields. It then hands the outcome back to the UI thread through
 * finish, which clears the checking flag and shows either a toast or a confirmation dialog.
 * Confirming calls download, which builds the APK address from the same base URL and the remote
 * version code.
 */
package cz.seltevik.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PortalUpdates {
    private final Activity activity;
    private final String baseUrl;
    /**
     * Blocks overlapping checks; it is set in check and cleared only inside finish's UI-thread
     * runnable, after both success and failure.
     */
    private boolean checking;

    PortalUpdates(Activity activity, String baseUrl) {
        this.activity = activity;
        this.baseUrl = baseUrl;
    }

    void check() {
        if (checking) return;
        checking = true;
        message("Vyhledávám aktualizace…");
        new Thread(() -> {
            try {
                JSONObject release = readRelease();
                PackageInfo info = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                long current = info.getLongVersionCode();
                int remote = release.getInt("versionCode");
                String name = release.getString("versionName");
                // Rejects a version code below 1 or a name that is not two to four dot-separated
                // numbers, so "2.10.3" passes while "2" or "v2.1" throw and end in the failure
                // toast.
                if (remote < 1 || !name.matches("[0-9]+(\\.[0-9]+){1,3}"))
                    throw new IllegalArgumentException();
                finish(() -> {
                    // The int remote code is widened to compare with the long installed code, and
                    // an equal version counts as current.
                    if (remote <= current) {
                        message("Používáte aktuální verzi aplikace.");
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Dostupná verze " + name)
                            .setMessage("Po stažení otevřete oznámení Androidu a potvrďte instalaci.")
                            .setNegativeButton("Později", null)
                            .setPositiveButton("Stáhnout APK", (dialog, choice) -> download(remote, name))
                            .show();
                });
            } catch (Exception error) {
                finish(() -> message("Aktualizace se nepodařilo ověřit. Zkuste to později."));
            }
        }, "portal-update-check").start();
    }

    private JSONObject readRelease() throws Exception {
        URL url = new URL(baseUrl + "android/update.json");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx answer leaves a non-200 code and fails the check.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IllegalStateException();
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] data = new byte[1024];
                int read;
                while ((read = input.read(data)) != -1) {
                    // The release manifest is small; reject oversized responses.
                    if (buffer.size() + read > 4096) throw new IllegalStateException();
                    buffer.write(data, 0, read);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private void download(int version, String name) {
        try {
            String file = "Revize-jerabu-" + version + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(baseUrl + "android/" + file))
                    .setTitle("Revize jeřábů " + name)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            "Revize-jerabu-" + version + "-" + System.currentTimeMillis() + ".apk"
                    );
            activity.getSystemService(DownloadManager.class).enqueue(request);
        } catch (RuntimeException error) {
            message("APK se nepodařilo stáhnout.");
        }
    }

    private void finish(Runnable action) {
        activity.runOnUiThread(() -> {
            checking = false;
            // The flag is cleared even when the activity is closing, so a later check can still
            // start, but the toast or dialog is skipped for a finishing or destroyed activity.
            if (!activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
