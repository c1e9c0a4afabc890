package in.valberen.app;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class Screens {
public static View contact(MainActivity a) {
LinearLayout b = body();
b.addView(tabTitle(D.t("contact"), "Visit, call or WhatsApp — we reply quickly"));
contactParts(a, b);
b.addView(footer(a));
return tabPage(a, b);
}

/** Contact/visit sections (map, details, contact info, enquiry, share) without the tab title or footer. */
public static void contactParts(MainActivity a, LinearLayout b) {
// Map (map image + animated pin + CTA)
add(b, stage3d(a, "contact", 200, "Find Us"), 4);
android.widget.FrameLayout map = new android.widget.FrameLayout(a);
U.clip(map, 20);
map.addView(U.img("map", 0), new android.widget.FrameLayout.LayoutParams(-1, -1));
map.addView(Fx.pulse(a, U.BRAND, 10), new android.widget.FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
TextView open = U.tv(D.t("openMaps"), 13, 0xFFFFFFFF, 800);
open.setBackground(U.round(U.BLUE, 99));
open.setPadding(U.dp(14), U.dp(8), U.dp(14), U.dp(8));
android.widget.FrameLayout.LayoutParams op = new android.widget.FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
op.setMargins(0, 0, U.dp(12), U.dp(12));
map.addView(open, op);
U.tap(map, new View.OnClickListener() { @Override public void onClick(View v) { a.maps(); } });
b.addView(map, new LinearLayout.LayoutParams(-1, U.dp(190)));

// Address card
ViewGroup addr = U.card();
addr.addView(iconRow("i-pin", D.t("address"), D.s("addr"), U.BRAND));
LinearLayout ar = U.row(); ar.setPadding(0, U.dp(12), 0, 0);
View dir = U.primary(D.t("directions"), "i-nav", new View.OnClickListener() { @Override public void onClick(View v) { a.maps(); } });
ar.addView(dir, U.wt(1)); ar.addView(new View(a), U.lp(U.dp(10), 1));
View cp = U.ghost("Copy", "i-copy", new View.OnClickListener() { @Override public void onClick(View v) { a.copy(D.s("name") + ", " + D.s("addr")); } });
ar.addView(cp, U.wt(1));
addr.addView(ar);
add(b, addr, 12);

// Hours card with today highlighted
ViewGroup hc = U.card();
JSONObject now = Hours.now();
// A non-null Hours.now() switches the header to Hours.line(now) in red; otherwise the default
// hours text shows in the OK colour.
hc.addView(iconRow("i-clock", D.t("hours"), now != null ? Hours.line(now) : D.t("hoursV"), now != null ? U.RED : U.OK));
String[] days = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
// The days array starts at Sunday = 0, so nowIST()[2] must count 1 for Sunday up to 7 for Saturday
// for the today highlight to land on the right row.
int ti = nowIST()[2] - 1;
for (int i = 1; i <= 7; i++) {
  // i runs 1..7, so d goes 1..6 (Monday to Saturday) and then 7 % 7 = 0 (Sunday), listing Sunday
  // last.
  int d = i % 7; // Mon..Sun
  LinearLayout r = U.row(); r.setPadding(U.dp(12), U.dp(7), U.dp(12), U.dp(7));
  if (d == ti) r.setBackground(U.round(U.alpha(U.OK, 0.12f), 10));
  TextView nm = U.tv(days[d] + (d == ti ? "  (today)" : ""), 13.5f, d == ti ? U.OK : U.TEXT, d == ti ? 800 : 500);
  r.addView(nm, U.wt(1));
  r.addView(U.tv("8:00 AM – 10:00 PM", 13.5f, d == ti ? U.OK : U.MUTED, 600));
  // Only the first row gets a 12dp gap, separating the list from the header row above it.
  hc.addView(r, U.m(U.lpw(), 0, i == 1 ? 12 : 2, 0, 0));
}
add(b, hc, 12);

// Phones + WhatsApp
ViewGroup ph = U.card();
ph.addView(iconRow("i-phone", D.t("phones"), null, U.OK));
// Exactly two numbers are listed, and the loop bound of 2 must match this array.
String[][] nums = {{D.s("p1"), D.s("p1t")}, {D.s("p2"), D.s("p2t")}};
for (int i = 0; i < 2; i++) {
  // The number is copied into a final local because the listener cannot capture the changing loop
  // index i.
  final String raw = nums[i][0];
  LinearLayout r = U.row(); r.setPadding(0, U.dp(12), 0, 0);
  r.addView(U.tv(nums[i][1], 16, U.TEXT, 800), U.wt(1));
  TextView cb = U.tv(D.t("call"), 13, 0xFFFFFFFF, 800);
  cb.setBackground(U.round(U.OK, 99));
  cb.setPadding(U.dp(16), U.dp(8), U.dp(16), U.dp(8));
  U.tap(cb, new View.OnClickListener() { @Override public void onClick(View v) { a.call(raw); } });
  r.addView(cb);
  ph.addView(r);
}
ph.addView(U.waBtn(D.t("whatsapp") + "  " + D.s("p1t"), new View.OnClickListener() { @Override public void onClick(View v) { a.wa("Hi Example Store"); } }), U.m(U.lpw(), 0, 14, 0, 0));
add(b, ph, 12);

// Instagram
ViewGroup ig = U.card();
ig.addView(iconRow("i-insta", "Instagram", D.s("instaT").isEmpty() ? "@example_store" : D.s("instaT"), U.c("#E1306C")));
View igb = U.primary("Follow us on Instagram", "i-send", new View.OnClickListener() { @Override public void onClick(View v) { a.open(D.s("insta").isEmpty() ? "https://www.instagram.com/example_store" : D.s("insta")); } });
ig.addView(igb, U.m(U.lpw(), 0, 12, 0, 0));
add(b, ig, 12);

// Email
ViewGroup em = U.card();
em.addView(iconRow("i-send", "Email", D.s("email").isEmpty() ? "hello@store.example" : D.s("email"), U.BLUE));
em.addView(U.primary("Send us an email", "i-send", new View.OnClickListener() { @Override public void onClick(View v) {
  // startActivity throws when no app handles mailto:, so the catch shows a toast instead of
  // crashing.
  try { android.content.Intent s = new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + (D.s("email").isEmpty() ? "hello@store.example" : D.s("email")))); s.putExtra(android.content.Intent.EXTRA_SUBJECT, "Enquiry - Example Store"); a.startActivity(s); }
  catch (Exception e) { a.toast("No email app found"); } } }), U.m(U.lpw(), 0, 12, 0, 0));
add(b, em, 12);

// Privacy assurance
ViewGroup prv = U.card();
prv.setBackground(U.round(U.alpha(U.OK, 0.10f), 18));
prv.addView(iconRow("i-shield", "Your data stays on your phone", "No accounts, ads or trackers. Chats, saved items and CCTV logins are kept encrypted on this phone. Only what you choose to send (WhatsApp, calls, Example Store AI messages) leaves the phone.", U.OK));
add(b, prv, 12);

// Payments & service area
ViewGroup pa = U.card();
pa.addView(iconRow("i-bag", D.t("pay"), D.t("payV"), U.BLUE));
pa.addView(iconRow("i-nav", D.t("area"), D.t("areaV"), U.BRAND), U.m(U.lpw(), 0, 14, 0, 0));
add(b, pa, 12);

// What to send
b.addView(U.section("What to send us", null, null));
ViewGroup wh = U.card();
JSONArray who = D.arr("who");
// Each entry is read as a [title, text] array. Icons follow the index (bag, cam, tool, then shield
// for 3 and up), and colours alternate brand and blue.
for (int i = 0; i < who.length(); i++) {
  JSONArray x = who.optJSONArray(i);
  wh.addView(iconRow(i == 0 ? "i-bag" : i == 1 ? "i-cam" : i == 2 ? "i-tool" : "i-shield", x.optString(0), x.optString(1), i % 2 == 0 ? U.BRAND : U.BLUE), U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
}
b.addView(wh);

// Feedback to WhatsApp
b.addView(U.section(D.t("feedback"), null, null));
ViewGroup fb = U.card();
final EditText fn = input(a, D.t("name"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
final EditText fp = input(a, D.t("phone"), InputType.TYPE_CLASS_PHONE);
final EditText fm = input(a, D.t("message"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); fm.setMinLines(3); fm.setGravity(Gravity.TOP);
fb.addView(fn); fb.addView(fp, U.m(U.lpw(), 0, 10, 0, 0)); fb.addView(fm, U.m(U.lpw(), 0, 10, 0, 0));
fb.addView(U.waBtn(D.t("send"), new View.OnClickListener() { @Override public void onClick(View v) {
  // Only the message is required; an empty name or phone is still sent as a blank field.
  String m = fm.getText().toString().trim(); if (m.isEmpty()) { a.toast("Please write a message"); return; }
  a.wa("Feedback for Example Store\nName: " + fn.getText().toString().trim() + "\nPhone: " + fp.getText().toString().trim() + "\n\n" + m);
} }), U.m(U.lpw(), 0, 12, 0, 0));
b.addView(fb);

// Share the app — scannable QR poster
b.addView(U.section("Share the app", null, null));
b.addView(shareAppCard(a));

// Extras
b.addView(U.section("More", null, null));
LinearLayout mc = U.card(); mc.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
mc.addView(listItem("i-cam", "My CCTV: live view & recordings", new View.OnClickListener() { @Override public void onClick(View v) { Cctv.home(a); } }));
mc.addView(listItem("i-insta", "Instagram @example_store", new View.OnClickListener() { @Override public void onClick(View v) { a.open(D.s("insta").isEmpty() ? "https://www.instagram.com/example_store" : D.s("insta")); } }));
mc.addView(listItem("i-send", "Share shop details", new View.OnClickListener() { @Override public void onClick(View v) { a.share("Example Store — mobile accessories, IT hardware, repairs and CCTV in Example Town. " + D.s("addr") + " · " + D.s("p1t")); } }));
// The legal object must hold "privacy" and "terms" objects, or optJSONObject returns null here.
mc.addView(listItem("i-shield", D.obj("legal").optJSONObject("privacy").optString("t"), new View.OnClickListener() { @Override public void onClick(View v) { legal(a, "privacy"); } }));
mc.addView(listItem("i-list", D.obj("legal").optJSONObject("terms").optString("t"), new View.OnClickListener() { @Override public void onClick(View v) { legal(a, "terms"); } }));
mc.addView(listItem("i-down", "Update & settings", new View.OnClickListener() { @Override public void onClick(View v) { settings(a); } }));
b.addView(mc);

}

/**
 * Returns null on any failure, such as a missing file or a stream BitmapFactory cannot decode.
 * try-with-resources closes the stream either way.
 */
public static Bitmap asset(MainActivity a, String path) {
try (java.io.InputStream in = a.getAssets().open(path)) { return BitmapFactory.decodeStream(in); }
catch (Exception e) { return null; }
}

/* "Share the app" card: QR code image, platform pills and share / save / copy-link buttons. */
public static View shareAppCard(final MainActivity a) {
LinearLayout card = U.card(); card.setGravity(Gravity.CENTER_HORIZONTAL);
FrameLayout frame = new FrameLayout(a);
frame.setBackground(U.grad(0xFFF26B1D, 0xFFA855F7, 22));
frame.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
ImageView qr = new ImageView(a);
qr.setBackground(U.round(0xFFFFFFFF, 18));
qr.setPadding(U.dp(8), U.dp(8), U.dp(8), U.dp(8));
Bitmap code = asset(a, "img/app-qr.png");
// Without the image the QR area stays a blank white rounded box.
if (code != null) qr.setImageBitmap(code);
qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
qr.setContentDescription("QR code to download the Example Store app");
frame.addView(qr, new FrameLayout.LayoutParams(-1, -1));
// The 196dp frame with 4dp padding leaves a 4dp gradient ring around the white QR tile.
card.addView(frame, U.lp(U.dp(196), U.dp(196)));

TextView h = U.tv("Scan to get the Example Store app", 17, U.TEXT, 800);
h.setGravity(Gravity.CENTER); card.addView(h, U.m(U.lpw(), 0, 14, 0, 0));
TextView hint = U.tv("Show this code to a friend, or print the poster for your shop. Android downloads the APK, iPhone opens the app page and a Windows PC gets the installer — automatically.", 13.5f, U.MUTED, 500);
hint.setGravity(Gravity.CENTER); card.addView(hint, U.m(U.lpw(), 0, 6, 0, 0));

LinearLayout pills = U.row(); pills.setGravity(Gravity.CENTER);
String[] npl = {"Android", "iPhone", "Windows"}; int[] cpl = {0xFF16A34A, 0xFF64748B, 0xFF2563EB};
for (int i = 0; i < 3; i++) pills.addView(U.pill(npl[i], cpl[i]), U.m(U.lp(-2, -2), 4, 0, 4, 0));
card.addView(pills, U.m(U.lpw(), 0, 10, 0, 0));

View share = U.primary("Share QR poster", "i-send", new View.OnClickListener() { @Override public void onClick(View v) { shareQr(a, true); } });
card.addView(share, U.m(U.lpw(), 0, 14, 0, 0));
LinearLayout row = U.row();
row.addView(U.ghost("Save to gallery", "i-down", new View.OnClickListener() { @Override public void onClick(View v) { shareQr(a, false); } }), U.m(U.wt(1), 0, 0, 5, 0));
row.addView(U.ghost("Copy link", "i-copy", new View.OnClickListener() { @Override public void onClick(View v) { a.copy("https://store.example/get.html"); } }), U.m(U.wt(1), 5, 0, 0, 0));
card.addView(row, U.m(U.lpw(), 0, 10, 0, 0));

return card;
}

/* Loads and saves the QR poster off the UI thread. share=true opens the share sheet;
 * false just saves it to Pictures. */
public static void shareQr(final MainActivity a, final boolean share) {
final String link = "Download the free Example Store app: https://store.example/get.html";
// Decoding the poster and writing it to storage run off the UI thread. Toasts and the share intent
// go back through runOnUiThread.
new Thread(new Runnable() { @Override public void run() {
Bitmap poster = asset(a, "img/app-qr-poster.jpg");
// The poster is saved in both modes, because sharing needs its content Uri.
final Uri uri = poster == null ? null : Fest.save(a, poster, "App-QR");
a.runOnUiThread(new Runnable() { @Override public void run() {
// Order matters: a successful save-only ends here. If the save fails, both modes end up sharing
// just the link text.
if (!share && uri != null) { a.toast("QR poster saved to Pictures / Example Store"); return; }
if (poster == null) { a.toast("Could not open the QR poster"); return; }
if (uri == null) { a.share(link); return; }
android.content.Intent s = new android.content.Intent(android.content.Intent.ACTION_SEND);
s.setType("image/jpeg");
s.putExtra(android.content.Intent.EXTRA_STREAM, uri);
s.putExtra(android.content.Intent.EXTRA_TEXT, link);
// The receiving app needs read permission on the content Uri to attach the image.
s.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
// If no chooser target can start, the link is shared as plain text instead.
try { a.startActivity(android.content.Intent.createChooser(s, "Share the app")); }
catch (Exception e) { a.share(link); }
} });
} }).start();
}

public static LinearLayout listItem(String icon, String text, View.OnClickListener c) {
// The transparent fill keeps the row invisible until the ripple shows on touch.
LinearLayout r = U.row(); r.setBackground(U.ripple(U.round(0x00000000, 14), 14));
r.setPadding(U.dp(12), U.dp(12), U.dp(12), U.dp(12));
r.addView(U.badge(icon, U.BRAND, 36));
TextView t = U.tv(text, 14.5f, U.TEXT, 700); t.setPadding(U.dp(12), 0, 0, 0);
r.addView(t, U.wt(1));
r.addView(U.ico("i-right", 18, U.FAINT));
U.tap(r, c); return r;
}

/* Encrypted chat sync: shows the sync status when it is on, otherwise asks for a
 * sync code and passphrase to turn it on. */
public static void syncDialog(final MainActivity a) {
android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(a);
LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
col.setPadding(U.dp(20), U.dp(8), U.dp(20), 0);
if (ChatSync.on()) {
  // lastSync of 0 means no sync has finished yet. Locale.US keeps month names in English whatever
  // the phone language is.
  String last = ChatSync.lastSync == 0 ? "not yet" : new java.text.SimpleDateFormat("d MMM, h:mm a", java.util.Locale.US).format(new java.util.Date(ChatSync.lastSync));
  // The error line is added only when lastError is non-empty.
  col.addView(U.tv("Your chats are encrypted on this phone with your passphrase before upload. Example Store cannot read them.\n\nSync code: " + ChatSync.code() + "\nLast sync: " + last + (ChatSync.lastError.isEmpty() ? "" : "\n" + ChatSync.lastError), 14, U.TEXT, 500));
  b.setTitle("Encrypted chat sync is on").setView(col)
    .setPositiveButton("Sync now", new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface d, int w) { ChatSync.syncAsync(); a.toast("Syncing…"); } })
    .setNeutralButton("Turn off", new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface d, int w) { ChatSync.disable(false); a.toast("Sync is off (chats stay on this phone)"); } })
    .setNegativeButton("Off + delete cloud copy", new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface d, int w) { ChatSync.disable(true); a.toast("Sync is off and the cloud copy is deleted"); } })
    .show();
  return;
}
col.addView(U.tv("Optional. Use the same sync code and passphrase on the website, this phone and the Windows app. Everything is encrypted on the device (AES-256). If you forget the passphrase nobody can open the cloud copy. Photos are not synced.", 13, U.MUTED, 500));
final EditText code = input(a, "Sync code  XXXX-XXXX-XXXX-XXXX-XXXX", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
final EditText pass = input(a, "Sync passphrase (10+ characters)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
col.addView(code, (LinearLayout.LayoutParams) U.m(U.lpw(), 0, 12, 0, 0));
col.addView(pass, U.m(U.lpw(), 0, 10, 0, 0));
TextView gen = U.tv("Make a new sync code (first device)", 13, U.BRAND, 700);
gen.setPadding(0, U.dp(12), 0, U.dp(4));
gen.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { code.setText(ChatSync.newCode()); } });
col.addView(gen);
// A null positive listener plus an override in onShow stops the dialog from closing on tap. It
// closes only when enable reports success.
final android.app.AlertDialog dlg = b.setTitle("Encrypted chat sync").setView(col)
  .setPositiveButton("Turn on", null).setNegativeButton("Cancel", null).create();
