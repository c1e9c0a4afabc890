/*
 * Stand-in for the phone's PDF writer (android.graphics.pdf.PdfDocument), whose native part Robolectric
 * lacks (every page fails with "document is closed"): a Robolectric shadow, named in a test's @Config, that
 * gives each page a bitmap canvas of the page's size and writes the finished pages as a PDF file, one JPEG
 * picture per page.
 */
package stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    final List<Bitmap> pages = new ArrayList<>();
    Bitmap open;

    /** Skips the native document (and its close guard). */
    @Implementation
    protected void __constructor__() { }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        open = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        open.eraseColor(Color.WHITE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(open)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) { pages.add(open); }

    @Implementation
    protected void close() { }

    /** Objects: 1 catalog, 2 page tree, then per page a page, its content stream and its picture. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        List<Integer> at = new ArrayList<>();
        put(b, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        obj(b, at, "<< /Type /Catalog /Pages 2 0 R >>", null);
        obj(b, at, "<< /Type /Pages /Count " + pages.size() + " /Kids [" + kids + "] >>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap p = pages.get(i);
            int w = p.getWidth(), h = p.getHeight(), n = 3 + 3 * i;
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            p.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII);
            obj(b, at, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
            obj(b, at, "<< /Length " + draw.length + " >>", draw);
            obj(b, at, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.size() + " >>", jpg.toByteArray());
        }
        int xref = b.size();
        put(b, "xref\n0 " + (at.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : at) put(b, String.format("%010d 00000 n \n", o));
        put(b, "trailer\n<< /Size " + (at.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(b.toByteArray());
    }

    static void obj(ByteArrayOutputStream b, List<Integer> at, String dict, byte[] stream) throws IOException {
        at.add(b.size());
        put(b, at.size() + " 0 obj\n" + dict + "\n");
        if (stream != null) { put(b, "stream\n"); b.write(stream); put(b, "\nendstream\n"); }
        put(b, "endobj\n");
    }

    static void put(ByteArrayOutputStream b, String s) throws IOException { b.write(s.getBytes(StandardCharsets.US_ASCII)); }
}
