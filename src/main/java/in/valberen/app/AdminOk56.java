/*
 * Success callback that keeps either a ListPage or a LinearLayout in one Object field, with kind
 * recording which constructor ran. On ok, kind 0 sends the page to onPageFlagOk0 and kind 1 sends
 * the layout to onLayoutFlagOk1, each with the stored key, the flag and the JSON.
 */
package in.valberen.app;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class AdminOk56 implements Adm.Ok {
    public final int kind;
    public final Object target;
    public final boolean flag;
    public final String key;

    public AdminOk56(LinearLayout target, String key, boolean flag) {
        kind = 1;
        this.target = target;
        this.flag = flag;
        this.key = key;
    }

    public AdminOk56(Adm.ListPage target, String key, boolean flag) {
        kind = 0;
        this.target = target;
        this.key = key;
        this.flag = flag;
    }

    @Override
    public final void ok(JSONObject json) {
        switch (kind) {
        case 0:
            Adm.onPageFlagOk0((Adm.ListPage) target, key, flag, json);
            break;
        default:
            // The argument order differs from case 0, with flag passed before key here.
            Adm.onLayoutFlagOk1((LinearLayout) target, flag, key, json);
            break;
        }
    }
}
