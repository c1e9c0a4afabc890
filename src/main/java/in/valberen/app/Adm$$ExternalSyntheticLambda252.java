/*
 * Acts as a click listener that passes a JSONObject array and a Runnable array to one of two Adm
 * handlers. Selector 0 picks the first handler and any other value picks the second.
 */
package in.valberen.app;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda252 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ JSONObject[] f$0;
    public final /* synthetic */ Runnable[] f$1;

    /**
     * Both arrays are stored by reference, so changes to their elements made after construction
     * reach the handler on each click.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda252(JSONObject[] objects, Runnable[] runnables, int i) {
        this.$r8$classId = i;
        this.f$0 = objects;
        this.f$1 = runnables;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$65Pp2dqkTJoNEDTNsNVqrqzRBQE(this.f$0, this.f$1, view);
                return;
            default:
                Adm.$r8$lambda$hKmEXxHc1x0FMzJuPDJySZ1NC2k(this.f$0, this.f$1, view);
                return;
        }
    }
}
