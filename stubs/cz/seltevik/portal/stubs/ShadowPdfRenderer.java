/*
 * Renderer stand-in: Robolectric has no PdfRenderer, so this shadow opens the file with PDFBox and
 * reports its real page count and page sizes (in points, as PdfRenderer does). It draws nothing:
 * render leaves the bitmap as the caller filled it. Registered with shadows= in
 * robolectric.properties.
 */
package cz.seltevik.portal.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private ParcelFileDescriptor input;
  private int[][] sizes;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor is read from its current offset without closing it; close closes it.
    try (PDDocument document = Loader.loadPDF(
        new RandomAccessReadBuffer(new FileInputStream(input.getFileDescriptor())))) {
      sizes = new int[document.getNumberOfPages()][];
      for (int index = 0; index < sizes.length; index++) {
        PDRectangle box = document.getPage(index).getMediaBox();
        sizes[index] = new int[] {Math.round(box.getWidth()), Math.round(box.getHeight())};
      }
    }
    this.input = input;
  }

  @Implementation
  protected int getPageCount() {
    return sizes.length;
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= sizes.length) {
      throw new IllegalArgumentException("Invalid page index");
    }
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    try {
      input.close();
    } catch (IOException ignored) {
    }
  }

  /** One page of the shadowed renderer, sized from the document's media box. */
  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      ShadowPdfRenderer document = Shadow.extract(renderer);
      size = document.sizes[index];
    }

    @Implementation
    protected int getWidth() {
      return size[0];
    }

    @Implementation
    protected int getHeight() {
      return size[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
    }

    @Implementation
    protected void close() {
    }
  }
}
