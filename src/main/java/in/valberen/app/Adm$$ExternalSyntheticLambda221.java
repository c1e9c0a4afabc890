/*
 * Acts as a checked-change listener that passes a captured Runnable array, the button and its new
 * checked state to one of two Adm handlers. Selector 0 picks the first handler and any other value
 * picks the second.
 */
package in.valberen.app;

import android.widget.CompoundButton;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda221 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Runnable[] f$0;

    /**
     * The array is stored by reference, so elements written into it later are seen when the
     * listener fires.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda221(Runnable[] runnables, int i) {
        this.$r8$classId = i;
        this.f$0 = runnables;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$0A8z3OIkIBsfu7qk_VrmuQFJLc8(this.f$0, compoundButton, z);
                return;
            default:
                Adm.$r8$lambda$vy3BfalXEdHtaWgUZu5zKVEOcf8(this.f$0, compoundButton, z);
                return;
        }
    }
}
