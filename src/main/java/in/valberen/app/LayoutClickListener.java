/*
 * Click listener that pairs a JSON object with a LinearLayout and sends both, plus the clicked
 * view, to one of three Adm handlers picked by kind.
 */
package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class LayoutClickListener implements View.OnClickListener {
    public final int kind;
    public final JSONObject object;
    public final LinearLayout layout;

    /**
     * The parameter order is layout, kind, object, which differs from the field order; kind values
     * other than 0 and 1 all go to layoutClickOtherKind.
     */
    public LayoutClickListener(LinearLayout layout, int kind, JSONObject object) {
        this.kind = kind;
        this.object = object;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Adm.layoutClickKind0(this.object, this.layout, view);
                return;
            case 1:
                Adm.layoutClickKind1(this.object, this.layout, view);
                return;
            default:
                Adm.layoutClickOtherKind(this.object, this.layout, view);
                return;
        }
    }
}
