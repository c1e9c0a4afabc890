package in.valberen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two layouts share these untyped fields and are told apart by kind. The first constructor sets 0
 * and routes to saveRecord; the second sets 1 and routes to chooseLineItem.
 */
public final class FormClickListener implements View.OnClickListener {
    public final Object data;
    public final Object extra;
    public final int kind;
    public final Runnable runnable;
    public final Adm.Sel selector;
    public final Object source;
    public final Object target;
    public final Object holder;

    public FormClickListener(LinkedHashMap map, JSONObject object, Adm.Form form, Adm.Sel selector, TextView textView, JSONObject object1, Runnable runnable) {
        this.kind = 0;
        this.data = map;
        this.source = object;
        this.extra = form;
        this.selector = selector;
        this.holder = textView;
        this.target = object1;
        this.runnable = runnable;
    }

    public FormClickListener(JSONArray array, EditText text, EditText text1, EditText text2, Adm.Sel selector, Object[] objects, Runnable runnable) {
        this.kind = 1;
        this.data = array;
        this.source = text;
        this.target = text1;
        this.extra = text2;
        this.selector = selector;
        this.holder = objects;
        this.runnable = runnable;
    }


    @Override
    public final void onClick(View view) {
        // These casts hold only because kind is final and each constructor sets it; a new
        // constructor must keep that pairing.
        switch (this.kind) {
            case 0:
                Adm.saveRecord((LinkedHashMap) this.data, (JSONObject) this.source, (Adm.Form) this.extra, this.selector, (TextView) this.holder, (JSONObject) this.target, this.runnable, view);
                return;
            default:
                Adm.chooseLineItem((JSONArray) this.data, (EditText) this.source, (EditText) this.target, (EditText) this.extra, this.selector, (Object[]) this.holder, this.runnable, view);
                return;
        }
    }
}
