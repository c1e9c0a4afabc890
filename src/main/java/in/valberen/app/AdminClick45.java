/*
 * Click listener that passes a stored picker and key, with the clicked view, to Adm.pickChoice
 * when kind is 0 and to Adm.pickChip for every other kind.
 */
package in.valberen.app;

import android.view.View;

public final class AdminClick45 implements View.OnClickListener {
    public final int kind;
    public final Adm.Pick picker;
    public final String key;

    public AdminClick45(Adm.Pick picker, String key, int kind) {
        this.kind = kind;
        this.picker = picker;
        this.key = key;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            Adm.pickChoice(picker, key, view);
            break;
        default:
            Adm.pickChip(picker, key, view);
            break;
        }
    }
}
