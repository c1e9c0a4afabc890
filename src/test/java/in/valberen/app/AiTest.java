/*
 * Robolectric tests for the AI tab against the stub host's model, each calling a.ai's methods
 * directly. They cover asking a question and keeping chats across a restart. They cover
 * attachments and their limit, editing a question, which drops the later messages and their stored
 * copies, and making PDF and poster files. They also cover the chat drawer, the device-credential
 * lock, auto-delete, a corrupt chat file and turning sync off. Answers and file loads finish off
 * the main thread, so the helpers idle the looper and sleep until the chat or the loading count
 * reaches the state a test needs.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The AI tab's jobs, against the site stand-in's model. */
@RunWith(RobolectricTestRunner.class)
public class AiTest {
    MainActivity a;

    @Before
    public void start() throws Exception {
        stub.Host.up();
        // Frames only when the test moves the clock, so the app's endless animations do not run it ahead.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        D.chatCache = null; // a new process: chats come from this test's files, not an earlier test's memory
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts on the AI tab of a freshly built activity.
        a.showTab(MainActivity.TAB_AI);
    }

    @Test
    public void asksAQuestionAndShowsTheAnswer() throws Exception {
        a.ai.input.setText("Which CCTV kit suits a small shop?");
        a.ai.sendInput();
        JSONArray ms = answered(2);
        // The second message is the answer, with role "a"; the model echoes the question back in
        // its reply.
        assertEquals("a", ms.getJSONObject(1).getString("r"));
        assertTrue(text(a.ai.msgs).contains("You asked: “Which CCTV kit suits a small shop?”"));
    }

    @Test
    public void chatWithTwoQuestionsIsKeptAfterARestart() throws Exception {
        a.ai.ask("Is the shop open on Sunday?");
        answered(2);
        a.ai.input.setText("And on holidays?");
        a.ai.sendInput();
        answered(4);
        // Clearing the cache and building a new activity makes chats load from their saved files,
        // as after a restart.
        D.chatCache = null;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.showTab(MainActivity.TAB_AI);
        a.ai.openDrawer();
        tap(a.ai.drawerList, "Is the shop open on Sunday?");
        assertEquals(4, a.ai.chat.getJSONArray("msgs").length());
        // Both question and answer pairs survived, and the second question is answered as question
        // 2.
        assertTrue(text(a.ai.msgs).contains("You asked: “And on holidays?”\n\nThat is question 2"));
    }

    @Test
    public void answersAboutAnAttachedDocumentAndPhoto() throws Exception {
        File dir = a.getExternalFilesDir(null), photo = new File(dir, "photo.jpg");
        File doc = write(new File(dir, "notes.txt"), "Camera 4 needs a new cable\nand a hard disk".getBytes());
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(photo)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        // Attachments load in the background, so loaded() waits before the count is checked.
        a.ai.onPicked(Arrays.asList(Uri.fromFile(doc), Uri.fromFile(photo)));
        loaded();
        assertEquals(2, a.ai.att.size());
        assertEquals(2, a.ai.chips.getChildCount());
        a.ai.input.setText("What is in these?");
        a.ai.sendInput();
        JSONArray ms = answered(2);
        // Both attachments are stored on the question message under "at".
        assertEquals(2, ms.getJSONObject(0).getJSONArray("at").length());
        String answer = ms.getJSONObject(1).getString("c");
        assertTrue(answer, answer.contains("Files I read: notes.txt (starts “Camera 4 needs a new cable”)"));
        assertTrue(answer, answer.contains("Pictures I got: 1 ("));
    }