dlg.setOnShowListener(new android.content.DialogInterface.OnShowListener() { @Override public void onShow(android.content.DialogInterface d) {
  final android.widget.Button ok = dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
  ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
    // The button is disabled so a second tap cannot start another enable while one is running.
    ok.setEnabled(false); ok.setText("Connecting…");
    ChatSync.enable(code.getText().toString(), pass.getText().toString(), new ChatSync.Cb() {
      @Override public void done(String error) {
        // The passphrase is cleared from the field before the dialog closes.
        if (error == null) { pass.setText(""); dlg.dismiss(); a.toast("Encrypted sync is on"); }
        else { ok.setEnabled(true); ok.setText("Turn on"); a.toast(error); }
      } });
  } });
} });
dlg.show();
}

public static EditText input(MainActivity a, String hint, int inputType) {
EditText e = new EditText(a); e.setHint(hint); e.setInputType(inputType);
e.setTextColor(U.TEXT); e.setHintTextColor(U.FAINT);
e.setTypeface(U.F5); e.setTextSize(15 * U.TS);
e.setBackground(U.round(U.SURF2, 14, U.LINE));
e.setPadding(U.dp(14), U.dp(12), U.dp(14), U.dp(12));
// Password fields get a show/hide eye.
if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
    && (inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) eye(e);
return e;
}

