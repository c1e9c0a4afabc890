/*
 * Runs the chat screen: it builds its views once and keeps one open chat as a JSON object, plus a
 * list of files waiting to go with the next question. Sending appends the question, saves the chat
 * to the front of the stored "chats" list and marks it as waiting. A worker thread then packs the
 * whole conversation and its attachments into a request, and the answer, sometimes turned into a
 * made file on another thread, is appended by reply. The drawer, pin, delete, prune and clear
 * paths rewrite that same stored list, and the paths that delete chats also remove attachment
 * copies on disk through dropFiles. Methods that touch the views call view() first or return early
 * while they are null.
 */
package in.valberen.app;

import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AI chat tab (tab 5): the open chat, a composer with attachments and a drawer of saved chats.
 * Chats live in D.list("chats") in the shape ChatSync reads ({id, title, ts, cr, pin, msgs[{r, c, ts}]});
 * a question's attachments ride along as "at" (Att.toJson) and a made file as "file"/"fmt".
 * Answers come from the shop's API (Store.API + "ai").
 */
final class Ai {
    final MainActivity a;
    EditText input;
    FrameLayout root;
    LinearLayout msgs, chips, drawer, drawerList;
    ScrollView sv;
    TextView title;
    View clip;
    /**
     * Starts as an unsaved blank chat; it reaches the stored list only when save is called on it,
     * which replaces any entry with the same id.
     */
    JSONObject chat = blank();
    /** The chat whose answer is on its way; null when none is. */
    JSONObject waiting;
    /** Files picked for the next question, and how many are still being read. */
    final ArrayList<Att.Item> att = new ArrayList<>();
    /**
     * editAt is the index of the question being edited, or -1 when none is. loading counts picked
     * files whose reads have not finished, so every room calculation subtracts it along with
     * att.size().
     */
    int loading, editAt = -1;

    Ai(MainActivity a) { this.a = a; }

    /**
     * A new chat has a random UUID id, an empty title, equal ts and cr set to now, pin false and
     * no messages; nothing is stored here.
     */
    static JSONObject blank() {
        JSONObject c = new JSONObject();
        try { long now = System.currentTimeMillis(); c.put("id", UUID.randomUUID().toString()).put("title", "").put("ts", now).put("cr", now).put("pin", false).put("msgs", new JSONArray()); }
        catch (Exception ignored) { }
        return c;
    }

