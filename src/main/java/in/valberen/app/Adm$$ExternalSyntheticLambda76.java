/*
 * Implements the Adm.Pick, Adm.Ok and Adm.Err callbacks around one captured Runnable, so a single
 * object can take a result, an error or a picked value. Only ok varies with the stored id, while
 * err and pick each call one Adm handler whatever the id.
 */
package in.valberen.app;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda76 implements Adm.Pick, Adm.Ok, Adm.Err {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Runnable f$0;

    public /* synthetic */ Adm$$ExternalSyntheticLambda76(Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = runnable;
    }

    @Override // in.valberen.app.Adm.Err
    public void err(String str, int i) {
        // Passes the message and integer code through unchanged, along with the captured runnable.
        Adm.$r8$lambda$BVhn5OYp433TvTdsXnv_hEYWnnM(this.f$0, str, i);
    }

    @Override // in.valberen.app.Adm.Ok
    public void ok(JSONObject jSONObject) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$9NMcoS4Hl4AG1QNZWPiJSPGCz1I(this.f$0, jSONObject);
                return;
            case 2:
                Adm.$r8$lambda$BOYYY4wjSy2ru59CbG5UG0Ur2xo(this.f$0, jSONObject);
                return;
            case 4:
                Adm.$r8$lambda$lrz06wb2noSFi39Z0QKvyMPGbwo(this.f$0, jSONObject);
                return;
            case 5:
                Adm.$r8$lambda$CMSqrySxB0QISoR5egXaN7RtSfU(this.f$0, jSONObject);
                return;
            case 6:
                Adm.$r8$lambda$_yahFOUcDXTFi6MSYyT2yIpB_u0(this.f$0, jSONObject);
                return;
            // Covers ids 1 and 3 as well as 7 and above, since only 0, 2, 4, 5 and 6 have their
            // own case.
            default:
                Adm.$r8$lambda$kNtGbyhF7vAiUuSvOjoeXWWX0xA(this.f$0, jSONObject);
                return;
        }
    }

    @Override // in.valberen.app.Adm.Pick
    public void pick(String str) {
        Adm.$r8$lambda$3LS84ZnEjzMfs70S1Sc5xjFSTls(this.f$0, str);
    }
}
