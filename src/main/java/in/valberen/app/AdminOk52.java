/*
 * Wraps a single step in success and error callbacks: ok forwards the JSON result to Adm.runStep,
 * and err forwards the message and code to Adm.stepFailed.
 */
package in.valberen.app;

import org.json.JSONObject;

public final class AdminOk52 implements Adm.Ok, Adm.Err {
    public final Adm.Run1 step;

    public AdminOk52(Adm.Run1 step) {
        this.step = step;
    }

    @Override
    public void err(String s, int n) {
        Adm.stepFailed(step, s, n);
    }

    @Override
    public void ok(JSONObject json) {
        Adm.runStep(step, json);
    }
}