    /**
     * Builds the tree only on the first call and caches it in root; later calls return the same
     * views, so callers use view() to make sure input, msgs and chips exist.
     */
    View view() {
        if (root != null) return root;
        root = new FrameLayout(a);
        LinearLayout col = U.col(); col.setBackgroundColor(U.BG);
        LinearLayout bar = U.row(); bar.setPadding(U.dp(12), U.dp(8), U.dp(12), U.dp(8));
        bar.addView(btn("i-menu", "Chats", v -> openDrawer()));
        title = U.one(U.h("Nova AI", 18)); title.setPadding(U.dp(12), 0, U.dp(12), 0);
        bar.addView(title, U.wt(1));
        bar.addView(btn("i-new", "New chat", v -> newChat()));
        col.addView(bar);
        sv = new ScrollView(a); sv.setFillViewport(true);
        msgs = U.col(); msgs.setPadding(U.dp(14), U.dp(6), U.dp(14), U.dp(12));
        // Height 0 with weight 1 lets the message scroller take all the height left between the
        // top bar and the composer.
        sv.addView(msgs); col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        chips = U.row(); chips.setPadding(U.dp(14), 0, U.dp(14), 0);
        col.addView(U.hs(chips));
        LinearLayout comp = U.row(); comp.setPadding(U.dp(10), U.dp(8), U.dp(10), U.dp(10));
        // The picker is told how many files fit: the limit minus files already chosen minus files
        // still loading, the same sum onPicked checks again.
        comp.addView(clip = btn("i-clip", "Attach", v -> a.files.open(Att.MAX_FILES - att.size() - loading)));
        input = Screens.input(a, "Ask Nova AI…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(5);
        comp.addView(input, U.m(U.wt(1), 8, 0, 8, 0));
        comp.addView(btn("i-send", "Send", v -> sendInput()));
        col.addView(comp);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        // The drawer: a scrim over the chat and the chat list on the left.
        drawer = U.row(); drawer.setVisibility(View.GONE); drawer.setBackgroundColor(0x88000000);
        drawer.setOnClickListener(v -> closeDrawer());
        // The panel is clickable so taps inside it are consumed there and do not reach the scrim's
        // close listener.
        LinearLayout panel = U.col(); panel.setBackgroundColor(U.SURF); panel.setClickable(true);
        panel.setPadding(U.dp(14), U.dp(16), U.dp(14), U.dp(16));
        panel.addView(U.h("Chats", 19));
        panel.addView(U.primary("New chat", "i-new", v -> newChat()), U.m(U.lpw(), 0, 12, 0, 8));
        ScrollView ls = new ScrollView(a); ls.addView(drawerList = U.col());
        panel.addView(ls, new LinearLayout.LayoutParams(-1, 0, 1));
        panel.addView(U.ghost("Sync chats", "i-lock", v -> Screens.syncDialog(a)), U.m(U.lpw(), 0, 8, 0, 0));
        drawer.addView(panel, new LinearLayout.LayoutParams(U.dp(300), -1));
        root.addView(drawer, new FrameLayout.LayoutParams(-1, -1));
        // The first draw happens only after every view exists, and onStorageChanged sets the
        // attach button's dimming.
        draw(); drawChips(); onStorageChanged();
        return root;
    }

    /**
     * A 42dp round icon button; the label doubles as its content description, and the method is
     * static so it needs no instance.
     */
    static FrameLayout btn(String icon, String label, View.OnClickListener c) {
        FrameLayout b = new FrameLayout(U.ctx); b.setContentDescription(label);
        b.setBackground(U.ripple(U.round(U.SURF, 99, U.LINE), 99));
        b.addView(U.ico(icon, 20, U.TEXT), new FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
        b.setLayoutParams(U.lp(U.dp(42), U.dp(42)));
        U.tap(b, c); return b;
    }

    /** Reloads, as chats may have been pruned, cleared or synced while the tab was hidden. */
    void onShow() { prune(); syncApplied(); }

    /**
     * Returns whether it actually hid the drawer: false when the drawer was never built or is
     * already hidden.
     */
    boolean closeDrawer() {
        if (drawer == null || drawer.getVisibility() != View.VISIBLE) return false;
        drawer.setVisibility(View.GONE); return true;
    }

    /**
     * view() runs first because the drawer may not exist yet, and drawChats comes after the drawer
     * is made visible because it returns early while hidden.
     */
    void openDrawer() { view(); a.hideKeyboard(); drawer.setVisibility(View.VISIBLE); drawChats(); }

    /** A question from elsewhere in the app (Home, a service, Search) starts its own chat. */
    void ask(String q) {
        // While the feature is locked the question is parked in a.pendingAsk and nothing is sent
        // or drawn.
        if (a.aiLocked()) { a.pendingAsk = q; return; }
        view();
        if (waiting != null) { a.toast("Please wait for the answer"); return; }
        // A chat that already has messages is left and a new one started; an empty open chat is
        // reused.
        if (chat.optJSONArray("msgs").length() > 0) newChat();
        send(q);
    }

    void sendInput() {
        view();
        String q = input.getText().toString().trim();
        // Sending is refused while an answer is pending or files are still being read, so a
        // half-loaded attachment cannot be left out.
        if (waiting != null || loading > 0) { a.toast(loading > 0 ? "Reading your files…" : "Please wait for the answer"); return; }
        if (q.isEmpty() && att.isEmpty()) return;
        // Files with no text get a default question, singular or plural by the number of
        // attachments.
        if (q.isEmpty()) q = att.size() > 1 ? "Please look at these files." : "Please look at this file.";
        input.setText(""); a.hideKeyboard();
        send(q);
    }

    void send(String q) {
        // The chat is captured in c so the answer and the saves land in this chat even if the user
        // opens another one meanwhile.
        final JSONObject c = chat;
        try {
            JSONArray ms = c.getJSONArray("msgs");
            // Editing truncates the chat: messages before editAt are kept and the rest go to gone.
            // For example, with five messages and editAt 2, messages 0 and 1 stay and 2 to 4 are
            // dropped.
            if (editAt >= 0) { JSONArray keep = new JSONArray(), gone = new JSONArray(); for (int i = 0; i < ms.length(); i++) (i < editAt ? keep : gone).put(ms.get(i)); c.put("msgs", ms = keep); editAt = -1;
                // The dropped messages' copies go, but for those sent again with the edited question.
                Set<String> again = new HashSet<>(); for (Att.Item it : att) { again.addAll(it.pages); again.add(it.thumb); again.add(it.full); }
                // gone is wrapped in a chat-shaped object so dropFiles can walk it, and paths in
                // again survive because the edited question reuses them.
                dropFiles(new JSONObject().put("msgs", gone), again); }
            JSONObject m = msg("u", q);
            if (!att.isEmpty()) { JSONArray at = new JSONArray(); for (Att.Item it : att) at.put(Att.toJson(it)); m.put("at", at); }
            ms.put(m);
            // Only the first question names the chat; longer than 48 characters it is cut to 48,
            // trimmed and given an ellipsis.
            if (c.optString("title").isEmpty()) c.put("title", q.length() > 48 ? q.substring(0, 48).trim() + "…" : q);
        } catch (Exception ignored) { }
        // The attachments now live in the message JSON, so the composer list can be emptied.
        att.clear(); drawChips();
        // Saving before the request keeps the question even if the request fails; waiting = c lets
        // draw show the typing indicator.
        save(c); waiting = c; draw();
        final String[] make = wants(q);
        // The request is built off the UI thread: stored pictures are read back and decrypted.
        new Thread(() -> {
            JSONObject req = new JSONObject();
            try {
                JSONArray conv = new JSONArray(), ms = c.getJSONArray("msgs");
                List<Att.Item> items = new ArrayList<>();
                for (int i = 0; i < ms.length(); i++) {
                    JSONObject m = ms.getJSONObject(i);
                    // Any role other than "u" is sent as assistant, and the full history,
                    // including the new question, goes with every request.
                    conv.put(new JSONObject().put("role", "u".equals(m.optString("r")) ? "user" : "assistant").put("content", m.optString("c")));
                    JSONArray at = m.optJSONArray("at");
                    if (at != null) for (int k = 0; k < at.length(); k++) items.add(Att.fromJson(at.getJSONObject(k)));
                }
                // Images and file text from every message in the chat are collected, not only from
                // the newest question; the file text is limited by Att.MAX_TEXT.
                req.put("messages", conv).put("images", new JSONArray(Att.images(items))).put("files", Att.filesBlock(items, Att.MAX_TEXT));
            } catch (Exception ignored) { }
            Store.api("ai", req, new Store.Done() {
                @Override public void ok(JSONObject d) { answered(c, d.optString("answer"), make); }
                // On failure the question stays saved with no reply; waiting is cleared so the
                // user can send again.
                @Override public void fail(String e, JSONObject d) { waiting = null; draw(); a.toast(e); }
            });
        }).start();
    }

    /** {format, kind} when the question asks for a file to be made, else null. */
    static String[] wants(String q) {
        // Matches a verb word, then lazily any text, then a format word, both as whole words in
        // the lowercased question. For example, "please make an excel sheet" finds "excel" and
        // gives {"xlsx", "excel"}.
        Matcher m = Pattern.compile("\\b(make|create|write|draft|prepare|design|generate|give|turn|convert|export|as|into)\\b.*?\\b(excel|xlsx|spreadsheet|word|docx|poster|flyer|pdf|letter)\\b").matcher(q.toLowerCase(Locale.US));
        if (!m.find()) return null;
        String k = m.group(2);
        // Excel words map to xlsx, Word words to docx, poster or flyer to jpg, and pdf or letter
        // to pdf; the matched word is passed on as the kind.
        return new String[]{k.matches("excel|xlsx|spreadsheet") ? "xlsx" : k.matches("word|docx") ? "docx" : k.matches("poster|flyer") ? "jpg" : "pdf", k};
    }

    void answered(final JSONObject c, final String text, final String[] make) {
        // With no file wanted the answer is stored at once, on the calling thread.
        if (make == null) { reply(c, text, null, null); return; }
        new Thread(() -> {
            File f = null;
            try { f = Maker.make(a, make[0], make[1], text); } catch (Exception ignored) { }
            final File made = f;
            // Back on the UI thread a failed make still stores the text answer, with made null so
            // reply adds no file fields.
            a.ui.post(() -> { if (made == null) a.toast("Could not make the file"); reply(c, text, made, make[0]); });
        }).start();
    }

    /**
     * The answer goes into c, which may not be the open chat; draw then redraws whatever chat is
     * open.
     */
    void reply(JSONObject c, String text, File f, String fmt) {
        try {
            JSONObject m = msg("a", text);
            if (f != null) m.put("file", f.getPath()).put("fmt", fmt);
            c.getJSONArray("msgs").put(m);
        } catch (Exception ignored) { }
        waiting = null; save(c); draw();
    }

    static JSONObject msg(String r, String text) throws Exception {
        return new JSONObject().put("r", r).put("c", text).put("ts", System.currentTimeMillis());
    }

    /** Writes the chat first in the list (newest first), replacing its older copy. */
    static void save(JSONObject c) {
        try { c.put("ts", System.currentTimeMillis()); } catch (Exception ignored) { }
        JSONArray all = D.list("chats"), out = new JSONArray(); out.put(c);
        for (int i = 0; i < all.length(); i++) { JSONObject o = all.optJSONObject(i); if (o != null && !c.optString("id").equals(o.optString("id"))) out.put(o); }
        D.saveList("chats", out);
    }

    /**
     * Every call rebuilds all bubbles from the chat JSON; it does nothing before the views exist.
     */
    void draw() {
        if (msgs == null) return;
        msgs.removeAllViews();
        String t = chat.optString("title");
        title.setText(t.isEmpty() ? "Nova AI" : t);
        JSONArray ms = chat.optJSONArray("msgs");
        if (ms.length() == 0) empty();
        for (int i = 0; i < ms.length(); i++) bubble(i, ms.optJSONObject(i));
        // An identity check: the typing row shows only when the pending chat is the very object on
        // screen.
        if (waiting == chat) msgs.addView(Fx.typing(a), U.m(U.lp(-2, -2), 0, 6, 0, 6));
        // Posted so the scroll runs after layout: an empty chat shows its top, any other chat its
        // newest message.
        sv.post(() -> sv.fullScroll(ms.length() == 0 ? View.FOCUS_UP : View.FOCUS_DOWN));
    }

    void empty() {
        msgs.addView(new Gfx.Docs(a), U.m(new LinearLayout.LayoutParams(-1, U.dp(170)), 0, 18, 0, 8));
        TextView h = U.h("Ask Nova AI", 20); h.setGravity(Gravity.CENTER); msgs.addView(h, U.lpw());
        TextView p = U.p("Prices, repairs and CCTV advice. Attach a photo, PDF, Word or Excel file, or ask for a poster, letter or PDF.");
        p.setGravity(Gravity.CENTER); msgs.addView(p, U.m(U.lpw(), 0, 6, 0, 14));
        // Starters are read per language with an "en" fallback; each entry is an array whose
        // second element is the prompt text.
        JSONObject st = D.C.optJSONObject("starters");
        JSONArray s = st == null ? null : st.optJSONArray(D.lang) != null ? st.optJSONArray(D.lang) : st.optJSONArray("en");
        for (int i = 0; s != null && i < s.length(); i++) {
            final String pr = s.optJSONArray(i).optString(1);
            // A starter goes through ask, so it is blocked while an answer is pending and moves to
            // a new chat if the open one has messages.
            TextView ch = U.chip(pr, false); U.tap(ch, v -> ask(pr));
            msgs.addView(ch, U.m(U.lp(-2, -2), 0, 0, 0, 8));
        }
    }

    void bubble(final int i, final JSONObject m) {
        // Questions are drawn in the brand colour on the right with a 48dp left margin; answers
        // are drawn on the surface colour on the left.
        final boolean me = "u".equals(m.optString("r"));
        LinearLayout b = U.col();
        b.setBackground(me ? U.round(U.BRAND, 18) : U.round(U.SURF, 18, U.LINE));
        b.setPadding(U.dp(14), U.dp(10), U.dp(14), U.dp(10));
        TextView t = U.tv(m.optString("c"), 15, me ? Color.WHITE : U.TEXT, 500);
        // Bubble text is capped at four fifths of the screen width.
        t.setMaxWidth(a.getResources().getDisplayMetrics().widthPixels * 4 / 5);
        if (!me) links(a, t);
        b.addView(t);
        JSONArray at = m.optJSONArray("at");
        for (int k = 0; at != null && k < at.length(); k++) {
            JSONObject o = at.optJSONObject(k);
            // Each attachment shows as a one-line label, "Photo" for kind "img" and "File" for
            // anything else.
            b.addView(U.one(U.tv((o.optString("k").equals("img") ? "Photo · " : "File · ") + o.optString("n"), 12.5f, me ? 0xEEFFFFFF : U.MUTED, 700)));
        }
        if (m.has("file")) b.addView(fileCard(new File(m.optString("file")), m.optString("fmt")), U.m(U.lpw(), 0, 10, 0, 0));
        View.OnLongClickListener more = v -> { actions(i, m, me); return true; };
        // The long-press menu is set on the text as well as the bubble, so pressing on the text
        // also opens it.
        b.setOnLongClickListener(more); t.setOnLongClickListener(more);
        LinearLayout.LayoutParams lp = U.m(U.lp(-2, -2), me ? 48 : 0, 6, me ? 0 : 24, 6);
        lp.gravity = me ? Gravity.END : Gravity.START;
        msgs.addView(b, lp);
    }

    /** Links in answers open through a.open, which lets only safe kinds of address through. */
    static void links(final MainActivity a, TextView t) {
        // Linkify adds URLSpans; each is swapped for a ClickableSpan over the same range that
        // sends the URL to a.open.
        Linkify.addLinks(t, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        if (!(t.getText() instanceof Spannable)) return;
        Spannable s = (Spannable) t.getText();
        for (final URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
            s.setSpan(new ClickableSpan() { @Override public void onClick(View v) { a.open(u.getURL()); } }, s.getSpanStart(u), s.getSpanEnd(u), 0);
            s.removeSpan(u);
        }
    }

    /**
     * When the made file no longer exists the card shows its name with a "removed" note and no
     * actions.
     */
    View fileCard(final File f, final String fmt) {
        LinearLayout card = U.col();
        card.setBackground(U.round(U.SURF2, 14, U.LINE)); card.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10));
        LinearLayout top = U.row(); top.addView(U.badge("i-file", U.BRAND, 36));
        TextView n = U.one(U.tv(f.getName() + (f.isFile() ? " · " + Att.kb(f.length()) : " · removed, ask again"), 13.5f, U.TEXT, 700));
        n.setPadding(U.dp(10), 0, 0, 0); top.addView(n, U.wt(1));
        card.addView(top);
        if (!f.isFile()) return card;
        LinearLayout acts = U.row();
        acts.addView(U.tv("Open", 13.5f, U.BRAND, 800));
        acts.addView(U.tv("Share", 13.5f, U.BRAND, 800));
        acts.addView(U.tv("Save", 13.5f, U.BRAND, 800));
        // The loop index picks the action: 0 opens, 1 shares, and 2 saves on a worker thread,
        // posting the result toast back to the UI.
        for (int k = 0; k < 3; k++) { acts.getChildAt(k).setPadding(0, U.dp(10), U.dp(22), 0); final int x = k;
            acts.getChildAt(k).setOnClickListener(v -> {
                if (x == 0) { if (!Maker.open(a, f, fmt)) a.toast("No app on this phone opens ." + fmt + " files"); }
                else if (x == 1) Maker.share(a, f, fmt);
                else new Thread(() -> { String msg; try { msg = "Saved to " + Maker.save(a, f, fmt); } catch (Exception e) { msg = "Could not save. Use Share instead."; }
                    final String s = msg; a.ui.post(() -> a.toast(s)); }).start();
            }); }
        card.addView(acts);
        return card;
    }

    void actions(final int i, final JSONObject m, boolean me) {
        LinearLayout l = U.col();
        l.addView(Screens.listItem("i-copy", "Copy", v -> { a.closeSheet(); a.copy(m.optString("c")); }));
        l.addView(Screens.listItem("i-share", "Share", v -> { a.closeSheet(); a.share(m.optString("c")); }));
        // Copy and Share appear for every message; only the user's questions can be edited.
        if (me) l.addView(Screens.listItem("i-redo", "Edit and send again", v -> { a.closeSheet(); editQuestion(i); }));
        a.sheet(null, l);
    }

    /** Puts question i (and its files) back in the composer; sending drops it and everything after it. */
    void editQuestion(int i) {
        view();
        JSONObject m = chat.optJSONArray("msgs").optJSONObject(i);
        // Does nothing for an index that is not a question, or while an answer is pending.
        if (m == null || !"u".equals(m.optString("r")) || waiting != null) return;
        // The question's attachments are rebuilt from its JSON, so a resend reuses the same stored
        // paths, which send then keeps on disk.
        editAt = i; att.clear();
        JSONArray at = m.optJSONArray("at");
        for (int k = 0; at != null && k < at.length(); k++) att.add(Att.fromJson(at.optJSONObject(k)));
        input.setText(m.optString("c")); input.setSelection(input.length()); input.requestFocus();
        drawChips();
    }

    /**
     * The old chat stays stored; a pending answer still goes to the chat captured in send.
     */
    void newChat() { view(); chat = blank(); editAt = -1; att.clear(); closeDrawer(); draw(); drawChips(); }

    void onPicked(List<Uri> uris) {
        view();
        // For example, with a limit of L, two files chosen and one still loading, room is L minus
        // 3; any extra picks past room are dropped after a toast.
        int room = Att.MAX_FILES - att.size() - loading;
        if (room <= 0) { a.toast("You can attach up to " + Att.MAX_FILES + " files"); return; }
        if (uris.size() > room) a.toast("Only " + room + " more file" + (room > 1 ? "s" : "") + " can be attached");
        final List<Uri> take = new ArrayList<>(uris.subList(0, Math.min(room, uris.size())));
        // Counted before the thread starts so the chips and later room checks already include
        // these files.
        loading += take.size(); drawChips();
        // Att.load reads, decodes and renders the files, so it runs off the UI thread.
        new Thread(() -> { for (Uri u : take) { final Att.Item it = Att.load(a, u);
            // Each result is handled on the UI thread: the count drops by one, then the file is
            // added or its error is shown.
            a.ui.post(() -> { loading--; if (it.error.isEmpty()) att.add(it); else a.toast(it.name + ": " + it.error); drawChips(); }); } }).start();
    }

    void drawChips() {
        if (chips == null) return;
        chips.removeAllViews();
        for (final Att.Item it : att) {
            LinearLayout c = U.row(); c.setBackground(U.round(U.SURF2, 12, U.LINE)); c.setPadding(U.dp(6), U.dp(6), U.dp(10), U.dp(6));
            // A stored thumbnail is shown when there is one and it decodes; otherwise a file badge
            // is drawn.
            android.graphics.Bitmap th = it.thumb.isEmpty() ? null : Att.bitmap(it.thumb);
            if (th != null) { ImageView iv = new ImageView(a); iv.setImageBitmap(th); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); c.addView(iv, U.lp(U.dp(32), U.dp(32))); }
            else c.addView(U.badge("i-file", U.BRAND, 32));
            TextView n = U.tv(it.name + "\n" + Att.kb(it.size), 12, U.TEXT, 600); n.setMaxLines(2);
            n.setMaxWidth(U.dp(150)); n.setPadding(U.dp(8), 0, U.dp(8), 0); c.addView(n);
            c.addView(btn("i-x", "Remove", v -> { att.remove(it); drawChips(); }), U.lp(U.dp(26), U.dp(26)));
            chips.addView(c, U.m(U.lp(-2, -2), 0, 6, 8, 0));
        }
        // The pill shows how many files are still being read.
        if (loading > 0) chips.addView(U.pill("Reading " + loading + " file" + (loading > 1 ? "s" : "") + "…", U.BLUE), U.m(U.lp(-2, -2), 0, 6, 8, 0));
    }

