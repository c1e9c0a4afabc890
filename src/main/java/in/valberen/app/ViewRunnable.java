/*
 * Runnable holding a View whose concrete type must match kind: a TextView for 0, a LinearLayout
 * for 1 and an Adm.Line for any other value, since run casts it before calling Adm.
 */
package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ViewRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Adm.runTextView((TextView) this.view);
                return;
            case 1:
                Adm.runLayout((LinearLayout) this.view);
                return;
            // A view of the wrong type shows up only when run executes, as a ClassCastException.
            default:
                Adm.Line.runLine((Adm.Line) this.view);
                return;
        }
    }
}
