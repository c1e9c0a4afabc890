/*
 * Acts as a click listener that passes two EditText fields and a TextView to one of two Adm
 * handlers. Which handler runs depends on which constructor built the object.
 */
package in.valberen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda40 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ EditText f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ EditText f$2;

    /**
     * Fields come in the order first edit, second edit, text view and set selector 1, which leads
     * to the default handler.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda40(EditText firstEdit, EditText secondEdit, TextView textView) {
        this.$r8$classId = 1;
        this.f$0 = firstEdit;
        this.f$2 = secondEdit;
        this.f$1 = textView;
    }

    /**
     * Fields come in the order first edit, text view, second edit and set selector 0. Only the
     * argument order tells the two overloads apart.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda40(EditText firstEdit, TextView textView, EditText secondEdit) {
        this.$r8$classId = 0;
        this.f$0 = firstEdit;
        this.f$1 = textView;
        this.f$2 = secondEdit;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                // Both branches pass f$0, f$2 and f$1, so each handler receives two EditTexts and
                // then the TextView, whichever constructor was used.
                Adm.$r8$lambda$k_QxvOiWZ8qAqcQUEfoMjDfonuw(this.f$0, this.f$2, this.f$1, view);
                return;
            default:
                Adm.$r8$lambda$Vocg0_2OUBKHkn11btriGtNhFRk(this.f$0, this.f$2, this.f$1, view);
                return;
        }
    }
}
