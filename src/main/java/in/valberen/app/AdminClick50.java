/*
 * Form click listener that stores one of two differently typed argument sets in shared Object
 * fields, with kind recording which set it holds. The JSONObject constructor sets kind 0 and
 * routes to onFormClick0, and the constructor taking two Sel values sets kind 1 and routes to
 * onFormClick1.
 */
package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class AdminClick50 implements View.OnClickListener {
    /**
     * Only the constructors set this, so the casts in onClick always match the types that were
     * stored in first and second.
     */
    public final int kind;
    public final Object first;
    public final String key;
    public final Adm.Form form;
    public final Object second;
    public final TextView label;

    public AdminClick50(Adm.Sel first, String key, Adm.Form form, Adm.Sel second, TextView label) {
        kind = 1;
        this.first = first;
        this.key = key;
        this.form = form;
        this.second = second;
        this.label = label;
    }

    public AdminClick50(JSONObject first, Adm.Form form, String key, LinearLayout second, TextView label) {
        kind = 0;
        this.first = first;
        this.form = form;
        this.key = key;
        this.second = second;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            Adm.onFormClick0((JSONObject) first, form, key, (LinearLayout) second, label, view);
            break;
        default:
            Adm.onFormClick1((Adm.Sel) first, key, form, (Adm.Sel) second, label, view);
            break;
        }
    }
}
