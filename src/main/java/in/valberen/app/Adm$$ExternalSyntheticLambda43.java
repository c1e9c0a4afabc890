/*
 * Acts as a click listener that holds one JSONObject and one Runnable and passes them, with the
 * clicked view, to one of ten static Adm handlers chosen by the stored selector.
 */
package in.valberen.app;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda43 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ JSONObject f$0;
    public final /* synthetic */ Runnable f$1;

    /**
     * Both captures are kept by reference. The JSONObject is not copied, so changes made to it
     * after construction are what the handler sees.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda43(JSONObject object, Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = object;
        this.f$1 = runnable;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0 through 8 have their own handlers. Any other value, negative or 9 and above,
        // goes to the default. Each branch returns at once, so one click runs exactly one handler.
        // For example, selector 4 runs only the handler listed under case 4.
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$Ip4ZRBLXTVpVewx9RxYrNRFaCG0(this.f$0, this.f$1, view);
                return;
            case 1:
                Adm.$r8$lambda$cAiUHh4QigdsfKPZ1r2OTnz_yFE(this.f$0, this.f$1, view);
                return;
            case 2:
                Adm.$r8$lambda$jVNGPGSSMypW756FERd5NkxFPOE(this.f$0, this.f$1, view);
                return;
            case 3:
                Adm.$r8$lambda$guRk03vzfy37Yn1v2t5L7h4huuQ(this.f$0, this.f$1, view);
                return;
            case 4:
                Adm.$r8$lambda$SP5YGHwtsB8FH9J70hziKQ4LY44(this.f$0, this.f$1, view);
                return;
            case 5:
                Adm.$r8$lambda$mQfcT7zu39M6yrE51nQg28TZA7k(this.f$0, this.f$1, view);
                return;
            case 6:
                Adm.$r8$lambda$RxuurW7YsCkslRsts5Of_Y5J27w(this.f$0, this.f$1, view);
                return;
            case 7:
                Adm.$r8$lambda$ECb2vUG4HLEbLUFa5WoMZaXP1_I(this.f$0, this.f$1, view);
                return;
            case 8:
                Adm.$r8$lambda$NhX1irD7B4UgqMI8sDYBDCe7WK0(this.f$0, this.f$1, view);
                return;
            default:
                Adm.$r8$lambda$wPmGuJ5ffjeZbOgrxfULmpf3ZG0(this.f$0, this.f$1, view);
                return;
        }
    }
}