    @Test
    public void editAndSendAgainDropsTheLaterMessagesAndTheirCopies() throws Exception {
        File dir = a.getExternalFilesDir(null);
        for (String n : new String[]{"gate", "yard"}) {
            File photo = new File(dir, n + ".jpg");
            try (FileOutputStream o = new FileOutputStream(photo)) { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
            a.ai.onPicked(Arrays.asList(Uri.fromFile(photo)));
            loaded();
            a.ai.input.setText("What is at the " + n + "?");
            a.ai.sendInput();
            // Each round adds a question and an answer, so the chat holds 2 messages after the
            // gate and 4 after the yard.
            answered(n.equals("gate") ? 2 : 4);
        }
        JSONArray ms = a.ai.chat.getJSONArray("msgs");
        // "f" is the path of the photo copy the app stored for that message.
        File gate = new File(ms.getJSONObject(0).getJSONArray("at").getJSONObject(0).getString("f"));
        File yard = new File(ms.getJSONObject(2).getJSONArray("at").getJSONObject(0).getString("f"));
        assertTrue(gate.exists() && yard.exists());
        // Editing question 0 and sending again cuts the chat back to that point, so the yard
        // message and its copy go while the gate's copy stays.
        a.ai.editQuestion(0);
        a.ai.input.setText("Who is at the gate?");
        a.ai.sendInput();
        assertEquals("Who is at the gate?", answered(2).getJSONObject(0).getString("c"));
        assertEquals(2, a.ai.chat.getJSONArray("msgs").length());
        assertTrue(gate.exists());
        assertFalse(yard.exists());
    }

    @Test
    public void attachingReportsUnreadableFilesAndKeepsThree() throws Exception {
        File dir = a.getExternalFilesDir(null);
        a.ai.onPicked(Arrays.asList(Uri.fromFile(write(new File(dir, "tool.exe"), "MZ\0\0".getBytes()))));
        loaded();
        // A rejected file is reported on screen and never joins the attachments.
        assertTrue(text(a.getWindow().getDecorView()).contains("tool.exe: Programs can't be attached"));
        assertEquals(0, a.ai.att.size());
        java.util.List<Uri> notes = new java.util.ArrayList<>();
        for (String n : new String[]{"a", "b", "c", "d"}) notes.add(Uri.fromFile(write(new File(dir, n + ".txt"), ("note " + n).getBytes())));
        a.ai.onPicked(notes);
        // Four notes are picked but only three fit; the message shows before loading finishes, and
        // three are kept.
        assertTrue(text(a.getWindow().getDecorView()).contains("Only 3 more files can be attached"));
        loaded();
        assertEquals(3, a.ai.att.size());
    }

    @Test
    public void askingForAPdfMakesTheFile() throws Exception {
        a.ai.ask("Make a PDF of the CCTV price list");
        JSONObject answer = answered(2).getJSONObject(1);
        File f = new File(answer.getString("file"));
        // The answer records the file's path and format, and the file starts with the PDF header.
        assertEquals("pdf", answer.getString("fmt"));
        assertEquals("%PDF", new String(Files.readAllBytes(f.toPath()), 0, 4));
        assertTrue(text(a.ai.msgs).contains(f.getName() + " · "));
        a.ai.ask("Make a poster for the Diwali sale");
        answer = answered(2).getJSONObject(1);
        assertEquals("jpg", answer.getString("fmt"));
        // A poster request gives a jpg, and its text is read back by Doc.doc as a poster.
        assertTrue(Maker.isPoster(Doc.doc("poster", answer.getString("c"))));
        assertTrue(new File(answer.getString("file")).length() > 0);
    }

    @Test
    public void chatListOpensPinsDeletesAndStartsNew() throws Exception {
        a.ai.ask("First topic");
        String first = a.ai.chat.getString("id");
        answered(2);
        a.ai.ask("Second topic");
        String second = a.ai.chat.getString("id");
        answered(2);
        a.ai.openDrawer();
        assertEquals(2, a.ai.drawerList.getChildCount());
        tap(a.ai.drawerList, "First topic");
        assertEquals(first, a.ai.chat.getString("id"));
        // closeDrawer returns false after a row tap, but true later, after a delete with the
        // drawer still open.
        assertFalse(a.ai.closeDrawer());
        a.ai.openDrawer();
        // In a drawer row, child 1 pins the chat and child 2 deletes it.
        row("Second topic").getChildAt(1).performClick(); // pin
        assertTrue(chat(second).getBoolean("pin"));
        row("First topic").getChildAt(2).performClick(); // delete the open chat
        assertEquals(1, D.list("chats").length());
        // Deleting the open chat leaves an empty chat open, and one chat remains in the list.
        assertEquals(0, a.ai.chat.getJSONArray("msgs").length());
        assertTrue(a.ai.closeDrawer());
        a.ai.open(second);
        a.ai.newChat();
        // newChat opens an empty chat with a new id, even from a chat that has messages.
        assertNotEquals(second, a.ai.chat.getString("id"));
        assertEquals(0, a.ai.chat.getJSONArray("msgs").length());
    }

    @Test
    public void lockedTabAsksForTheDeviceCredentialFirst() throws Exception {
        a.showTab(MainActivity.TAB_HOME);
        // With the AI lock on and a secure device, opening the tab needs the device credential
        // first.
        D.P.edit().putBoolean("lockAi", true).apply();
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        a.showTab(MainActivity.TAB_AI); // a Home starter chip: showTab, then ask
        a.ai.ask("Which charger for an iPhone 15?");
        // The question is held in pendingAsk, and the tab and chat stay unchanged until the
        // credential is confirmed.
        assertNotEquals(MainActivity.TAB_AI, a.tab);
        assertEquals("Which charger for an iPhone 15?", a.pendingAsk);
        assertEquals(0, a.ai.chat.getJSONArray("msgs").length());
        ShadowActivity.IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", prompt.intent.getAction());
        // RESULT_OK shows the tab and sends the held question, so its first message has role "u".
        shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.TAB_AI, a.tab);
        assertEquals("u", answered(2).getJSONObject(0).getString("r"));
    }