    /**
     * The attach button is dimmed to half opacity while LocalFiles.granted is false, but it stays
     * tappable.
     */
    void onStorageChanged() { if (clip != null) clip.setAlpha(LocalFiles.granted(a) ? 1f : 0.5f); }

    /** The open chat is read again; if it is gone (deleted, pruned, synced away) a new one starts. */
    void syncApplied() {
        JSONArray all = D.list("chats");
        // While this chat awaits an answer the in-memory object is kept, so the identity check in
        // draw stays true; otherwise the stored copy replaces it.
        for (int i = 0; i < all.length(); i++) if (chat.optString("id").equals(all.optJSONObject(i).optString("id"))) { if (waiting != chat) chat = all.optJSONObject(i); draw(); drawChats(); return; }
        // An open chat missing from the list is replaced only if it has messages and no pending
        // answer; an empty unsaved chat stays.
        if (chat.optJSONArray("msgs").length() > 0 && waiting != chat) chat = blank();
        draw(); drawChats();
    }

    /**
     * Two passes over the stored order, newest save first: pinned chats in the first pass, the
     * rest in the second.
     */
    void drawChats() {
        if (drawer == null || drawer.getVisibility() != View.VISIBLE) return;
        drawerList.removeAllViews();
        JSONArray all = D.list("chats");
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < all.length(); i++) {
            final JSONObject c = all.optJSONObject(i);
            if (c.optBoolean("pin") != (pass == 0)) continue;   // pinned chats first
            final String id = c.optString("id");
            LinearLayout r = U.row(); r.setPadding(U.dp(8), U.dp(8), 0, U.dp(8));
            if (id.equals(chat.optString("id"))) r.setBackground(U.round(U.SURF2, 12));
            LinearLayout tx = U.col();
            // The "Chat" fallback applies only when the title key is missing, so a chat with an
            // empty title shows no title text.
            tx.addView(U.one(U.tv(c.optString("title", "Chat"), 14.5f, U.TEXT, 700)));
            tx.addView(U.one(U.tv((c.optBoolean("pin") ? "Pinned · " : "") + DateUtils.getRelativeTimeSpanString(c.optLong("ts")), 12, U.FAINT, 500)));
            r.addView(tx, U.wt(1));
            r.addView(btn("i-pin", c.optBoolean("pin") ? "Unpin" : "Pin", v -> pin(id)));
            r.addView(btn("i-trash", "Delete", v -> delete(id)), U.m(U.lp(U.dp(42), U.dp(42)), 6, 0, 0, 0));
            U.tap(r, v -> open(id));
            drawerList.addView(r);
        }
        if (all.length() == 0) drawerList.addView(U.p("No saved chats yet."));
    }

    void open(String id) {
        JSONArray all = D.list("chats");
        // An unknown id leaves the open chat as it is, though the drawer still closes; pending
        // attachments are kept.
        for (int i = 0; i < all.length(); i++) if (id.equals(all.optJSONObject(i).optString("id"))) { chat = all.optJSONObject(i); editAt = -1; }
        closeDrawer(); draw();
    }

    void pin(String id) {
        JSONArray all = D.list("chats");
        try { for (int i = 0; i < all.length(); i++) { JSONObject c = all.getJSONObject(i);
            // Toggling a pin also sets ts to now, which moves the chat's age for prune. If it is
            // the open chat, chat points at the stored object so later saves keep the flag.
            if (id.equals(c.optString("id"))) { c.put("pin", !c.optBoolean("pin")).put("ts", System.currentTimeMillis()); if (id.equals(chat.optString("id"))) chat = c; } } }
        catch (Exception ignored) { }
        D.saveList("chats", all); drawChats();
    }

    void delete(String id) {
        JSONArray all = D.list("chats"), keep = new JSONArray();
        // Every entry with the id is dropped along with its attachment files.
        for (int i = 0; i < all.length(); i++) { JSONObject c = all.optJSONObject(i); if (id.equals(c.optString("id"))) dropFiles(c); else keep.put(c); }
        D.saveList("chats", keep);
        // Deleting the open chat swaps in a blank one.
        if (id.equals(chat.optString("id"))) { chat = blank(); draw(); }
        drawChats(); a.toast("Chat deleted");
    }

    /** Removes the attachment copies (photos, thumbnails, scanned pages) a chat holds in Att.dir. */
    static void dropFiles(JSONObject c) { dropFiles(c, new HashSet<String>()); }

    /** The same, keeping the paths in keep. */
    static void dropFiles(JSONObject c, Set<String> keep) {
        JSONArray ms = c.optJSONArray("msgs");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONArray at = ms.optJSONObject(i).optJSONArray("at");
            for (int k = 0; at != null && k < at.length(); k++) { Att.Item it = Att.fromJson(at.optJSONObject(k));
                List<String> ps = new ArrayList<>(it.pages); ps.add(it.thumb); ps.add(it.full);
                for (String p : ps) if (!p.isEmpty() && !keep.contains(p)) { new File(p).delete(); Att.MEM.remove(p); } }
        }
    }

    void clearAll() {
        D.saveList("chats", new JSONArray());
        // Every file in Att.dir is deleted, whether or not a chat still refers to it.
        File[] fs = Att.dir(a).listFiles();
        if (fs != null) for (File f : fs) f.delete();
        Att.MEM.clear();
        chat = blank(); att.clear(); editAt = -1;
        // Views are redrawn only if the screen was ever built.
        if (root != null) { closeDrawer(); draw(); drawChips(); }
    }

    /** Drops unpinned chats not touched for more than the chatKeep setting's days (0 keeps all). */
    static void prune() {
        int days = D.P.getInt("chatKeep", 0);
        if (days <= 0) return;
        // The long literal keeps the product from overflowing int, since 25 days times 86400000 is
        // already past the int maximum. For 30 days, cut is now minus 2,592,000,000 ms.
        long cut = System.currentTimeMillis() - days * 86400000L;
        JSONArray all = D.list("chats"), keep = new JSONArray();
        for (int i = 0; i < all.length(); i++) { JSONObject c = all.optJSONObject(i);
            // Pinned chats are kept whatever their age.
            if (c.optBoolean("pin") || c.optLong("ts") >= cut) keep.put(c); else dropFiles(c); }
        // The list is written back only when something was dropped.
        if (keep.length() < all.length()) D.saveList("chats", keep);
    }
}
