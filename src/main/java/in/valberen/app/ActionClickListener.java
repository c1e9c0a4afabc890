/*
 * Click listener that forwards a tap, with its stored flag and JSON object, to one of two Adm
 * handlers chosen by kind; the untyped extra must be a Runnable for kind 0 and an Adm.ListPage for
 * any other kind.
 */
package in.valberen.app;

import android.view.View;

import org.json.JSONObject;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final boolean flag;
    public final JSONObject object;
    public final Object extra;

    public ActionClickListener(boolean flag, JSONObject object, Object extra, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.object = object;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Adm.actionClickRunnable(this.flag, this.object, (Runnable) this.extra, view);
                return;
            // Every kind other than 0 lands here, so an extra of the wrong type fails only when
            // the view is clicked, with a ClassCastException.
            default:
                Adm.actionClickListPage(this.flag, this.object, (Adm.ListPage) this.extra, view);
                return;
        }
    }
}
