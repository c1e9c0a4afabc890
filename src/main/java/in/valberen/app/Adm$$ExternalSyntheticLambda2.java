/*
 * Turns one Adm.Err object into any of fifteen error handlers on Adm, chosen by an integer that is
 * fixed when the object is built. Each instance holds one TextView. Each err call passes that
 * TextView, the message string and the integer argument unchanged to exactly one static Adm
 * method, and nothing is returned or kept.
 */
package in.valberen.app;

import android.widget.TextView;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda2 implements Adm.Err {
    /**
     * Selects the handler that err calls. Values 0 through 13 each have their own case. Any other
     * value, whether negative or 14 and above, goes to the default handler, so a wrong selector
     * quietly runs the default handler and throws nothing.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TextView f$0;

    /**
     * The TextView comes first and the selector second. Both are stored as given, with no null or
     * range check.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda2(TextView textView, int i) {
        this.$r8$classId = i;
        this.f$0 = textView;
    }

    @Override
    public final void err(String str, int i) {
        // Each case returns right after its call, so one err call runs exactly one handler. For
        // example, a selector of 3 runs only the handler under case 3.
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$lvrivHey__M0meANyNYVccj3Bds(this.f$0, str, i);
                return;
            case 1:
                Adm.$r8$lambda$SC3ro1qB_Z9_6yuGW2J_4mu0QFo(this.f$0, str, i);
                return;
            case 2:
                Adm.$r8$lambda$W9_3Z25nWMTQpdOPq7ARDwqqJ4g(this.f$0, str, i);
                return;
            case 3:
                Adm.$r8$lambda$5sNB1a8WhRXjmIq0J73AOLHWpbs(this.f$0, str, i);
                return;
            case 4:
                Adm.$r8$lambda$_HeDDJEBfQS2Otz2Bo7DUjxQSXU(this.f$0, str, i);
                return;
            case 5:
                Adm.$r8$lambda$tW2PEt_i3LLk9qyQoYXypVloUjU(this.f$0, str, i);
                return;
            case 6:
                Adm.$r8$lambda$flx6rd_fE1StdxGwAgmp_5iydl0(this.f$0, str, i);
                return;
            case 7:
                Adm.$r8$lambda$3vltggJozF6aaDirDbJpU3JC8EU(this.f$0, str, i);
                return;
            case 8:
                Adm.$r8$lambda$JM1agAkxXHYBa_YpMoiSs7sCJyE(this.f$0, str, i);
                return;
            case 9:
                Adm.$r8$lambda$ipVwZjWBXMJ_M8j961jIXQoBKLY(this.f$0, str, i);
                return;
            case 10:
                Adm.$r8$lambda$INDap1wep0iyPBopxAJ3LBIgHKM(this.f$0, str, i);
                return;
            case 11:
                Adm.$r8$lambda$28eeEs8yUsEOKCriXi1TakhBlPk(this.f$0, str, i);
                return;
            case 12:
                Adm.$r8$lambda$FmUy5G8sVxb27PEMcmLA2MaFDhc(this.f$0, str, i);
                return;
            case 13:
                Adm.$r8$lambda$Ycfwlk33rt4RKs_xE_zDDWohGe4(this.f$0, str, i);
                return;
            default:
                Adm.$r8$lambda$2z9xd1koCD_Y4paGe3Qy21EGqsU(this.f$0, str, i);
                return;
        }
    }
}
