/*
 * Runnable that passes its stored continuation and JSONObject to one of four Adm handlers when
 * run. Kinds 0, 1 and 2 choose onJsonRun0, onJsonRun1 and onJsonRun2, and every other kind chooses
 * onJsonRun3.
 */
package in.valberen.app;

import org.json.JSONObject;

public final class AdminRun49 implements Runnable {
    public final int kind;
    public final JSONObject json;
    public final Runnable next;

    public AdminRun49(JSONObject json, Runnable next, int kind) {
        this.kind = kind;
        this.json = json;
        this.next = next;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            Adm.onJsonRun0(next, json);
            break;
        case 1:
            Adm.onJsonRun1(next, json);
            break;
        case 2:
            Adm.onJsonRun2(next, json);
            break;
        default:
            Adm.onJsonRun3(next, json);
            break;
        }
    }
}
