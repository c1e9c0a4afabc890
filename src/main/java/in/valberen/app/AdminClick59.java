/*
 * Click listener that passes an input field, a label and the clicked view to one of three Adm
 * methods. Kind 0 calls checkUnlock, kind 1 calls saveOwnerName, and every other value calls
 * saveOwnerUsername.
 */
package in.valberen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class AdminClick59 implements View.OnClickListener {
    public final int kind;
    public final EditText input;
    public final TextView label;

    public AdminClick59(EditText input, TextView label, int kind) {
        this.kind = kind;
        this.input = input;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            Adm.checkUnlock(input, label, view);
            break;
        case 1:
            Adm.saveOwnerName(input, label, view);
            break;
        default:
            Adm.saveOwnerUsername(input, label, view);
            break;
        }
    }
}
