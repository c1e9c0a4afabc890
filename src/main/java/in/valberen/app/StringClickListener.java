package in.valberen.app;

import android.view.View;

/**
 * The constructor takes first, kind, then second. Kinds 0 and 1 have their own handlers; any other
 * value goes to openPurchase with both strings.
 */
public final class StringClickListener implements View.OnClickListener {
    public final int kind;
    public final String first;
    public final String second;

    public StringClickListener(String first, int kind, String second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Adm.openReceipt(this.first, this.second, view);
                return;
            case 1:
                Adm.openPayment(this.first, this.second, view);
                return;
            default:
                Adm.openPurchase(this.first, this.second, view);
                return;
        }
    }
}
