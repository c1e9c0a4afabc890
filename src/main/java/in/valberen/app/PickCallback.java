package in.valberen.app;

import android.view.View;

import org.json.JSONObject;

/**
 * target's type must match its use: ok casts it to View[], and pick casts it to SaveRunnable for
 * rank 0, else to Sel.
 */
public final class PickCallback implements Adm.Pick, Adm.Ok {
    public final int rank;
    public final Object target;

    public PickCallback(int i, Object obj) {
        this.rank = i;
        this.target = obj;
    }

    @Override
    public void ok(JSONObject json_object) {
        Adm.viewsOk((View[]) this.target, json_object);
    }

    @Override
    public void pick(String str) {
        switch (this.rank) {
            case 0:
                Adm.savePick((SaveRunnable) this.target, str);
                return;
            default:
                ((Adm.Sel) this.target).set(str);
                return;
        }
    }
}
