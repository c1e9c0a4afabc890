/*
 * Acts as a click listener that passes its captured LinearLayout and the clicked view to one of
 * two static Adm handlers. Selector 0 picks the first handler and any other value picks the
 * second.
 */
package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda213 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ LinearLayout f$0;

    public /* synthetic */ Adm$$ExternalSyntheticLambda213(LinearLayout linearLayout, int i) {
        this.$r8$classId = i;
        this.f$0 = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$UTLxtRiG_XIMaLa_UfelAfgmOAM(this.f$0, view);
                return;
            default:
                Adm.$r8$lambda$MJdOyNL8NFNDYLZrQKGb_B62_ec(this.f$0, view);
                return;
        }
    }
}
