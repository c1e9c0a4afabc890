package in.valberen.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a picked file into plain text (docs/sheets/slides/pdfs) or an image. */
final class Att {

    static final int MAX_FILES = 3, MAX_TEXT = 120000;
    static final long MAX_BYTES = 15L << 20, UNZIP_MAX = 48L << 20;

    /** Holds the bytes of files that could not be encrypted, so they are never written as plaintext. */
    static final Map<String, byte[]> MEM =
            Collections.synchronizedMap(new HashMap<String, byte[]>());

    public static final class Item {
        String name = "", kind = "doc", text = "", dataUrl = "", thumb = "", full = "", error = "";
        /** scanned-PDF fallback: per-page image paths in /att (holds paths, not big strings) */
        List<String> pages = new ArrayList<String>();
        long size;
    }

    public Att() {}

    public static File dir(Context c) { File d = new File(c.getFilesDir(), "att"); d.mkdirs(); return d; }

    public static Item load(Context c, Uri uri) {
        Item it = new Item();
        if (!Sec.allowedFile(c, uri)){
            it.name = "file"; it.error = "This file cannot be attached"; return it;
        }
        try {
            ContentResolver cr = c.getContentResolver();
            String mime = cr.getType(uri); if (mime == null) mime = "";
            // size + real name first
            Cursor cur = cr.query(uri, null, null, null, null);
            if (cur != null) { try { if (cur.moveToFirst()) {
                int ni = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = cur.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0) it.name = cur.getString(ni);
                if (si >= 0 && !cur.isNull(si)) it.size = cur.getLong(si);
            } } finally { cur.close(); } }
            if (it.name == null || it.name.isEmpty()) it.name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
            if (it.size > MAX_BYTES) { it.error = "File is larger than 15 MB"; return it; }

            byte[] raw = read(cr.openInputStream(uri)); it.size = raw.length;
            if (raw.length > MAX_BYTES) { it.error = "File is larger than 15 MB"; return it; }
            String ext = ext(it.name);
            String bad = badContent(raw, ext);
            if (bad != null) { it.error = bad; return it; }

            boolean isImage = mime.startsWith("image/") || ext.matches("png|jpe?g|webp|gif|bmp|heic|heif|jfif");
            if (isImage) { image(c, raw, it); return it; }
            it.kind = "doc";

            String text;
            if (ext.equals("pdf") || mime.equals("application/pdf")) {
                text = pdf(raw);
                if (tidy(text).length() < 20) { scanned(c, uri, it); if (it.pages.size() > 0) return it; }
            } else if (ext.equals("docx")) text = docx(raw);
            else if (ext.equals("xlsx")) text = xlsx(raw);
            else if (ext.equals("pptx")) text = pptx(raw);
            else if (ext.matches("doc|xls|ppt")) {
                it.error = "Old Office file. Please save it as ." + ext + "x and attach again"; return it;
            } else if (mime.startsWith("text/") || ext.matches("txt|md|csv|json|html?|xml|log|ini|ya?ml|js|ts|py|java|cs|php|css|sql|c|cpp|h|kt|sh|bat") || looksText(raw)) {
                text = new String(raw, "UTF-8");
            } else { it.error = "This file type can't be read. Try PDF, Word, Excel, PowerPoint, text or a photo"; return it; }

            text = tidy(text);
            if (text.length() < 3) {
                it.error = ext.equals("pdf") ? "No text found in this PDF. Please attach a photo of the page" : "No readable text found in this file";
                return it;
            }
            it.text = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "\n…(cut)" : text;
        } catch (OutOfMemoryError e) {
            it.error = "File is too large to read on this phone";
        } catch (Exception e) {
            it.error = "Couldn't read this file";
        }
        return it;
    }

    public static String ext(String n) { int i = n.lastIndexOf('.'); return i < 0 ? "" : n.substring(i + 1).toLowerCase(Locale.US); }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] t = new byte[16384]; int n;
        try { while ((n = in.read(t)) > 0) { b.write(t, 0, n); if (b.size() > MAX_BYTES + 1) break; } }
        finally { in.close(); } return b.toByteArray();
    }

    /** Treats non-empty data with no NUL byte in its first 4096 bytes as text. */
    public static boolean looksText(byte[] b) {
        int lim = Math.min(4096, b.length);
        for (int i = 0; i < lim; i++) if (b[i] == 0) return false;
        return lim > 0;
    }

    public static String tidy(String s) {
        return s.replace("\r", "").replace("\u0000", "").replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    // ---------- images ----------
    public static Bitmap decode(byte[] b, int max) {
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, o);
        int s = 1; while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= max) s *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length, o2);
        if (bmp == null) return null;
        // respect orientation
        int rot = exif(b);
        float scale = Math.min(1f, max / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
        if (scale < 1f || rot != 0) {
            Matrix m = new Matrix(); m.postScale(scale, scale); if (rot != 0) m.postRotate(rot);
            Bitmap nb = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (nb != bmp) bmp.recycle(); bmp = nb;
        }
        return bmp;
    }

    /** Rotation in degrees from the EXIF orientation tag, 0 if none or unreadable. */
    public static int exif(byte[] b) {
        try {
            ExifInterface ex = new ExifInterface(new ByteArrayInputStream(b));
            int ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return ori == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : ori == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : ori == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Throwable ignored) { }
        return 0;
    }

    public static byte[] jpeg(Bitmap b, int q) {
        // flatten transparency onto white
        Bitmap flat = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(flat); cv.drawColor(0xFFFFFFFF); cv.drawBitmap(b, 0, 0, null);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        flat.compress(Bitmap.CompressFormat.JPEG, q, o); flat.recycle(); return o.toByteArray();
    }

    public static void image(Context c, byte[] raw, Item it) throws Exception {
        it.kind = "img";
        Bitmap full = decode(raw, 1280); if (full == null) throw new Exception("bad image");
        byte[] fb = jpeg(full, 82);
        Bitmap th = decode(fb, 320);
        String base = new File(dir(c), System.currentTimeMillis() + "_" + Math.abs(it.name.hashCode())).getPath();
        it.full = base + "_f.jpg"; write(it.full, fb);
        it.thumb = base + ".jpg"; write(it.thumb, jpeg(th, 80));
        full.recycle(); th.recycle();
        it.dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(fb, Base64.NO_WRAP);
    }

    public static void write(String path, byte[] b) throws IOException {
        byte[] enc = Sec.encBytes(b);
        if (enc == null) {                 // encryption unavailable: keep the bytes in memory only
            MEM.put(path, b); return;
        }
        FileOutputStream o = new FileOutputStream(path); o.write(enc); o.close();
        MEM.remove(path);
    }

    public static byte[] load(String path) {
        if (path == null || path.isEmpty()) return null;
        byte[] m = MEM.get(path);
        if (m != null) return m;
        try {
            File f = new File(path); if (!f.exists()) return null;
            byte[] raw = read(new FileInputStream(f));
            if (Sec.isEncBytes(raw)) return Sec.decBytes(raw);
            // encrypt a plaintext file in place
            byte[] enc = Sec.encBytes(raw);
            if (enc != null) {
                File tmp = new File(path + ".tmp");
                FileOutputStream o = new FileOutputStream(tmp);
                o.write(enc); o.close();
                if (!tmp.renameTo(f)) tmp.delete();
            }
            return raw;
        } catch (Exception e) { return null; }
    }

    public static Bitmap bitmap(String path) {
        byte[] b = load(path);
        return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** Renders the first pages of a PDF as images, for PDFs without readable text. */
    public static void scanned(Context c, Uri uri, Item it) {
        ParcelFileDescriptor pfd = null; PdfRenderer pr = null; PdfRenderer.Page p = null;
        try {
            pfd = c.getContentResolver().openFileDescriptor(uri, "r");
            pr = new PdfRenderer(pfd);
            int n = Math.min(3, pr.getPageCount());
            String base = new File(dir(c), System.currentTimeMillis() + "_" + Math.abs(it.name.hashCode())).getPath();
            for (int i = 0; i < n; i++) {
                p = pr.openPage(i);
                float s = 1400f / Math.max(p.getWidth(), p.getHeight());
                Bitmap bm = Bitmap.createBitmap(Math.max(1, (int) (p.getWidth() * s)),
                        Math.max(1, (int) (p.getHeight() * s)), Bitmap.Config.ARGB_8888);
                bm.eraseColor(0xFFFFFFFF);
                p.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                p.close(); p = null;
                String pp = base + "_p" + (i + 1) + ".jpg";
                write(pp, jpeg(bm, 80));
                if (i == 0) { Bitmap th = decode(jpeg(bm, 80), 320); write(it.thumb = base + ".jpg", jpeg(th, 80)); th.recycle(); }
                bm.recycle();
                it.pages.add(pp);
            }
            if (it.pages.size() > 0) { it.text = ""; it.kind = "doc"; it.full = it.pages.get(0); }
        } catch (Throwable ignored) {
        } finally {
            // A locked or damaged PDF throws part way, so its page, renderer and file close here.
            try { if (p != null) p.close(); if (pr != null) pr.close(); } catch (Throwable ignored) { }
            try { if (pfd != null) pfd.close(); } catch (Throwable ignored) { }
        }
    }

    // ---------- binary signature + safety checks ----------
    public static String badContent(byte[] b, String ext) {
        if (b.length >= 2 && b[0] == 'M' && b[1] == 'Z') return "Programs can't be attached";                      // EXE/DLL
        if (b.length >= 4 && b[0] == 0x7F && b[1] == 'E' && b[2] == 'L' && b[3] == 'F') return "Programs can't be attached"; // ELF
        if (b.length >= 4 && b[0] == 'd' && b[1] == 'e' && b[2] == 'x' && b[3] == '\n') return "Programs can't be attached";   // DEX app
        if (ext.matches("apk|exe|msi|dll|scr|jar|com|so|dex")) return "Programs can't be attached";
        boolean zipsig = b.length >= 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
        if (ext.equals("pdf") && !(b.length >= 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F'))
            return "This is not a real PDF file";
        if (ext.matches("docx|xlsx|pptx") && !zipsig) return "This is not a real ." + ext + " file";
        return null;
    }

    // ---------- zip (Office xml is zipped) with a decompression-bomb cap ----------
    public static Map<String, String> unzip(byte[] data, String keepPattern) throws Exception {
        Map<String, String> out = new TreeMap<String, String>();
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data));
        ZipEntry e; long total = 0;
        Pattern keep = Pattern.compile(keepPattern);
        while ((e = z.getNextEntry()) != null) {
            if (!keep.matcher(e.getName()).matches()) continue;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] t = new byte[16384]; int n;
            while ((n = z.read(t)) > 0) { b.write(t, 0, n); total += n; if (total > UNZIP_MAX) throw new Exception("too big"); }
            out.put(e.getName(), b.toString("UTF-8"));
        }
        z.close(); return out;
    }

    public static String xml(String s) {
        return s.replaceAll("<[^>]+>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }
    public static int num(String n) { Matcher m = Pattern.compile("(\\d+)\\.xml$").matcher(n); return m.find() ? Integer.parseInt(m.group(1)) : 0; }
    public static List<String> byNum(Map<String, String> m, String prefix) {
        List<String> k = new ArrayList<String>();
        for (String s : m.keySet()) if (s.startsWith(prefix)) k.add(s);
        Collections.sort(k, new Comparator<String>() {
            public int compare(String a, String b) { return num(a) - num(b); }
        });
        return k;
    }

    // ---------- docx ----------
    public static String docx(byte[] raw) throws Exception {
        Map<String, String> f = unzip(raw, "word/document\\.xml");
        String d = f.get("word/document.xml"); if (d == null) throw new Exception("not docx");
        return xml(d.replaceAll("<w:tab\\s*/>", "\t").replaceAll("<w:br\\s*/>", "\n")
            .replace("</w:p>", "\n").replace("</w:tc>", "\t").replace("</w:tr>", "\n"))
            .replace("\n\t", "\t").replace("\t\n", "\n");
    }

    // ---------- pptx ----------
    public static String pptx(byte[] raw) throws Exception {
        Map<String, String> f = unzip(raw, "ppt/slides/slide\\d+\\.xml");
        StringBuilder sb = new StringBuilder();
        int n = 1;
        for (String k : byNum(f, "ppt/slides/slide")) {
            sb.append("--- Slide ").append(n++).append(" ---\n");
            sb.append(xml(f.get(k).replace("</a:p>", "\n"))).append('\n');
        }
        return sb.toString();
    }

    // ---------- xlsx ----------
    public static String xlsx(byte[] raw) throws Exception {
        Map<String, String> f = unzip(raw, "xl/sharedStrings\\.xml|xl/workbook\\.xml|xl/worksheets/sheet\\d+\\.xml");
        List<String> sst = new ArrayList<String>();
        String s = f.get("xl/sharedStrings.xml");
        if (s != null) { Matcher m = Pattern.compile("(?s)<si>(.*?)</si>").matcher(s); while (m.find()) sst.add(xml(m.group(1))); }
        List<String> names = new ArrayList<String>();
        String wb = f.get("xl/workbook.xml");
        if (wb != null) { Matcher m = Pattern.compile("<sheet [^>]*name=\"([^\"]*)\"").matcher(wb); while (m.find()) names.add(xml(m.group(1))); }

        StringBuilder sb = new StringBuilder();
        int si = 0;
        Pattern crow = Pattern.compile("(?s)<row[^>]*>(.*?)</row>");
        Pattern ccell = Pattern.compile("(?s)<c ([^>]*?)(?:/>|>(.*?)</c>)");
        Pattern cv = Pattern.compile("(?s)<v>(.*?)</v>");
        for (String k : byNum(f, "xl/worksheets/sheet")) {
            sb.append("--- Sheet: ").append(si < names.size() ? names.get(si) : "Sheet" + (si + 1)).append(" ---\n");
            si++;
            Matcher rows = crow.matcher(f.get(k));
            while (rows.find()) {
                List<String> cells = new ArrayList<String>();
                Matcher cc = ccell.matcher(rows.group(1));
                while (cc.find()) {
                    String attr = cc.group(1), inner = cc.group(2) == null ? "" : cc.group(2);
                    Matcher v = cv.matcher(inner);
                    String val = "";
                    boolean has = v.find();
                    if (attr.contains("t=\"s\"") && has) {
                        try { int idx = Integer.parseInt(v.group(1).trim());
                              if (idx < sst.size()) val = sst.get(idx); } catch (Exception ignored) { }
                    } else if (attr.contains("t=\"inlineStr\"")) val = xml(inner);
                    else if (has) val = xml(v.group(1));
                    cells.add(val.replace("\n", " "));
                }
                while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) cells.remove(cells.size() - 1);
                if (!cells.isEmpty()) sb.append(TextUtils.join("\t", cells)).append('\n');
                if (sb.length() > MAX_TEXT) break;
            }
        }
        return sb.toString();
    }

    // ---------- PDF: text streams + ToUnicode CMaps ----------
    public static String latin(byte[] b) { try { return new String(b, "ISO-8859-1"); } catch (Exception e) { return ""; } }

    public static String pdf(byte[] raw) throws Exception {
        String s = latin(raw);
        if (!s.startsWith("%PDF")) throw new Exception("not pdf");
        List<String> streams = new ArrayList<String>();
        Pattern isImg = Pattern.compile("/Subtype\\s*/Image|/DCTDecode|/JPXDecode|/FontFile|/Length1|/Length2|/Length3|/CCITTFax|/JBIG2");
        Pattern filt = Pattern.compile("/Filter\\s*(\\[[^\\]]*\\]|/\\w+)");
        Pattern fname = Pattern.compile("/(\\w+)");
        int pos = 0;
        while (true) {
            pos = s.indexOf("stream", pos);
            if (pos < 0) break;
            if (pos >= 3 && s.startsWith("end", pos - 3)) { pos += 6; continue; }
            int dstart = s.lastIndexOf(" obj", pos);
            if (dstart < 0 || pos - dstart > 4000) dstart = Math.max(0, pos - 600);
            String dict = s.substring(dstart, pos);
            int ds = pos + 6;
            if (ds < s.length() && s.charAt(ds) == '\r') ds++;
            if (ds < s.length() && s.charAt(ds) == '\n') ds++;
            int de = s.indexOf("endstream", ds);
            if (de < 0) break;
            pos = de + 9;
            if (isImg.matcher(dict).find()) continue;
            byte[] body = Arrays.copyOfRange(raw, ds, de);
            Matcher f = filt.matcher(dict);
            boolean ok = true;
            if (f.find()) {
                Matcher fn = fname.matcher(f.group(1));
                while (fn.find() && ok) {
                    String nm = fn.group(1);
                    try {
                        if (nm.equals("FlateDecode") || nm.equals("Fl")) body = inflate(body);
                        else if (nm.equals("ASCII85Decode") || nm.equals("A85")) body = a85(body);
                        else ok = false;
                    } catch (Exception e) { ok = false; }
                }
            }
            if (!ok) continue;
            streams.add(latin(body));
            if (streams.size() > 4000) break;
        }

        // ToUnicode CMaps first
        Map<Integer, String> cmap = new HashMap<Integer, String>();
        boolean twoByte = false;
        Pattern bfc = Pattern.compile("(?s)beginbfchar(.*?)endbfchar");
        Pattern bfr = Pattern.compile("(?s)beginbfrange(.*?)endbfrange");
        Pattern bpair = Pattern.compile("<([0-9A-Fa-f]+)>\\s*<([0-9A-Fa-f]+)>");
        Pattern brange = Pattern.compile("<([0-9A-Fa-f]+)>\\s*<([0-9A-Fa-f]+)>\\s*(?:<([0-9A-Fa-f]+)>|\\[([^\\]]*)\\])");
        Pattern bhex = Pattern.compile("<([0-9A-Fa-f]+)>");
        for (String st : streams) {
            if (!st.contains("beginbf")) continue;
            Matcher m = bfc.matcher(st);
            while (m.find()) {
                Matcher pr = bpair.matcher(m.group(1));
                while (pr.find()) {
                    if (pr.group(1).length() >= 4) twoByte = true;
                    cmap.put(Integer.parseInt(pr.group(1), 16), utf16(pr.group(2)));
                }
            }
            m = bfr.matcher(st);
            while (m.find()) {
                Matcher rg = brange.matcher(m.group(1));
                while (rg.find()) {
                    if (rg.group(1).length() >= 4) twoByte = true;
                    int lo = Integer.parseInt(rg.group(1), 16), hi = Integer.parseInt(rg.group(2), 16);
                    if (hi - lo > 5000) continue;
                    if (rg.group(3) != null) {
                        String base = utf16(rg.group(3));
                        if (base.isEmpty()) continue;
                        for (int x = lo; x <= hi; x++) cmap.put(x, base.substring(0, base.length() - 1) + (char) (base.charAt(base.length() - 1) + (x - lo)));
                    } else {
                        int x = lo; Matcher hl = bhex.matcher(rg.group(4));
                        while (hl.find()) cmap.put(x++, utf16(hl.group(1)));
                    }
                }
            }
        }

        StringBuilder out = new StringBuilder();
        Pattern bt = Pattern.compile("(?s)BT(.*?)ET");
        Pattern op = Pattern.compile("(?s)(\\[(?:[^\\]\\\\]|\\\\.)*\\]|\\((?:[^()\\\\]|\\\\.|\\((?:[^()\\\\]|\\\\.)*\\))*\\)|<[0-9A-Fa-f\\s]*>)\\s*(TJ|Tj|'|\")|(-?\\d*\\.?\\d+)\\s+(-?\\d*\\.?\\d+)\\s+(Td|TD)|(T\\*)");
        Pattern operands = Pattern.compile("(?s)\\((?:[^()\\\\]|\\\\.|\\((?:[^()\\\\]|\\\\.)*\\))*\\)|<[0-9A-Fa-f\\s]*>|-?\\d*\\.?\\d+");
        for (String st : streams) {
            if (!st.contains("BT")) continue;
            Matcher bm = bt.matcher(st);
            while (bm.find()) {
                Matcher o = op.matcher(bm.group(1));
                while (o.find()) {
                    if (o.group(6) != null) out.append('\n');
                    else if (o.group(5) != null) {
                        double ty = 0; try { ty = Double.parseDouble(o.group(4)); } catch (Exception e) { }
                        out.append(Math.abs(ty) > 0.1 ? '\n' : ' ');
                    } else {
                        String arg = o.group(1), oper = o.group(2);
                        if (oper.equals("'") || oper.equals("\"")) out.append('\n');
                        if (oper.equals("TJ")) {
                            Matcher opr = operands.matcher(arg);
                            while (opr.find()) {
                                String a = opr.group();
                                if (a.charAt(0) == '(' || a.charAt(0) == '<') out.append(str(a, cmap, twoByte));
                                else {
                                    try { double k = Double.parseDouble(a); if (k < -180) out.append(' '); } catch (Exception e) { }
                                }
                            }
                        } else out.append(str(arg, cmap, twoByte));
                    }
                }
                out.append('\n');
            }
            if (out.length() > MAX_TEXT) break;
        }
        String t = out.toString();
        int nice = 0;
        for (int k = 0; k < t.length(); k++) {
            char ch = t.charAt(k);
            if (Character.isLetterOrDigit(ch) || Character.isWhitespace(ch) || ",.;:!?-()/'\"%&+@#*".indexOf(ch) >= 0) nice++;
        }
        if (t.length() > 0 && nice < t.length() * 0.6) return "";
        return t.replaceAll(" {2,}", " ");
    }

    public static byte[] inflate(byte[] src) throws DataFormatException {
        Inflater inf = new Inflater(); inf.setInput(src);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] t = new byte[16384];
        try { while (!inf.finished()) { int n = inf.inflate(t); if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break; b.write(t, 0, n); } }
        catch (Exception e) { if (b.size() == 0) throw e; }
        finally { inf.end(); } return b.toByteArray();
    }

    public static byte[] a85(byte[] src) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long n = 0; int count = 0;
        for (int i = 0; i < src.length; i++) {
            char c = (char) (src[i] & 0xff);
            if (c == '~') break;
            if (c == 'z' && count == 0) { out.write(0); out.write(0); out.write(0); out.write(0); continue; }
            if (c < '!' || c > 'u') continue;
            n = n * 85 + (c - '!'); count++;
            if (count == 5) { out.write((int) (n >> 24) & 0xff); out.write((int) (n >> 16) & 0xff); out.write((int) (n >> 8) & 0xff); out.write((int) n & 0xff); n = 0; count = 0; }
        }
        if (count > 1) { for (int i = count; i < 5; i++) n = n * 85 + 84; for (int i = 0; i < count - 1; i++) out.write((int) (n >> (24 - 8 * i)) & 0xff); }
        return out.toByteArray();
    }

    public static String utf16(String hex) {
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 4 == 2) hex = "00" + hex;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) b.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        return b.toString();
    }

    public static String str(String tok, Map<Integer, String> cmap, boolean twoBytePdf) {
        List<Integer> codes = new ArrayList<Integer>();
        if (tok.charAt(0) == '<') {
            String h = tok.substring(1, tok.length() - 1).replaceAll("\\s", "");
            if (h.length() % 2 == 1) h = h + "0";
            int step = (twoBytePdf && !cmap.isEmpty()) ? 4 : 2;
            for (int i = 0; i + step <= h.length(); i += step) codes.add(Integer.parseInt(h.substring(i, i + step), 16));
        } else {
            String inner = tok.substring(1, tok.length() - 1);
            for (int i = 0; i < inner.length(); i++) {
                char c = inner.charAt(i);
                if (c != '\\') { codes.add((int) c); continue; }
                if (++i >= inner.length()) break;
                c = inner.charAt(i);
                if (c == 'n') codes.add(10); else if (c == 't') codes.add(9);
                else if (c == 'r' || c == 'b' || c == 'f' || c == '\r' || c == '\n') {}
                else if (c >= '0' && c <= '7') {
                    int oct = 0;
                    for (int j = 0; j < 3 && i < inner.length() && inner.charAt(i) >= '0' && inner.charAt(i) <= '7'; j++, i++) oct = oct * 8 + (inner.charAt(i) - '0');
                    i--; codes.add(oct & 0xFF);
                } else codes.add((int) c);
            }
            if (twoBytePdf && !cmap.isEmpty() && codes.size() % 2 == 0) {
                List<Integer> r = new ArrayList<Integer>();
                for (int i = 0; i + 1 < codes.size(); i += 2) r.add(codes.get(i) * 256 + codes.get(i + 1));
                codes = r;
            }
        }
        StringBuilder b = new StringBuilder();
        for (int code : codes) {
            String uni = cmap.isEmpty() ? null : cmap.get(code);
            if (uni != null) b.append(uni);
            else if (cmap.isEmpty() || !twoBytePdf) { if (code >= 32 || code == 10 || code == 9) b.append((char) code); }
        }
        return b.toString();
    }

    // ---------- (de)serialization ----------
    public static JSONObject toJson(Item it) {
        JSONObject o = new JSONObject();
        try {
            o.put("n", it.name); o.put("k", it.kind); o.put("th", it.thumb); o.put("f", it.full);
            o.put("t", it.text.length() > 40000 ? it.text.substring(0, 40000) : it.text);
            if (!it.pages.isEmpty()) o.put("pg", new JSONArray(it.pages));
        } catch (Exception ignored) { }
        return o;
    }

    public static Item fromJson(JSONObject o) {
        Item it = new Item();
        it.name = o.optString("n"); it.kind = o.optString("k"); it.thumb = o.optString("th");
        it.full = o.optString("f"); it.text = o.optString("t");
        JSONArray pg = o.optJSONArray("pg");
        if (pg != null) for (int i = 0; i < pg.length(); i++) it.pages.add(pg.optString(i));
        if (it.kind.equals("img")) it.dataUrl = fileUrl(it.full);
        return it;
    }

    public static String fileUrl(String path) {
        byte[] b = load(path);
        return b == null ? "" : "data:image/jpeg;base64," + Base64.encodeToString(b, Base64.NO_WRAP);
    }

    public static List<String> images(List<Item> items) {
        List<String> out = new ArrayList<String>();
        for (Item it : items) {
            if (out.size() >= MAX_FILES) break;
            if (it.kind.equals("img")) { String s = it.dataUrl.isEmpty() ? fileUrl(it.full) : it.dataUrl; if (!s.isEmpty()) out.add(s); }
            else for (String p : it.pages) {
                if (out.size() >= MAX_FILES) break;
                String s = fileUrl(p); if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }

    public static String filesBlock(List<Item> items, int budget) {
        List<Item> docs = new ArrayList<Item>();
        for (Item it : items) if (it.kind.equals("doc") && !it.text.isEmpty()) docs.add(it);
        if (docs.isEmpty()) return "";
        int per = budget / docs.size();
        StringBuilder b = new StringBuilder();
        for (Item it : docs) {
            String t = it.text.length() > per ? it.text.substring(0, per) + "\n…(file continues; only the first part is shown)" : it.text;
            b.append("=== FILE: ").append(it.name).append(" ===\n").append(t).append("\n\n");
        }
        return b.toString().trim();
    }

    public static String kb(long x) { return x >= (1 << 20) ? String.format(Locale.US, "%.1f MB", x / 1048576.0) : Math.max(1, x / 1024) + " KB"; }
}
