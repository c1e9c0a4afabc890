package in.valberen.app;

import android.view.View;

/**
 * The constructor takes first, kind, then second. Kinds 0 and 1 have their own handlers; any other
 * value goes to stringsClickOtherKind with both strings.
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
                Adm.stringsClickKind0(this.first, this.second, view);
                return;
            case 1:
                Adm.stringsClickKind1(this.first, this.second, view);
                return;
            default:
                Adm.stringsClickOtherKind(this.first, this.second, view);
                return;
        }
    }
}
