/*
 * Acts as a Runnable that passes seven captured values to one Adm handler in the order they were
 * given. These are a LinearLayout, three String arrays, a JSONObject array, a TextView and a
 * Runnable array. It has no selector, so each run call does the same thing.
 */
package in.valberen.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda270 implements Runnable {
    public final /* synthetic */ LinearLayout f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ JSONObject[] f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ Runnable[] f$6;

    /**
     * The arrays are stored by reference, not copied. Each run reads whatever their elements hold
     * at that moment, so other code can update state between runs.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda270(LinearLayout linearLayout, String[] firstValues, String[] secondValues, String[] thirdValues, JSONObject[] objects, TextView textView, Runnable[] runnables) {
        this.f$0 = linearLayout;
        this.f$1 = firstValues;
        this.f$2 = secondValues;
        this.f$3 = thirdValues;
        this.f$4 = objects;
        this.f$5 = textView;
        this.f$6 = runnables;
    }

    @Override
    public final void run() {
        Adm.$r8$lambda$wKpBtg4SXjtu521wXopXgG3oPUw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
