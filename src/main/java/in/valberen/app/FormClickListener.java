/*
 * Click listener behind two forms, saving a record and choosing a line item. Each constructor
 * fixes kind and puts its arguments into fixed slots among the shared untyped fields. onClick
 * casts each slot back to the type that constructor stored before calling Adm, so a slot's type
 * depends on which constructor built the object.
 */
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
    /**
     * Holds the Adm.Form when saving a record and the rate EditText when choosing a line item.
     */
    public final Object extra;
    public final int kind;
    public final Runnable runnable;
    public final Adm.Sel selector;
    public final Object source;
    /**
     * Holds the keep JSONObject when saving and the quantity EditText for a line item; moving an
     * argument to another slot in a constructor breaks the matching cast in onClick.
     */
    public final Object target;
    /**
     * Holds the message TextView when saving and the held Object[] for a line item.
     */
    public final Object holder;

    public FormClickListener(LinkedHashMap fields, JSONObject rec, Adm.Form form, Adm.Sel pick, TextView msg, JSONObject keep, Runnable after) {
        this.kind = 0;
        this.data = fields;
        this.source = rec;
        this.extra = form;
        this.selector = pick;
        this.holder = msg;
        this.target = keep;
        this.runnable = after;
    }

    public FormClickListener(JSONArray items, EditText name, EditText qty, EditText rate, Adm.Sel unit, Object[] held, Runnable total) {
        this.kind = 1;
        this.data = items;
        this.source = name;
        this.target = qty;
        this.extra = rate;
        this.selector = unit;
        this.holder = held;
        this.runnable = total;
    }


    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The clicked view is passed last, after all stored values.
                Adm.saveRecord((LinkedHashMap) this.data, (JSONObject) this.source, (Adm.Form) this.extra, this.selector, (TextView) this.holder, (JSONObject) this.target, this.runnable, view);
                return;
            default:
                // The constructors only ever set 0 or 1, so default is reached only by the
                // line-item constructor.
                Adm.chooseLineItem((JSONArray) this.data, (EditText) this.source, (EditText) this.target, (EditText) this.extra, this.selector, (Object[]) this.holder, this.runnable, view);
                return;
        }
    }
}
