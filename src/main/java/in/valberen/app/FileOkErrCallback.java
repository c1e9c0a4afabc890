/*
 * Result callback for a restore that carries the backup file, a name and the source JSON object
 * and hands them to Adm.restored on success, or to Adm.notRestored with the error string and code
 * on failure.
 */
package in.valberen.app;

import java.io.File;

import org.json.JSONObject;

public final class FileOkErrCallback implements Adm.Ok, Adm.Err {
    public final File file;
    public final String name;
    public final JSONObject source;

    public FileOkErrCallback(File file, String name, JSONObject source) {
        this.file = file;
        this.name = name;
        this.source = source;
    }

    @Override
    public void err(String s, int i) {
        Adm.notRestored(this.file, this.name, this.source, s, i);
    }

    @Override
    public void ok(JSONObject object) {
        Adm.restored(this.file, this.name, this.source, object);
    }
}
