/*
 * Serves as one click listener class for several Adm screens. It stores up to three captured
 * objects plus an integer id, and on a click casts them to the types the chosen Adm handler needs
 * and passes them on with the clicked view. The id decides both the handler and how f$0 to f$2 are
 * read, so the constructor, id and stored types must agree or onClick throws a ClassCastException.
 */
package in.valberen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda70 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * These fields hold untyped captured values whose meaning depends on the id, for example a
     * TextView in case 0 but a JSONObject in cases 1 to 3.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    /**
     * Fixes id 2 and stores the form in f$2 and the layout in f$1, the slots case 2 reads them
     * back from.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda70(JSONObject jSONObject, Adm.Form form, LinearLayout linearLayout) {
        this.$r8$classId = 2;
        this.f$0 = jSONObject;
        this.f$2 = form;
        this.f$1 = linearLayout;
    }

    public /* synthetic */ Adm$$ExternalSyntheticLambda70(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    /**
     * Fixes id 7 with the edit text in f$1 and the text view in f$0, matching the casts in case 7.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda70(EditText editText, TextView textView, JSONObject jSONObject) {
        this.$r8$classId = 7;
        this.f$1 = editText;
        this.f$0 = textView;
        this.f$2 = jSONObject;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$ebYCa_aP_Z3nAzH0Q_x5ANCHaho((TextView) this.f$0, (String) this.f$1, (Adm.Form) this.f$2, view);
                return;
            case 1:
                Adm.$r8$lambda$7JYOtPjvelfmijfekkLasAnat4w((JSONObject) this.f$0, (JSONObject[]) this.f$1, (Adm.ListPage) this.f$2, view);
                return;
            case 2:
                Adm.$r8$lambda$ETSBn4xYNEQi_TJePdtHQRqbhDU((JSONObject) this.f$0, (Adm.Form) this.f$2, (LinearLayout) this.f$1, view);
                return;
            case 3:
                Adm.$r8$lambda$CkMF7Hc4pMTmLCtM_xIxzS1ZrnE((JSONObject) this.f$0, (LinearLayout) this.f$1, (JSONObject) this.f$2, view);
                return;
            case 4:
                Adm.$r8$lambda$4qf28yXZSG3V5bsN_0EDZaTXQc0((LinearLayout) this.f$0, (LinearLayout) this.f$1, (Runnable) this.f$2, view);
                return;
            case 5:
                Adm.$r8$lambda$DO_tdA7TyvCS80UOyCZP6FDZwlA((JSONObject) this.f$0, (JSONObject) this.f$1, (Runnable) this.f$2, view);
                return;
            case 6:
                Adm.$r8$lambda$gmNb3pCckcEaFHDYG5KqAXkIwaE((JSONObject) this.f$0, (JSONObject[]) this.f$1, (Runnable[]) this.f$2, view);
                return;
            case 7:
                Adm.$r8$lambda$_mJaTrDC1msgqH0RMb4gX1tYwis((EditText) this.f$1, (TextView) this.f$0, (JSONObject) this.f$2, view);
                return;
            // Reached for id 8 and for any id outside 0 to 7.
            default:
                Adm.$r8$lambda$bXzPRwK90KeKt9MzWB_1IpuEqjs((JSONObject) this.f$0, (EditText) this.f$1, (Runnable) this.f$2, view);
                return;
        }
    }
}
