/*
 * Callback holding a JSONObject and a LinearLayout that it forwards, with the incoming value, to
 * Adm. ok calls onJsonLayoutOk0 for kind 0 and onJsonLayoutOk1 for any other kind, while pick
 * ignores kind and always calls onJsonLayoutPick0.
 */
package in.valberen.app;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class AdminPickOk67 implements Adm.Pick, Adm.Ok {
    public final int kind;
    public final JSONObject json;
    public final LinearLayout layout;

    public AdminPickOk67(LinearLayout layout, int kind, JSONObject json) {
        this.kind = kind;
        this.json = json;
        this.layout = layout;
    }

    @Override
    public void ok(JSONObject j) {
        switch (kind) {
        case 0:
            Adm.onJsonLayoutOk0(json, layout, j);
            break;
        default:
            Adm.onJsonLayoutOk1(json, layout, j);
            break;
        }
    }

    @Override
    public void pick(String s) {
        Adm.onJsonLayoutPick0(json, layout, s);
    }
}
