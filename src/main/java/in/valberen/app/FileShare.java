package in.valberen.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/** A tiny read-only ContentProvider serving files from three fixed folders; each file is a
 *  content://in.valberen.shop.files/{made|update|movies}/<name> URI. */
public final class FileShare extends ContentProvider {
    /**
     * Must equal the authority the provider is registered under, or these URIs do not resolve.
     */
    static final String AUTH = "in.valberen.shop.files";

    public static Uri uri(File f) {            // a generated file in cache/made/
        // Only the name is kept. file() looks it up directly in cache/made, so files elsewhere do
        // not resolve.
        return new Uri.Builder().scheme("content").authority(AUTH).appendPath("made").appendPath(f.getName()).build();
    }
    public static Uri apk(File f) {            // the downloaded update in cache/update/
        return new Uri.Builder().scheme("content").authority(AUTH).appendPath("update").appendPath(f.getName()).build();
    }
    public static Uri movie(File f) {          // a CCTV clip in the public Movies album folder
        return new Uri.Builder().scheme("content").authority(AUTH).appendPath("movies").appendPath(f.getName()).build();
    }

    /** Resolve a path to its file. Strictly confined to the fixed folders (cache/made,
     *  cache/update and the public Movies album folder): one segment only (no ../ or sub-dirs)
     *  and an allow-listed folder, plus a canonical-path check that it lies inside the folder
     *  and is a real file. */
    public File file(Uri uri) throws FileNotFoundException {
        // Segments come back decoded, so an encoded "%2F" shows up as "/" in the name and is
        // rejected below.
        if (getContext() == null || uri.getPathSegments().size() != 2) throw new FileNotFoundException();
        String folder = uri.getPathSegments().get(0);
        if (!"made".equals(folder) && !"update".equals(folder) && !"movies".equals(folder)) throw new FileNotFoundException();
        String name = uri.getPathSegments().get(1);
        // The leading-dot test also rejects ".", ".." and hidden files.
        if (name.contains("/") || name.contains("\\") || name.startsWith(".")) throw new FileNotFoundException();
        File base;
        if ("movies".equals(folder)) base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Acme Cam");
        else                         base = new File(getContext().getCacheDir(), folder);
        File f = new File(base, name);
        // The appended separator stops a sibling such as "made2" from passing the prefix test.
        // Canonical paths resolve symlinks.
        try { if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) throw new FileNotFoundException(); }
        catch (IOException e) { throw new FileNotFoundException(); }
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode counts as read. Any other mode, including "rw", is refused.
        if (mode != null && !mode.equals("r")) throw new SecurityException("read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        // An unresolvable URI gives a null cursor instead of an error.
        File f; try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        if (proj == null) proj = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        ArrayList<String> cols = new ArrayList<>(); ArrayList<Object> vals = new ArrayList<>();
        // Unknown columns are skipped, so the single row may have no columns.
        for (String p : proj) {
            if (OpenableColumns.DISPLAY_NAME.equals(p)) { cols.add(p); vals.add(f.getName()); }
            else if (OpenableColumns.SIZE.equals(p))    { cols.add(p); vals.add(f.length()); }
        }
        MatrixCursor c = new MatrixCursor(cols.toArray(new String[0]), 1);
        c.addRow(vals.toArray());
        return c;
    }
    /**
     * Based on the extension alone, so the file need not exist. For example, "a.pdf" passes "pdf"
     * to Doc.mime.
     */
    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        int dot = n == null ? -1 : n.lastIndexOf('.');
        if (dot < 0) return "application/octet-stream";
        return Doc.mime(n.substring(dot + 1));
    }
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
