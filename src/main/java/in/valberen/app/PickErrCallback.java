/*
 * Callback that implements Pick and Err around a TextView, a JSON object, a success callback and
 * an array of error callbacks, forwarding a pick to Adm.textPick and an error to Adm.textErr.
 */
package in.valberen.app;

import android.widget.TextView;

import org.json.JSONObject;

public final class PickErrCallback implements Adm.Pick, Adm.Err {
    public final TextView view;
    public final JSONObject object;
    public final Adm.Ok success;
    public final Adm.Err[] errors;

    /**
     * The two constructors differ in argument order and in the declared type of success; only this
     * one guarantees success is a PickOkCallback.
     */
    public PickErrCallback(TextView textView, JSONObject object, PickOkCallback callback, Adm.Err[] errors) {
        this.view = textView;
        this.object = object;
        this.success = callback;
        this.errors = errors;
    }

    public PickErrCallback(JSONObject object, TextView textView, Adm.Ok ok, Adm.Err[] errors) {
        this.object = object;
        this.view = textView;
        this.success = ok;
        this.errors = errors;
    }

    @Override
    public void err(String str, int i) {
        Adm.textErr(this.view, this.object, (PickOkCallback) this.success, this.errors, str, i);
    }

    @Override
    public void pick(String str) {
        Adm.textPick(this.object, this.view, this.success, this.errors, str);
    }
}
