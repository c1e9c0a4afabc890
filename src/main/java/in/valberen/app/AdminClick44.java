/*
 * Click listener that hands its stored key and JSON object, together with the clicked view, to one
 * of two static Adm handlers chosen by kind.
 */
package in.valberen.app;

import android.view.View;

import org.json.JSONObject;

public final class AdminClick44 implements View.OnClickListener {
    public final int kind;
    public final String key;
    public final JSONObject json;

    public AdminClick44(String key, JSONObject json, int kind) {
        this.kind = kind;
        this.key = key;
        this.json = json;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 0 selects onKeyJsonClick0; every other value, negative ones included, goes to
        // onKeyJsonClick1.
        switch (kind) {
        case 0:
            Adm.onKeyJsonClick0(key, json, view);
            break;
        default:
            Adm.onKeyJsonClick1(key, json, view);
            break;
        }
    }
}
