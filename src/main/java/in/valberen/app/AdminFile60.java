/*
 * Binds one stored JSONObject to two callbacks. make passes it with the incoming data to
 * Adm.billPdf and returns that File, letting any IOException propagate, while ok passes the same
 * pair to Adm.savePdf.
 */
package in.valberen.app;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class AdminFile60 implements Adm.Ok, Adm.Mk {
    public final JSONObject json;

    public AdminFile60(JSONObject json) {
        this.json = json;
    }

    @Override
    public File make(JSONObject data) throws IOException {
        return Adm.billPdf(json, data);
    }

    @Override
    public void ok(JSONObject data) {
        Adm.savePdf(json, data);
    }
}
