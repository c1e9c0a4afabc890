/*
 * Click listener whose four untyped fields are cast at click time according to kind. Kind 0 reads
 * them as two EditTexts, a TextView and a View array for onFieldsClick0. Any other kind reads them
 * as string arrays, a JSONObject and a Runnable array for onFieldsClick1.
 */
package in.valberen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class AdminClick55 implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object[] extras;

    /**
     * Nothing is type-checked here, so arguments that do not match the kind raise
     * ClassCastException only when the view is clicked.
     */
    public AdminClick55(Object first, Object second, Object third, Object[] extras, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.extras = extras;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            Adm.onFieldsClick0((EditText) first, (EditText) second, (TextView) third, (View[]) extras, view);
            break;
        default:
            Adm.onFieldsClick1((String[]) first, (JSONObject) second, (String[]) third, (Runnable[]) extras, view);
            break;
        }
    }
}
