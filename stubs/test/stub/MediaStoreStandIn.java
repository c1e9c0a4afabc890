/*
 * Stand-in for the phone's media store (the "media" provider behind MediaStore), which Robolectric lacks: its rows
 * in memory and each item's bytes in a folder of the app's cache, so a saved video is inserted, written, listed,
 * shared and deleted as on a phone. Registered by Host.up().
 */
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Shadows;

public final class MediaStoreStandIn extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();
    long ids;

    @Override public boolean onCreate() { return true; }

    File file(Uri u) {
        File d = new File(getContext().getCacheDir(), "media");
        d.mkdirs();
        return new File(d, u.getLastPathSegment());
    }

    ContentValues row(Uri u) {
        for (ContentValues r : rows) if (String.valueOf(r.getAsLong(MediaStore.MediaColumns._ID)).equals(u.getLastPathSegment())) return r;
        return null;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues v) {
        ContentValues r = new ContentValues(v);
        r.put(MediaStore.MediaColumns._ID, ++ids);
        r.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        rows.add(r);
        Uri u = ContentUris.withAppendedId(uri, ids);
        // the item's bytes: Robolectric's resolver takes the stream from here (its file descriptors need JVM flags)
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(u, () -> {
            try { return new FileOutputStream(file(u)); } catch (FileNotFoundException e) { throw new IllegalStateException(e); }
        });
        return u;
    }

    @Override public synchronized int update(Uri uri, ContentValues v, String where, String[] args) {
        ContentValues r = row(uri);
        if (r == null) return 0;
        r.putAll(v);
        return 1;
    }

    /** The app's one query: items under a RELATIVE_PATH prefix ("… LIKE ?", "Movies/Acme Cam%"), newest first. */
    @Override public synchronized Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(cols);
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContentValues r = rows.get(i);
            Integer pending = r.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
            if ((pending != null && pending == 1) || (args != null && !String.valueOf(r.get(MediaStore.MediaColumns.RELATIVE_PATH))
                .startsWith(args[0].replace("%", "")))) continue;
            Object[] v = new Object[cols.length];
            for (int k = 0; k < cols.length; k++)
                v[k] = cols[k].equals(MediaStore.MediaColumns.SIZE) ? file(ContentUris.withAppendedId(uri, r.getAsLong(MediaStore.MediaColumns._ID))).length()
                    : cols[k].equals(MediaStore.MediaColumns.DURATION) ? 0L : r.get(cols[k]);
            c.addRow(v);
        }
        return c;
    }

    @Override public synchronized int delete(Uri uri, String where, String[] args) {
        ContentValues r = row(uri);
        if (r == null) return 0;
        rows.remove(r);
        file(uri).delete();
        return 1;
    }

    @Override public String getType(Uri uri) {
        ContentValues r = row(uri);
        return r == null ? null : r.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
