/*
 * Receives PDF files that a portal page streams over a WebMessage channel, writes them to a
 * temporary cache file, then shows them in a PdfPreviewDialog or copies them into Downloads.
 * attach injects an asset script and hands it one end of a new channel. receive treats messages as
 * a small protocol: "start:<size>" or "download:<size>:<name>" opens a transfer, "data:<base64>"
 * appends a chunk, "end" completes it and "error" aborts it. The navigation counter makes
 * callbacks from an earlier page harmless, so reset must run when the page changes. discard clears
 * the per-transfer fields that receive fills.
 */
package cz.seltevik.portal;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class PortalPdfPreview {
    /**
     * Upper bound on the declared size: 15 MiB.
     */
    private static final int MAX_BYTES = 15 * 1024 * 1024;
    /**
     * Largest decoded chunk, 49152 bytes; its Base64 form is 65536 characters.
     */
    private static final int MAX_CHUNK = 48 * 1024;

    private final Activity activity;
    private final Uri origin;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final String script;
    /**
     * The same Runnable instance is used each time, so discard can cancel it with removeCallbacks.
     */
    private final Runnable timeout = this::fail;
    private WebMessagePort port;
    private boolean connecting;
    private PdfPreviewDialog viewer;
    private File receiving;
    private FileOutputStream stream;
    private int expected;
    private int written;
    /**
     * reset increments this; callbacks capture the value and ignore themselves when it has
     * changed.
     */
    private int navigation;
    /**
     * Set only for download transfers; null means the file is shown as a preview.
     */
    private String downloadName;

    PortalPdfPreview(Activity activity, Uri origin) {
        this.activity = activity;
        this.origin = origin;
        try (var asset = activity.getAssets().open("portal-pdf-preview.js");
             var output = new ByteArrayOutputStream()) {
            var chunk = new byte[4096];
            // Reads the whole asset; if it cannot be read, construction fails with
            // IllegalStateException.
            for (int count; (count = asset.read(chunk)) != -1;) output.write(chunk, 0, count);
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException("Chybí podpora náhledu PDF", error);
        }
    }

    void attach(WebView web) {
        // Allows at most one open port or pending connection at a time.
        if (connecting || port != null || web.getUrl() == null || !PortalActivity.isPortal(Uri.parse(web.getUrl()))) return;
        connecting = true;
        var current = navigation;
        var channel = UUID.randomUUID().toString();
        // The injected script waits for a message named by the random channel id carrying its port.
        web.evaluateJavascript(script.replace("__REVIZE_PDF_CHANNEL__", channel), ignored -> {
            // The page changed while the script ran, and reset has already cleared connecting.
            if (current != navigation) return;
            connecting = false;
            if (web.getUrl() == null || !PortalActivity.isPortal(Uri.parse(web.getUrl()))) return;
            // ports[0] stays here and ports[1] is transferred to the page.
            var ports = web.createWebMessageChannel();
            port = ports[0];
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort source, WebMessage message) {
                    // Ignores messages from a replaced port or a previous page.
                    if (source == port && current == navigation) receive(message.getData());
                }
            });
            // The target origin limits delivery to pages from that origin.
            web.postWebMessage(new WebMessage(channel, new WebMessagePort[]{ports[1]}), origin);
        });
    }

    void reset() {
        navigation++;
        connecting = false;
        if (port != null) {
            port.close();
            port = null;
        }
        discard();
        if (viewer != null) {
            viewer.dismiss();
            viewer = null;
        }
    }

    private void receive(String message) {
        if (message == null || activity.isFinishing()) return;
        try {
            if (message.startsWith("start:") || message.startsWith("download:")) {
                // A new start abandons any unfinished transfer and deletes its file.
                discard();
                if (message.startsWith("download:")) {
                    // The size lies between the 9-character "download:" and the next colon. For
                    // "download:1200:Zprava.pdf", name is 13, expected is 1200, and the length
                    // test allows names of up to 180 characters.
                    var name = message.indexOf(':', 9);
                    if (name < 0 || message.length() - name > 181) throw new IOException("Invalid PDF name");
                    // Characters that are invalid in file names, and control characters, become
                    // underscores.
                    downloadName = message.substring(name + 1).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
                    if (!downloadName.matches("(?i).+\\.pdf")) throw new IOException("Invalid PDF extension");
                    // A malformed number throws NumberFormatException, an
                    // IllegalArgumentException, which ends in fail.
                    expected = Integer.parseInt(message.substring(9, name));
                } else {
                    expected = Integer.parseInt(message.substring(6));
                }
                // Five bytes is the least that can hold the "%PDF-" header.
                if (expected < 5 || expected > MAX_BYTES) throw new IOException("Invalid PDF size");
                receiving = File.createTempFile("Revize-preview-", ".pdf", activity.getCacheDir());
                stream = new FileOutputStream(receiving);
                // The whole transfer, not each chunk, must reach "end" within 30 seconds.
                ui.postDelayed(timeout, 30_000);
            } else if (message.startsWith("data:") && stream != null) {
                // Base64 of one full chunk plus the "data:" prefix.
                if (message.length() > MAX_CHUNK / 3 * 4 + 5) throw new IOException("Invalid PDF chunk");
                var bytes = Base64.decode(message.substring(5), Base64.NO_WRAP);
                // Rejects empty chunks and any byte beyond the declared size.
                if (bytes.length == 0 || written + bytes.length > expected) throw new IOException("Invalid PDF length");
                // The first chunk must begin with the PDF signature.
                if (written == 0 && (bytes.length < 5 || !"%PDF-".equals(new String(bytes, 0, 5, StandardCharsets.US_ASCII))))
                    throw new IOException("Invalid PDF header");
                stream.write(bytes);
                written += bytes.length;
            } else if ("end".equals(message) && stream != null) {
                if (written != expected) throw new IOException("Incomplete PDF");
                stream.close();
                stream = null;
                // Clearing receiving before discard keeps the finished file from being deleted,
                // while discard still cancels the timeout and resets the counters.
                var ready = receiving;
                var savedName = downloadName;
                receiving = null;
                discard();
                if (savedName != null) {
                    // saveToDownloads takes over the file and deletes it when done.
                    saveToDownloads(ready, savedName);
                } else {
                    if (viewer != null) viewer.dismiss();
                    // Replaces any open preview with one for the new file.
                    viewer = new PdfPreviewDialog(activity, ready);
                    viewer.show();
                }
            } else if ("error".equals(message)) {
                fail();
            }
        } catch (IOException | IllegalArgumentException error) {
            fail();
        }
    }

    private void discard() {
        ui.removeCallbacks(timeout);
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
            stream = null;
        }
        if (receiving != null) {
            // Deletes the file of an unfinished transfer.
            receiving.delete();
            receiving = null;
        }
        written = 0;
        expected = 0;
        downloadName = null;
    }

    private void saveToDownloads(File ready, String name) {
        var context = activity.getApplicationContext();
        // Copies on a background thread; it holds only the application context.
        new Thread(() -> {
            var resolver = context.getContentResolver();
            Uri pending = null;
            boolean saved;
            try {
                var values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // A pending entry stays hidden from other apps until it is set to 0 after the
                // copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                pending = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (pending == null) throw new IOException("No Downloads entry");
                try (var input = new FileInputStream(ready);
                     var output = resolver.openOutputStream(pending)) {
                    if (output == null) throw new IOException("No Downloads stream");
                    var chunk = new byte[16 * 1024];
                    for (int count; (count = input.read(chunk)) != -1;) output.write(chunk, 0, count);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Publishing the file must update exactly one row, or the save counts as failed.
                if (resolver.update(pending, values, null, null) != 1) throw new IOException("Could not publish PDF");
                saved = true;
            } catch (IOException | RuntimeException error) {
                // Removes the partly written entry so no broken file is left in Downloads.
                if (pending != null) {
                    try { resolver.delete(pending, null, null); } catch (RuntimeException ignored) {}
                }
                saved = false;
            } finally {
                // The temporary file is deleted whether or not the save succeeded.
                ready.delete();
            }
            var message = saved ? "PDF uloženo do složky Stažené." : "PDF se nepodařilo uložit.";
            // The toast is posted back to the main thread.
            ui.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }, "portal-pdf-save").start();
    }

    private void fail() {
        discard();
        // Reached on timeout, on an "error" message and on any invalid input.
        Toast.makeText(activity, "Náhled PDF se nepodařilo načíst.", Toast.LENGTH_SHORT).show();
    }
}
