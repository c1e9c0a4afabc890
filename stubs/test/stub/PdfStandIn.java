/*
 * Stand-in for the phone's PDF writer: Robolectric runs android.graphics.pdf.PdfDocument without its native
 * part, so every page reads as "closed". This shadow (named in src/test/resources/robolectric.properties) gives
 * each page a canvas on a bitmap at twice the page's point size, and writeTo writes a real PDF 1.4 file with
 * one JPEG picture of that bitmap per page. Needs the native graphics mode for real pixels.
 */
package stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class PdfStandIn {
    final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Bitmap b = Bitmap.createBitmap(info.getPageWidth() * 2, info.getPageHeight() * 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas c = new Canvas(b);
        c.scale(2, 2);
        infos.add(info);
        pages.add(b);
        Constructor<PdfDocument.Page> k = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        k.setAccessible(true);
        return k.newInstance(c, info);
    }

    /**
     * Keeps no open-page state, so startPage never checks that the last page was finished, unlike
     * PdfDocument, which throws IllegalStateException.
     */
    @Implementation protected void finishPage(PdfDocument.Page page) {}

    /**
     * Lists every started page, finished or not, in a list callers can change, unlike
     * PdfDocument's unmodifiable list of finished pages.
     */
    @Implementation protected List<PdfDocument.PageInfo> getPages() { return infos; }

    /**
     * Leaves the document usable, unlike PdfDocument, which throws IllegalStateException on use
     * after close.
     */
    @Implementation protected void close() {}

    /** Objects: 1 catalog, 2 page tree, then per page its page, content stream and picture. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        List<Integer> at = new ArrayList<>();
        put(o, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + i * 3).append(" 0 R ");
        obj(o, at, "<< /Type /Catalog /Pages 2 0 R >>", null);
        obj(o, at, "<< /Type /Pages /Count " + pages.size() + " /Kids [" + kids + "] >>", null);
        for (int i = 0; i < pages.size(); i++) {
            int w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight(), n = 3 + i * 3;
            Bitmap b = pages.get(i);
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 85, jpg);
            obj(o, at, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            obj(o, at, "<< /Length " + draw.length + " >>", draw);
            obj(o, at, "<< /Type /XObject /Subtype /Image /Width " + b.getWidth() + " /Height " + b.getHeight()
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.size() + " >>", jpg.toByteArray());
        }
        int xref = o.size();
        put(o, "xref\n0 " + (at.size() + 1) + "\n0000000000 65535 f \n");
        for (int p : at) put(o, String.format("%010d 00000 n \n", p));
        put(o, "trailer\n<< /Size " + (at.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        o.writeTo(out);
    }

    static void obj(ByteArrayOutputStream o, List<Integer> at, String dict, byte[] stream) throws IOException {
        at.add(o.size());
        put(o, at.size() + " 0 obj\n" + dict + "\n");
        if (stream != null) { put(o, "stream\n"); o.write(stream); put(o, "\nendstream\n"); }
        put(o, "endobj\n");
    }

    static void put(ByteArrayOutputStream o, String s) throws IOException { o.write(s.getBytes(StandardCharsets.US_ASCII)); }
}
