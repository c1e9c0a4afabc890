package in.valberen.app;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.List;

/** The AI chat tab (tab 5). */
final class Ai {
    final MainActivity a;
    EditText input;
    private LinearLayout root;

    Ai(MainActivity a) { this.a = a; }

    View view() {
        if (root == null) { root = U.col(); input = new EditText(a); root.addView(input); }
        return root;
    }

    void onShow() { }

    boolean closeDrawer() { return false; }

    void ask(String q) {
        if (a.aiLocked()) { a.pendingAsk = q; return; }
    }

    void sendInput() { }

    void newChat() { }

    void testEdit(int i) { }

    void onPicked(List<Uri> uris) { }

    void onStorageChanged() { }

    void syncApplied() { }

    void clearAll() { }

    static void prune() { }
}
