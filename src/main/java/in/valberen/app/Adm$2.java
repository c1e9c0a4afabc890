/*
 * Receives a Turnstile token from page script through a JavaScript interface method and posts it,
 * with the dialog, callback and flag, to the Adm ui handler. submitOnce uses the shared
 * one-element flag array so that only the first non-empty token dismisses the dialog and reaches
 * the Pick callback.
 */
package in.valberen.app;

import android.app.Dialog;
import android.webkit.JavascriptInterface;

class Adm$2 {
    final /* synthetic */ boolean[] val$got;
    final /* synthetic */ Dialog val$d;
    final /* synthetic */ Adm.Pick val$ok;

    public Adm$2(boolean[] got, Dialog dialog, Adm.Pick pick) {
        this.val$got = got;
        this.val$d = dialog;
        this.val$ok = pick;
    }

    /**
     * A null or empty token leaves the flag unset, so a later valid token can still be accepted.
     */
    private static void submitOnce(boolean[] got, String token, Dialog dialog, Adm.Pick pick) {
        if (!got[0] && token != null && !token.isEmpty()) {
            got[0] = true;
            dialog.dismiss();
            pick.pick(token);
        }
    }

    @JavascriptInterface
    public void turnstile(String token) {
        Adm.a.ui.post(new W$$ExternalSyntheticLambda1(this.val$got, token, this.val$d, this.val$ok));
    }

    public static void $r8$lambda$8F_aTa2GHDZgSWaaYNnhvsS_Y0M(boolean[] got, String token, Dialog dialog, Adm.Pick pick) {
        submitOnce(got, token, dialog, pick);
    }
}
