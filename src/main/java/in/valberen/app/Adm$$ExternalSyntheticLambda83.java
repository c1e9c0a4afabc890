/*
 * Wraps a captured boolean flag as an Adm.Ok callback and passes it, with the received JSON, to
 * one of two Adm handlers picked by the id.
 */
package in.valberen.app;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda83 implements Adm.Ok {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ boolean f$0;

    public /* synthetic */ Adm$$ExternalSyntheticLambda83(int i, boolean z) {
        this.$r8$classId = i;
        this.f$0 = z;
    }

    @Override // in.valberen.app.Adm.Ok
    public final void ok(JSONObject jSONObject) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$BcFeYBiqY21k0a_5k9MBcfFKOtc(this.f$0, jSONObject);
                return;
            // Any id other than 0 selects the second handler.
            default:
                Adm.$r8$lambda$sdsZnTcWQg057IiZokmTetGqrb4(this.f$0, jSONObject);
                return;
        }
    }
}
