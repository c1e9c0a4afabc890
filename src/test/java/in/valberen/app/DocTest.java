package in.valberen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocTest {
    static final String POSTER = "# Happy Diwali\n\nWarm wishes to you and your family.\n\n- From all of us";
    static final String LETTER = "# Quotation for CCTV\n\nDear Sir,\nplease find our offer below.\n\n## Scope\n"
        + "1. Site survey\n2. Fitting & wiring\n\n| Item | Qty | Price |\n|---|:-:|--:|\n| Dome camera | 4 | 2500 |\n| DVR <8ch> | 1 | ₹6,000 |\n";

    /** An answer made into a poster, a letter, a Word and an Excel file, each served by FileShare with its type. */
    @Test
    public void makesFilesThatFileShareServes() throws Exception {
        Context cx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FileShare.class, FileShare.AUTH);
        ContentResolver cr = cx.getContentResolver();
        assertTrue(Maker.isPoster(Doc.doc("poster", POSTER)));
        assertFalse(Maker.isPoster(Doc.doc("letter", LETTER)));
        String[][] made = {{"jpg", POSTER, "image/jpeg"}, {"pdf", LETTER, "application/pdf"},
            {"docx", LETTER, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xlsx", LETTER, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}};
        for (String[] m : made) {
            File f = Maker.make(cx, m[0], "letter", m[1]);
            byte[] b = Maker.read(f);
            assertEquals(m[0], m[2], cr.getType(FileShare.uri(f)));
            assertArrayEquals(m[0], b, Att.read(cr.openInputStream(FileShare.uri(f))));
            assertTrue(m[0] + " " + b.length, b.length > 5000 || m[0].endsWith("x"));
            if (m[0].equals("jpg")) assertTrue(b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 && b[2] == (byte) 0xFF);
            if (m[0].equals("pdf")) assertEquals("%PDF-", new String(b, 0, 5, "ISO-8859-1"));
            if (m[0].equals("docx")) {
                assertEquals("Quotation-for-CCTV.docx", f.getName());
                String w = Att.docx(b);
                for (String s : new String[]{"Quotation for CCTV", "Scope", "1. Site survey", "2. Fitting & wiring", "Dome camera\t4\t2500"})
                    assertTrue(s + " in " + w, w.contains(s));
            }
            if (m[0].equals("xlsx")) {
                String x = Att.xlsx(b);
                for (String s : new String[]{"Item\tQty\tPrice", "Dome camera\t4\t2500", "DVR <8ch>\t1\t₹6,000"})
                    assertTrue(s + " in " + x, x.contains(s));
                assertTrue(Att.unzip(b, ".*sheet1\\.xml").values().iterator().next().contains("<v>2500</v>"));
            }
        }
    }

    @Test
    public void parsesListsTablesCodeAndTitle() {
        Doc.Parsed d = Doc.doc("letter", "Hi **there**,\nall.\n# Title\n## Part\n1. One\n2) Two\n* Dot\n\n| A | B |\n|---|---|\n| 1 |\n---\n```\nx = 1\n  y\n```");
        assertEquals("Title", d.title);
        StringBuilder kinds = new StringBuilder();
        for (Doc.Block b : d.body) kinds.append(b.kind).append(b.numbered ? "o" : "").append(b.text == null ? "" : ":" + b.text).append('|');
        assertEquals("p:Hi there, all.|h:Part|lo:One|lo:Two|l:Dot|t|c:x = 1\n  y|", kinds.toString());
        assertEquals(Arrays.asList(Arrays.asList("A", "B"), Arrays.asList("1")), d.body.get(5).rows);
        assertEquals("Short first line", Doc.doc("poster", "Short first line\n\n- item").title);
        assertEquals("Letter", Doc.doc("letter", "Dear Sir,\n\nThank you.").title);
    }

    @Test
    public void wrapBreaksALongWordAfterOtherWords() {
        android.graphics.Paint p = Maker.paint(400, 28, 0xff000000, false);
        for (String line : Maker.wrap(p, "Order online at https://shop.example/products/cctv-dome-camera-4mp-colorvu", 300))
            assertTrue(line, p.measureText(line) <= 300);
    }
}
