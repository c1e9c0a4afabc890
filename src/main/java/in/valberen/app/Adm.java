package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;
import java.io.File;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

/** The staff admin panel: sign-in, menu, reports and their calls to the shop's admin API. */
final class Adm {
    static MainActivity a;
    static boolean locked;

    interface Ok { void ok(JSONObject d) throws JSONException; }
    interface Pick { void pick(String s); }
    interface Err { void err(String message, int code); }
    interface Mk { File make(JSONObject d) throws IOException; }
    interface Run1 { void run(JSONObject d); }

    static final class ListPage {
        Runnable load;
        LinearLayout box;
        int days = 30;

        ListPage(String title, View action, boolean withDays) { box = U.col(); }

        void again(String s) { }
    }

    static void open() { }
    static void onResume() { }
    static void touch() { }
    static void fontStep(int delta) { }
    static void toggleTheme() { }
    static String m(long amount) { return Store.fmt(amount); }
    static String fmtQty(double q) { return String.valueOf(q); }
    static String nice(String ymd) { return ymd; }
    static String day(long t) { return String.valueOf(t); }
    static String cap(String s) { return s; }
    static String q(String s) { return s; }
    static void wait(LinearLayout box) { }
    static void note(LinearLayout box, String text) { }
    static void kv(LinearLayout card, String key, String value) { }
    static View item(String title, String sub, String right, String badge, int badgeColor, View.OnClickListener l) {
        return new View(a);
    }
    static View chipBar(String[] keys, String[] labels, String current, Pick onPick) { return new View(a); }
    static void choose(String title, String[] keys, String[] labels, String current, Pick onPick) { }
    static View link(String text, View.OnClickListener l) { return new View(a); }
    static boolean can(String right, char op) { return false; }
    static void call(String path, JSONObject body, Ok ok) { }
    static void billView(String id) { }
    static void web(String title, String menuPath) { }
    static void webDoc(String title, String type, String id) { }
}
