/*
 * Acts as a click listener that forwards each click to one of three static Adm handlers. It
 * captures a form, two JSON objects, a TextView and a Runnable, and passes them to whichever
 * handler the stored selector picks.
 */
package in.valberen.app;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda20 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Adm.Form f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ Runnable f$4;

    /**
     * Hard-wires selector 1. The TextView is the second argument here but the fourth in the other
     * constructor, so the argument order decides which overload runs.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda20(Adm.Form form, TextView textView, JSONObject object, JSONObject otherObject, Runnable runnable) {
        this.$r8$classId = 1;
        this.f$0 = form;
        this.f$3 = textView;
        this.f$1 = object;
        this.f$2 = otherObject;
        this.f$4 = runnable;
    }

    /**
     * Takes the selector explicitly. Any value other than 0 or 1 falls to the default handler.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda20(Adm.Form form, JSONObject object, JSONObject otherObject, TextView textView, Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = form;
        this.f$1 = object;
        this.f$2 = otherObject;
        this.f$3 = textView;
        this.f$4 = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                // All branches pass the captures in the same order: form, TextView, first object,
                // second object, Runnable, then the clicked view.
                Adm.$r8$lambda$VW3m1d2CaMqZLCaLM_p6XVOvECk(this.f$0, this.f$3, this.f$1, this.f$2, this.f$4, view);
                return;
            case 1:
                Adm.$r8$lambda$mib9V6PSZrMb9qhNbyNwseUYAUA(this.f$0, this.f$3, this.f$1, this.f$2, this.f$4, view);
                return;
            default:
                Adm.$r8$lambda$uSkME1oWLD3SWwWuNkkXvaLNACk(this.f$0, this.f$3, this.f$1, this.f$2, this.f$4, view);
                return;
        }
    }
}