    @Test
    public void autoDeleteDropsOldUnpinnedChats() throws Exception {
        // This is 40 days before now, older than the 30-day option picked below.
        long old = System.currentTimeMillis() - 40 * 86400000L;
        JSONArray chats = new JSONArray();
        for (String id : new String[]{"old", "oldPinned", "recent"}) {
            chats.put(new JSONObject().put("id", id).put("title", id).put("cr", old).put("pin", id.equals("oldPinned"))
                    .put("ts", id.equals("recent") ? System.currentTimeMillis() : old).put("msgs", new JSONArray()));
        }
        D.saveList("chats", chats);
        Screens.settings(a);
        tap(a.getWindow().getDecorView(), "30 days");
        JSONArray left = D.list("chats");
        // The old unpinned chat is removed. The pinned one stays despite its age, and the recent
        // one stays, both in their saved order.
        assertEquals(2, left.length());
        assertEquals("oldPinned", left.getJSONObject(0).getString("id"));
        assertEquals("recent", left.getJSONObject(1).getString("id"));
    }

    @Test
    public void aBrokenChatFileLosesNoOtherChat() throws Exception {
        JSONArray chats = new JSONArray();
        for (String id : new String[]{"c1", "c2", "c3"}) {
            chats.put(new JSONObject().put("id", id).put("title", id).put("ts", 1000)
                    .put("msgs", new JSONArray().put(new JSONObject().put("r", "u").put("c", "about " + id))));
        }
        D.saveList("chats", chats);
        // c2's file is replaced with encoded text that is not a list of messages.
        D.writeFile(new File(D.chatDir(), "c2.dat"), Sec.enc("not a list"));
        D.chatCache = null;
        D.saveList("chats", D.list("chats")); // the next save writes back what was read
        D.chatCache = null;
        JSONArray left = D.list("chats");
        // All three chats survive the read and rewrite, and c3's message is unchanged.
        assertEquals(3, left.length());
        assertEquals("about c3", left.getJSONObject(2).getJSONArray("msgs").getJSONObject(0).getString("c"));
    }

    @Test
    public void syncTurnedOffDuringAPassStaysOff() throws Exception {
        ChatSync.mem = null;
        ChatSync.save(ChatSync.derive(ChatSync.norm(ChatSync.newCode()), "river market 2026"));
        // The config captured here stands for a sync pass that started before sync was turned off.
        ChatSync.Cfg running = ChatSync.cfg(); // the config a pass already under way holds
        ChatSync.disable(false);
        ChatSync.sync(running, false);
        // A pass run with the earlier config must not turn sync back on.
        assertFalse(ChatSync.on());
    }

    /** Waits (bounded) until the open chat holds n messages and no answer is pending. */
    JSONArray answered(int n) throws Exception {
        // 200 rounds of 50 ms idle plus 50 ms sleep bound the wait to about 10 s.
        for (int i = 0; i < 200; i++) {
            idle();
            JSONArray ms = a.ai.chat.getJSONArray("msgs");
            // waiting must also be null, so a chat that has its messages but is still answering is
            // not taken as done.
            if (ms.length() >= n && a.ai.waiting == null) return ms;
        }
        throw new AssertionError("no answer: " + a.ai.chat);
    }

    void loaded() throws InterruptedException {
        // loading counts attachments still being read; the loop stops when it reaches zero or
        // after 200 rounds.
        for (int i = 0; i < 200 && a.ai.loading > 0; i++) idle();
    }

    static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The real sleep gives the app's background threads time, which moving the looper clock
        // alone does not.
        Thread.sleep(50);
    }

    JSONObject chat(String id) {
        JSONArray all = D.list("chats");
        for (int i = 0; i < all.length(); i++) if (id.equals(all.optJSONObject(i).optString("id"))) return all.optJSONObject(i);
        return null;
    }

    /** The drawer row holding a chat's title. */
    ViewGroup row(String title) {
        for (int i = 0; i < a.ai.drawerList.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) a.ai.drawerList.getChildAt(i);
            if (text(r).contains(title)) return r;
        }
        throw new AssertionError(title);
    }

    static void tap(View root, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case; the
        // first match is used.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static String text(View v) {
        // Each TextView adds its text and a newline, so checks can match text across neighbouring
        // views.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static File write(File f, byte[] b) throws Exception {
        Files.write(f.toPath(), b);
        return f;
    }
}
