package in.valberen.app;

import android.view.View;

import org.json.JSONObject;

/**
 * target's type must match its use: ok casts it to View[], and pick casts it to SaveRunnable for
 * kind 0, else to Sel.
 */
public final class PickCallback implements Adm.Pick, Adm.Ok {
    public final int kind;
    public final Object target;

    public PickCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void ok(JSONObject json) {
        Adm.viewsOk((View[]) this.target, json);
    }

    @Override
    public void pick(String str) {
        switch (this.kind) {
            case 0:
                Adm.savePick((SaveRunnable) this.target, str);
                return;
            default:
                ((Adm.Sel) this.target).set(str);
                return;
        }
    }
}
