/*
 * Acts as a click listener that passes a JSONArray, an int and a LinearLayout to one of two static
 * Adm handlers. Selector 0 picks the first handler and every other value picks the second.
 */
package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda209 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ JSONArray f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ LinearLayout f$2;

    /**
     * The int stored in f$1 is data for the handler and is separate from the selector, which comes
     * last.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda209(JSONArray array, int i, LinearLayout linearLayout, int classId) {
        this.$r8$classId = classId;
        this.f$0 = array;
        this.f$1 = i;
        this.f$2 = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$5FVWxq38CQYK00MSUePhT_ZhBi8(this.f$0, this.f$1, this.f$2, view);
                return;
            default:
                Adm.$r8$lambda$gAFgEA721sSBf1ucWuCg0AVumJk(this.f$0, this.f$1, this.f$2, view);
                return;
        }
    }
}
