/*
 * Adapts one captured Adm.Mk to the Adm.Run1 callback, sending each received JSON object to one of
 * two static Adm handlers chosen by the integer id set at construction.
 */
package in.valberen.app;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda7 implements Adm.Run1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Adm.Mk f$0;

    public /* synthetic */ Adm$$ExternalSyntheticLambda7(Adm.Mk mk, int i) {
        this.$r8$classId = i;
        this.f$0 = mk;
    }

    @Override // in.valberen.app.Adm.Run1
    public final void run(JSONObject jSONObject) {
        // Id 0 picks the first handler, and every other id, not just 1, falls to the second.
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$ssfoNjkuG6kk_2H2FlEa2wRcL3c(this.f$0, jSONObject);
                return;
            default:
                Adm.$r8$lambda$Ko0Ini2a_0A4vSb4jI06CmIWFBk(this.f$0, jSONObject);
                return;
        }
    }
}