/** Adds a show/hide eye toggle at the end of a password field. */
public static void eye(final EditText e) {
int s = U.dp(22);
final EyeIcon icon = new EyeIcon(s, U.FAINT);
e.setCompoundDrawablesRelative(null, null, icon, null);
e.setCompoundDrawablePadding(U.dp(8));
e.setOnTouchListener((v, ev) -> {
  // Every event other than ACTION_UP returns false, so the EditText still handles focus, cursor
  // and text selection itself.
  if (ev.getAction() != MotionEvent.ACTION_UP) return false;
  boolean rtl = e.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  // The tap zone measures from the end edge. Example: a 22dp icon + 8dp drawable padding + 14dp
  // end padding = 44dp.
  int zone = icon.getBounds().width() + e.getCompoundDrawablePadding() + (rtl ? e.getPaddingStart() : e.getPaddingEnd());
  // In RTL the end edge is on the left, so the zone is measured from x = 0.
  boolean hit = rtl ? ev.getX() <= zone : ev.getX() >= e.getWidth() - zone;
  if (!hit) return false;
  // Toggle between hidden and visible text, keeping the cursor where it was.
  boolean hidden = e.getTransformationMethod() instanceof PasswordTransformationMethod;
  // Changing the transformation method resets the selection, so the cursor position is saved
  // first. It is restored only when it is not -1.
  int sel = e.getSelectionEnd();
  e.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
  if (sel >= 0) e.setSelection(sel);
  icon.invalidateSelf();
  return true;
});
}
}
