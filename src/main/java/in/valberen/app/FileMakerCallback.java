/*
 * Callback that serves two Adm interfaces with one stored flag and target: make builds a backup
 * File from a JSON payload, and ok reports a finished download.
 */
package in.valberen.app;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class FileMakerCallback implements Adm.Mk, Adm.Ok {
    public final int kind;
    public final boolean flag;
    /**
     * target must be a JSONObject when make is called and a Runnable when ok is called, so one
     * instance cannot serve both without a ClassCastException.
     */
    public final Object target;

    public FileMakerCallback(boolean flag, Object target, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public File make(JSONObject json) throws IOException {
        switch (this.kind) {
            case 0:
                return Adm.keptBackup(this.flag, (JSONObject) this.target, json);
            // Every kind except 0 produces a shared backup rather than a kept one; ok ignores
            // kind.
            default:
                return Adm.sharedBackup(this.flag, (JSONObject) this.target, json);
        }
    }

    @Override
    public void ok(JSONObject json) {
        Adm.backupDownloaded(this.flag, (Runnable) this.target, json);
    }
}
