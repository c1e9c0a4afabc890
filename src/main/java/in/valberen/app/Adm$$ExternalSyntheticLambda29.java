/*
 * Gives one class the Adm.Ok, Adm.Err and Adm.Pick roles, routing each callback to a static Adm
 * handler that also receives the captured LinearLayout. One selector decides the handler for all
 * three callbacks. The cases are split so that each selector value has a real branch in at most
 * one method. In the other two methods the value falls through to that method's default handler.
 */
package in.valberen.app;

import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda29 implements Adm.Ok, Adm.Err, Adm.Pick {
    /**
     * Values used: pick has 0. ok has 1, 5, 7, 10, 11 and 13. err has 2, 3, 4, 6 and 8. Each
     * method also has a default for everything else.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ LinearLayout f$0;

    /**
     * The layout comes first and the selector second, and neither is checked.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda29(LinearLayout linearLayout, int i) {
        this.$r8$classId = i;
        this.f$0 = linearLayout;
    }

    @Override
    public final void err(String str, int i) {
        // For example, an instance built with selector 7 runs its own handler only through ok. If
        // it is called through err, 7 is not listed here, so the default err handler runs.
        switch (this.$r8$classId) {
            case 2:
                Adm.$r8$lambda$9BxP5Atv9Ca5aec0izdClT5VPK0(this.f$0, str, i);
                return;
            case 3:
                Adm.$r8$lambda$9qk19q6hPThP1RgW7aT3VJsBgOU(this.f$0, str, i);
                return;
            case 4:
                Adm.$r8$lambda$AaxnOIHV3HXr_Edbqfyz8fyQ11s(this.f$0, str, i);
                return;
            case 6:
                Adm.$r8$lambda$LftAXt3BD5mf0NQAxA4hMtHi6XY(this.f$0, str, i);
                return;
            case 8:
                Adm.$r8$lambda$SUKEJeMAyPPMCrsm6ptR_MT4ZWA(this.f$0, str, i);
                return;
            // Also covers 9, 12 and 14 and above. No err case exists for these values, but they
            // still land here if err is called.
            default:
                Adm.$r8$lambda$Y2KmyrneC2a_j50K5OhEs6cz_Sc(this.f$0, str, i);
                return;
        }
    }

    @Override
    public final void ok(JSONObject object) throws JSONException {
        switch (this.$r8$classId) {
            case 1:
                Adm.$r8$lambda$2jxfz7H26S6DaipK_QFX7GZncRw(this.f$0, object);
                return;
            case 5:
                Adm.$r8$lambda$JgFuP7XMpxAVtP8Z6b_CLJWOrmY(this.f$0, object);
                return;
            case 7:
                Adm.$r8$lambda$m9NrCYxgCeOq2FJXsDCOuJAJBJ0(this.f$0, object);
                return;
            case 10:
                Adm.$r8$lambda$qznuDuR5TYdkPGjkcslPzQ3MWa4(this.f$0, object);
                return;
            case 11:
                Adm.$r8$lambda$QKRTx3lcih16Y6sVDRl1CIrVphI(this.f$0, object);
                return;
            case 13:
                Adm.$r8$lambda$ZsIad4lE6fE0vGKhC4cykc9aTvU(this.f$0, object);
                return;
            default:
                Adm.$r8$lambda$b13zzVMa39X4RHnVO7LHB9uec5Y(this.f$0, object);
                return;
        }
    }

    @Override
    public final void pick(String str) {
        // Only selector 0 has its own pick handler. Every other value, including those meant for
        // ok or err, uses the second one.
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$vWxg98qLnRkUKLYyEU3NYDErbZI(this.f$0, str);
                return;
            default:
                Adm.$r8$lambda$l42L2qeSi7yt_NZkoc9gzDstL_g(this.f$0, str);
                return;
        }
    }
}
