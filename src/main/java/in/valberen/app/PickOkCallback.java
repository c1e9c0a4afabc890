/*
 * Callback that implements Pick and Ok with kind-dependent meanings for its three untyped slots,
 * which ok and pick cast back before calling Adm. The four-argument constructor accepts any kind,
 * while the three-argument one fixes kind 3 for a JSON object, a Runnable and a String label.
 */
package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

public final class PickOkCallback implements Adm.Pick, Adm.Ok {
    public final int kind;
    public final Object target;
    public final Serializable label;
    public final Object extra;

    /**
     * label and extra are declared Serializable so both String and String[] values fit; which one
     * is needed depends on kind and on whether ok or pick is called.
     */
    public PickOkCallback(Object target, Serializable label, Serializable extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.label = label;
        this.extra = extra;
    }

    /**
     * label is taken before target here, but the slots are filled as the kind 3 branch of ok casts
     * them.
     */
    public PickOkCallback(JSONObject object, Runnable runnable, String label) {
        this.kind = 3;
        this.label = label;
        this.target = object;
        this.extra = runnable;
    }

    @Override
    public void ok(JSONObject object) {
        switch (this.kind) {
            case 0:
                Adm.textOk((TextView) this.target, (String) this.label, (View[]) this.extra, object);
                return;
            case 3:
                Adm.objectRunnableOk((String) this.label, (JSONObject) this.target, (Runnable) this.extra, object);
                return;
            // Kinds 1, 2 and any value other than 0 or 3 land here and need a LinearLayout target
            // with String label and extra.
            default:
                Adm.layoutTextOk((LinearLayout) this.target, (String) this.label, (String) this.extra, object);
                return;
        }
    }

    @Override
    public void pick(String str) {
        switch (this.kind) {
            case 1:
                Adm.selectorPick((Adm.Sel) this.target, (String[]) this.label, (String[]) this.extra, str);
                return;
            // Every kind except 1 takes this branch, which needs String[] target and label and a
            // Runnable[] extra; a kind 3 instance, whose slots hold a JSONObject and a String,
            // fails on these casts.
            default:
                Adm.arraysPick((String[]) this.target, (String[]) this.label, (Runnable[]) this.extra, str);
                return;
        }
    }
}
