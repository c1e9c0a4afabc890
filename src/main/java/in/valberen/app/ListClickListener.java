/*
 * Click listener for rows of a list page: it keeps the row's JSON object and the Adm.ListPage and,
 * on tap, calls Adm.openParty, openItem, openBill or openLedger for kinds 0 to 3, passing the
 * clicked view.
 */
package in.valberen.app;

import android.view.View;

import org.json.JSONObject;

public final class ListClickListener implements View.OnClickListener {
    public final int kind;
    public final JSONObject object;
    public final Adm.ListPage page;

    public ListClickListener(JSONObject object, Adm.ListPage page, int kind) {
        this.kind = kind;
        this.object = object;
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Adm.openParty(this.object, this.page, view);
                return;
            case 1:
                Adm.openItem(this.object, this.page, view);
                return;
            case 2:
                Adm.openBill(this.object, this.page, view);
                return;
            case 3:
                Adm.openLedger(this.object, this.page, view);
                return;
            // Every kind above 3, and any negative kind, falls through to chatWithCustomer.
            default:
                Adm.chatWithCustomer(this.object, this.page, view);
                return;
        }
    }
}
