package in.valberen.app;

import android.app.Dialog;

/** The Runnable that Adm$2.turnstile posts to the UI thread with the page's token. */
public final /* synthetic */ class W$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ boolean[] f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Dialog f$2;
    public final /* synthetic */ Adm.Pick f$3;

    public /* synthetic */ W$$ExternalSyntheticLambda1(boolean[] zArr, String str, Dialog dialog, Adm.Pick pick) {
        this.f$0 = zArr;
        this.f$1 = str;
        this.f$2 = dialog;
        this.f$3 = pick;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Adm$2.$r8$lambda$8F_aTa2GHDZgSWaaYNnhvsS_Y0M(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
