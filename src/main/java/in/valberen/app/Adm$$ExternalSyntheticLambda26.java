/*
 * Acts as a click listener whose single captured value is typed Object and is cast at click time
 * to suit the chosen handler.
 */
package in.valberen.app;

import android.view.View;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda26 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ Adm$$ExternalSyntheticLambda26(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                // Selector 0 expects a String array. Selectors 1 and above expect an Adm.Mk. A
                // mismatched capture throws ClassCastException only when the view is clicked.
                Adm.$r8$lambda$lBusIqIzMuC6Elh0lK0zT5cREKQ((String[]) this.f$0, view);
                return;
            case 1:
                Adm.$r8$lambda$FRCTT4khazWa9RjLvLTFiH1mmNY((Adm.Mk) this.f$0, view);
                return;
            default:
                Adm.$r8$lambda$_3dC6vluVV5jVWFqRSbz6eMBJNA((Adm.Mk) this.f$0, view);
                return;
        }
    }
}
