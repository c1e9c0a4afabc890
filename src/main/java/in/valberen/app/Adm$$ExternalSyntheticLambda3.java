/*
 * Gives one class the Adm.Ok, Adm.Pick and Adm.Err roles for callbacks that need no captured
 * context. Each one forwards only the value it receives to a static method picked by the selector.
 * ok has seventeen explicit cases, and its default goes to a Rep method. err has three explicit
 * cases plus a default. pick ignores the selector and calls a single Adm handler.
 */
package in.valberen.app;

import org.json.JSONException;
import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda3 implements Adm.Ok, Adm.Pick, Adm.Err {
    /**
     * Used only by err and ok. pick does not read it.
     */
    public final /* synthetic */ int $r8$classId;

    /**
     * The only state is the selector, stored without a range check.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda3(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final void err(String str, int i) {
        // Only 12, 17 and 19 have their own err handlers. For example, selector 0 used through err
        // reaches the default handler.
        switch (this.$r8$classId) {
            case 12:
                Adm.$r8$lambda$rFfmIKplNjBjTn8OOg_gBMBJ2wA(str, i);
                return;
            case 17:
                Adm.$r8$lambda$CCOJxxnbsHJclaq2rY5Hhh7_5iU(str, i);
                return;
            case 19:
                Adm.$r8$lambda$GXXziBIfxESsOmYvoT66ITX6kjc(str, i);
                return;
            default:
                Adm.$r8$lambda$3y18iVyCL4ERpU0axsFXXbWuy2w(str, i);
                return;
        }
    }

    /**
     * JSONException from any handler passes straight through to the caller.
     */
    @Override
    public final void ok(JSONObject object) throws JSONException {
        // Numbers 5, 12, 17 and 19 have no case here, and neither does anything from 20 up.
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$xdNhATDWw9KFgOwsb6tStRNHeIM(object);
                return;
            case 1:
                Adm.$r8$lambda$vFJo3fwMyiTcgILnmwqsllNvFmQ(object);
                return;
            case 2:
                Adm.$r8$lambda$E3dmeYKZ9LLrubRapHfnHJ_6YII(object);
                return;
            case 3:
                Adm.$r8$lambda$SdXVz_1GgBTLpVIo3nFNza7_W_I(object);
                return;
            case 4:
                Adm.$r8$lambda$Lafzdn2Aix1eMC7k6rWRmmWGT5w(object);
                return;
            case 6:
                Adm.$r8$lambda$Oq_BKAvzEVSO_jqGWxXRVgCZg6I(object);
                return;
            case 7:
                Adm.$r8$lambda$_OypnC_bC__cJOWUfAU9nkfos6A(object);
                return;
            case 8:
                Adm.$r8$lambda$Tz_SFnxAhWfM1LO1ZcQOCbDtECQ(object);
                return;
            case 9:
                Adm.$r8$lambda$19zwDRF6OHYoVUbBI1gAgbbtpio(object);
                return;
            case 10:
                Adm.$r8$lambda$rJ8b0hjKt8hxHf93eCpGLEIXfsM(object);
                return;
            case 11:
                Adm.$r8$lambda$2nLSJJB_EXnmwb__GzbBCjCX91c(object);
                return;
            case 13:
                Adm.$r8$lambda$P06yFGYzfwOQY7ZhImb9ZBxF410(object);
                return;
            case 14:
                Adm.$r8$lambda$WBud8uUW0yOK2bOkKvdQuiUmeFk(object);
                return;
            case 15:
                Adm.$r8$lambda$aGx32upvRMx8a273rE8Oigqp7mg(object);
                return;
            case 16:
                Adm.$r8$lambda$ETxhZJHuLbMf4KlkGnDMv6NaVAw(object);
                return;
            case 18:
                Adm.$r8$lambda$Q1h7qE4tzBerDiSySdEHBIWCz_E(object);
                return;
            // This is the only path from this class into Rep. For example, selector 5 through ok
            // lands here because it has no case above.
            default:
                Rep.$r8$lambda$_eH6l9up0CyFMY37RwXVryn5feQ(object);
                return;
        }
    }

    @Override
    public final void pick(String str) {
        Adm.$r8$lambda$dYE_QhEChgXmODI_2TsQ1JNt3zU(str);
    }
}
