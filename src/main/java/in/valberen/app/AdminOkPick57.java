/*
 * Acts as both a success callback and a picker, and each method reads the seven untyped fields as
 * different types. ok treats them as JSON and string arrays plus a LinearLayout and calls
 * onSaveOk0. pick treats them as a JSONArray, EditTexts, a Sel and a Runnable and calls
 * onSavePick0.
 */
package in.valberen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminOkPick57 implements Adm.Ok, Adm.Pick {
    public final Object first;
    public final View view;
    public final Object second;
    /**
     * When pick is used, the object stored here must be an EditText, because pick casts it to one.
     */
    public final TextView label;
    public final Object third;
    /**
     * ok casts this to Runnable[], while pick passes it on as a plain Object array.
     */
    public final Object[] runs;
    public final Object fourth;

    public AdminOkPick57(Object first, View view, Object second, TextView label, Object third, Object[] runs, Object fourth) {
        this.first = first;
        this.view = view;
        this.second = second;
        this.label = label;
        this.third = third;
        this.runs = runs;
        this.fourth = fourth;
    }

    @Override
    public void ok(JSONObject json) {
        Adm.onSaveOk0((JSONObject[]) first, (LinearLayout) view, (String[]) second, label, (String[]) third, (Runnable[]) runs, (String[]) fourth, json);
    }

    @Override
    public void pick(String value) {
        Adm.onSavePick0((JSONArray) first, (EditText) view, (EditText) second, (EditText) label, (Adm.Sel) third, runs, (Runnable) fourth, value);
    }
}
