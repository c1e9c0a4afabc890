/*
 * Callback that implements both Ok and Pick over one JSON object and one Runnable: ok dispatches a
 * JSON result to one of four Adm handlers by kind, while pick goes to objectPick whatever kind is.
 */
package in.valberen.app;

import org.json.JSONObject;

public final class ObjectCallback implements Adm.Ok, Adm.Pick {
    public final int kind;
    public final JSONObject object;
    public final Runnable runnable;

    public ObjectCallback(JSONObject object, Runnable runnable, int kind) {
        this.kind = kind;
        this.object = object;
        this.runnable = runnable;
    }

    @Override
    public void ok(JSONObject json) {
        switch (this.kind) {
            case 0:
                Adm.objectOkKind0(this.object, this.runnable, json);
                return;
            case 1:
                Adm.objectOkKind1(this.object, this.runnable, json);
                return;
            case 2:
                Adm.objectOkKind2(this.object, this.runnable, json);
                return;
            // Kinds outside 0 to 2, negative ones included, share objectOkOtherKind.
            default:
                Adm.objectOkOtherKind(this.object, this.runnable, json);
                return;
        }
    }

    @Override
    public void pick(String s) {
        Adm.objectPick(this.object, this.runnable, s);
    }
}
