/*
 * Shows a PDF file one page at a time in a full-screen dialog, with page buttons and zoom from 1x
 * to 2x. Opening and rendering run on one single-thread worker, which alone touches the renderer
 * and posts finished bitmaps to applyPage on the UI thread. The loading flag disables every
 * control while a render is queued, and closed stops late results after dismissal. On dismiss,
 * release queues the renderer close and file deletion behind any pending render, so they never
 * overlap it.
 */
package cz.seltevik.portal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PdfPreviewDialog extends Dialog {
  private final Activity activity;
  private final File document;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ScrollView scroll;
  private final HorizontalScrollView horizontal;
  private final ImageView image;
  private final TextView label;
  private final Button previous;
  private final Button next;
  private final Button smaller;
  private final Button larger;
  private PdfRenderer renderer;
  private Bitmap bitmap;
  /**
   * index and pageCount are written only in applyPage, so they describe the page currently shown,
   * not one still rendering.
   */
  private int index;
  private int pageCount;
  /**
   * Starts true so all controls stay disabled until the first page arrives.
   */
  private boolean loading = true;
  private boolean closed;
  private float zoom = 1f;

  PdfPreviewDialog(Activity activity, File document) {
    super(activity, android.R.style.Theme_Material_Light_NoActionBar);
    this.activity = activity;
    this.document = document;

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);

    LinearLayout top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(16), 0, dp(8), 0);
    TextView title = new TextView(activity);
    title.setText("Náhled revizní zprávy");
    title.setTextSize(17);
    title.setTextColor(Color.BLACK);
    top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
    title.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(button("Zavřít", "Zavřít náhled", this::dismiss));
    root.addView(top);

    scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xffe6ebed);
    horizontal = new HorizontalScrollView(activity);
    image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.FIT_XY);
    image.setContentDescription("Strana revizní zprávy");
    // A 1x1 placeholder size holds until a page bitmap lets updateImageSize compute real
    // dimensions.
    horizontal.addView(image, new FrameLayout.LayoutParams(1, 1));
    scroll.addView(horizontal, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout bottom = new LinearLayout(activity);
    bottom.setGravity(Gravity.CENTER_VERTICAL);
    previous = button("‹", "Předchozí strana", () -> selectPage(index - 1));
    next = button("›", "Další strana", () -> selectPage(index + 1));
    smaller = button("−", "Zmenšit", () -> setZoom(zoom - .25f));
    larger = button("+", "Zvětšit", () -> setZoom(zoom + .25f));
    bottom.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
    label = new TextView(activity);
    label.setGravity(Gravity.CENTER);
    bottom.addView(label, new LinearLayout.LayoutParams(0, dp(48), 1));
    for (Button view : new Button[] {next, smaller, larger}) {
      bottom.addView(view, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }
    root.addView(bottom, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

    setContentView(root);
    setOnDismissListener(dialog -> release());
    horizontal.addOnLayoutChangeListener((view, left, top1, right, bottom1,
        oldLeft, oldTop, oldRight, oldBottom) -> {
      // Only width changes matter because image width derives from it; resizing the image changes
      // the wrap-content height, and ignoring that avoids a resize loop.
      if (right - left != oldRight - oldLeft) {
        updateImageSize();
      }
    });
    updateControls();
    worker.execute(this::openDocument);
  }

  private Button button(String text, String description, Runnable action) {
    Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
    button.setText(text);
    button.setContentDescription(description);
    button.setMinWidth(0);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Converts density-independent units to pixels, e.g. 48 at density 2.625 gives round(126.0) =
   * 126.
   */
  private int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private void openDocument() {
    try {
      ParcelFileDescriptor descriptor =
          ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
      try {
        // If the constructor fails the descriptor is closed here; once it succeeds the renderer
        // holds it and release closes both.
        renderer = new PdfRenderer(descriptor);
      } catch (IOException | RuntimeException error) {
        descriptor.close();
        throw error;
      }
      // A zero-page PDF is treated like a read failure, ending in the toast and dismissal.
      if (renderer.getPageCount() < 1) {
        throw new IOException("Empty PDF");
      }
      renderPage(0);
    } catch (IOException | RuntimeException error) {
      showFailure();
    }
  }

  private void selectPage(int page) {
    // Drops clicks while a render is pending or after dismissal; out-of-range pages are ignored
    // rather than clamped.
    if (closed || loading || page < 0 || page >= pageCount) {
      return;
    }
    loading = true;
    updateControls();
    worker.execute(() -> renderPage(page));
  }

  private void renderPage(int pageIndex) {
    Bitmap rendered = null;
    try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
      int count = renderer.getPageCount();
      // Fits the longer side to 2000 pixels, e.g. a 595x842 page gives scale 2.375 and a 1413x2000
      // bitmap.
      float scale = 2000f / Math.max(page.getWidth(), page.getHeight());
      Bitmap pageBitmap = Bitmap.createBitmap(
          Math.max(1, Math.round(page.getWidth() * scale)),
          Math.max(1, Math.round(page.getHeight() * scale)),
          Bitmap.Config.ARGB_8888);
      rendered = pageBitmap;
      // Fills white first so areas the page does not paint show white rather than transparent.
      pageBitmap.eraseColor(Color.WHITE);
      page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      activity.runOnUiThread(() -> applyPage(pageBitmap, pageIndex, count));
    } catch (RuntimeException error) {
      // A partly built bitmap is freed because no view will take it.
      if (rendered != null) {
        rendered.recycle();
      }
      showFailure();
    }
  }

  private void applyPage(Bitmap pixels, int page, int count) {
    // After dismissal nothing will display this bitmap, so it is freed at once.
    if (closed) {
      pixels.recycle();
      return;
    }
    bitmap = pixels;
    index = page;
    pageCount = count;
    image.setImageBitmap(pixels);
    updateImageSize();
    scroll.scrollTo(0, 0);
    horizontal.scrollTo(0, 0);
    loading = false;
    updateControls();
  }

  private void setZoom(float value) {
    // Clamped to 1–2, so the 0.25 steps give 1, 1.25, 1.5, 1.75 and 2.
    zoom = Math.max(1f, Math.min(2f, value));
    updateImageSize();
    updateControls();
  }

  private void updateImageSize() {
    if (bitmap == null) {
      return;
    }
    int availableWidth = horizontal.getWidth();
    // Before the first layout the view width is 0, so the screen width stands in.
    if (availableWidth == 0) {
      availableWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }
    int width = Math.round(availableWidth * zoom);
    // Keeps the bitmap's aspect, e.g. width 1080 at zoom 1.5 gives 1620, and a 1413x2000 bitmap
    // gives height 2293.
    int height = Math.round(width * (float) bitmap.getHeight() / bitmap.getWidth());
    image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
  }

  private void updateControls() {
    label.setText(loading ? "Načítám…" : (index + 1) + " / " + pageCount);
    previous.setEnabled(!loading && index > 0);
    next.setEnabled(!loading && index + 1 < pageCount);
    smaller.setEnabled(!loading && zoom > 1f);
    larger.setEnabled(!loading && zoom < 2f);
  }

  /**
   * May be called from the worker, so the toast and dismiss are posted to the UI thread; dismiss
   * then runs release through the dismiss listener.
   */
  private void showFailure() {
    activity.runOnUiThread(() -> {
      if (!closed) {
        Toast.makeText(activity, "Náhled PDF se nepodařilo zobrazit.",
            Toast.LENGTH_SHORT).show();
        dismiss();
      }
    });
  }

  private void release() {
    // Set first so an applyPage already posted recycles its bitmap instead of showing it.
    closed = true;
    image.setImageDrawable(null);
    bitmap = null;
    // Runs on the worker after any queued render, so the renderer is never closed mid-page; the
    // finally deletes the file even if close throws.
    worker.execute(() -> {
      try {
        if (renderer != null) {
          renderer.close();
        }
      } finally {
        document.delete();
      }
    });
    // shutdown still lets already queued tasks, including the close above, finish while refusing
    // new ones.
    worker.shutdown();
  }
}
