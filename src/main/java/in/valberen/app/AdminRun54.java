/*
 * Runnable bound to a JSONObject and a ListPage that, when run, hands both to one of five Adm list
 * handlers, with the page passed first. Kinds 0 to 3 go to onListRun0 to onListRun3, and any other
 * value goes to onListRun4.
 */
package in.valberen.app;

import org.json.JSONObject;

public final class AdminRun54 implements Runnable {
    public final int kind;
    public final JSONObject json;
    public final Adm.ListPage page;

    public AdminRun54(JSONObject json, Adm.ListPage page, int kind) {
        this.kind = kind;
        this.json = json;
        this.page = page;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            Adm.onListRun0(page, json);
            break;
        case 1:
            Adm.onListRun1(page, json);
            break;
        case 2:
            Adm.onListRun2(page, json);
            break;
        case 3:
            Adm.onListRun3(page, json);
            break;
        default:
            Adm.onListRun4(page, json);
            break;
        }
    }
}
