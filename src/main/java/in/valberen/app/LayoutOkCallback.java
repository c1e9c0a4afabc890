/*
 * Success callback that delivers a JSON result to Adm together with a LinearLayout and an index
 * fixed at construction; kind 0 uses layoutOkKind0 and any other value layoutOkOtherKind.
 */
package in.valberen.app;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class LayoutOkCallback implements Adm.Ok {
    public final int kind;
    public final LinearLayout layout;
    public final int index;

    /**
     * index is passed through as given; nothing here checks it against the layout's child count.
     */
    public LayoutOkCallback(LinearLayout layout, int index, int kind) {
        this.kind = kind;
        this.layout = layout;
        this.index = index;
    }

    @Override
    public final void ok(JSONObject object) {
        switch (this.kind) {
            case 0:
                Adm.layoutOkKind0(this.layout, this.index, object);
                return;
            default:
                Adm.layoutOkOtherKind(this.layout, this.index, object);
                return;
        }
    }
}
