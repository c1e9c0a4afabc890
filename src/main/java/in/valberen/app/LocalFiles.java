package in.valberen.app;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//Browses the phone storage for PDF, Word, Excel and photos and hands the
//chosen ones to the AI composer.
//file access is opt-in
//Nothing is read until the user chooses allow, and the choice is kept.
final class LocalFiles {

final MainActivity activity;
public LocalFiles(MainActivity activity){this.activity = activity;}

//on android 11 and up the system picker is used, so the storage permission
//is only asked for below that
static final int     REQ        = 52;
/**
 * API 30 is Android 11.
 */
static final boolean SAF        = Build.VERSION.SDK_INT >= 30;
static final Runnable NOOP      = ()->{};

//runs once file access is granted
Runnable then;
boolean   waiting;

//a folder offered as a quick pick
public static final class Place {
public Place(String icon,String name,File dir){this.icon=icon;this.name=name;this.dir=dir;}
final String icon;final String name;final File dir;}

//has the user allowed storage access
public static boolean granted(MainActivity m){
// The in-app choice comes first: a permission the OS still holds counts as not granted once the
// user has turned file access off.
if(!on())return false;
if(SAF)return true;
return m.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;}

//ask				not decided yet
//on				allowed
//off				turned off by the user
public static String mode(){return D.P.getString("fileAccess","ask");}
public static boolean on(){return mode().equals("on");}
public static void  set(boolean yes){D.P.edit().putString("fileAccess",yes?"on":"off").apply();}

//makes sure file access is allowed before anything tries to read a file
//If it is already allowed this runs at once
//If it was turned off before the user is offered to turn it back on.
//Otherwise the ask window is shown first
public void need(Runnable then){
if(on()){
       if(granted(activity)){then.run();return;}
     //the system dropped the permission
       this.then = then;ask();return;}
boolean off = mode().equals("off");

String why = !off
 ? "Shree AI uses the phone's file manager to attach your photos and documents and "+
   "to save the files it makes (PDF, Word, Excel, pictures). Only the files you choose "+
   "are used. You can turn this off any time in Settings."
 : "You turned off file access. Turn it on to attach files to Shree AI or save the "+
   "files it makes. You can turn it off again any time in Settings.";

activity.dialog("i-folder",U.BLUE,off?"File access is off":"Allow Shree Infotech to access files?",why,
 off?"Turn on file access":"Allow",
 ()->{
      set(true);
      if(activity.ai != null)activity.ai.onStorageChanged();
      activity.toast("File access is on");
      //if this is what the user came here to do, do it now
      need(then);
     },
 off?"Not now":"Don't allow",
 ()->{
      // Saving and notifying happen only on a real change, so refusing while already off just
      // shows the toast.
      if(!mode().equals("off")){set(false);
      if(activity.ai != null)activity.ai.onStorageChanged();}
      activity.toast("File access is off. Turn it on any time in Settings.");
     });}

public void open(int room){
this.room = room;
if(room<=0){activity.toast("You can attach up to 3 files");return;}

//refused before, or not asked yet: explain it and follow the answer
if(!on()){need(()->open(room));return;}

//android 11+: the system picker, no permission needed
if(SAF){activity.pick(new String[]{"*/*"});return;}

//android 10 and below: read the files ourselves
if(granted(activity)){show();return;}

//explain before asking for the permission
activity.dialog("i-folder",U.BLUE,"Allow storage access",
 "Shree AI needs permission to see the photos and documents on your phone, "+
 "so you can pick them here. Files are read on your phone and only what you "+
 "attach is sent.","Allow",
 ()->{then = null;ask();},
 "Not now");}

//runs right away if access is already allowed
public void request(Runnable then){
if(granted(activity)){if(then!=null)then.run();return;}

// need runs its callback without a null check, so a no-op stands in for a missing one.
if(!on()){need(then==null?NOOP:then);return;}

activity.dialog("i-folder",U.BLUE,"Allow storage access",
 "Let Shree AI open photos, bills, PDF, Word and Excel files from your "+
 "phone storage. Files are read on your phone and only the files you "+
 "attach are sent. You can turn this off any time in Android Settings.",
 "Allow",()->{this.then = then==null? NOOP : then;ask();},
 "Not now");}

//handles the outcome of a permission request
public void done(boolean ok){
// then is cleared before it runs, so a callback that asks again can store a new one without it
// being wiped.
Runnable then = this.then;this.then = null;
if(activity.ai != null)activity.ai.onStorageChanged();

if(!ok){activity.toast("Storage access was not allowed. You can still use \u201cPick with Android\u201d.");return;}

activity.toast("Storage access allowed");
// With no pending action, the folder browser opens; open's dialog clears then for exactly this.
if(then!=null)then.run();else show();}

public void ask(){
// The system picker needs no permission, so the request is skipped and treated as allowed.
if(SAF){done(true);return;}
activity.requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},REQ);}

//came back from the settings screen
public void onResume(){
// waiting is set only when the settings screen was opened, so this acts once per trip and ignores
// ordinary resumes.
if(!waiting)return;waiting=false;
final boolean ok = granted(activity);
// The permission is read now, but done runs 250 ms later.
activity.ui.postDelayed(()->done(ok),250);}

//the answer from the system dialog
public void onPermission(boolean ok){
// Below Android 11, a refusal with no rationale to show means the system will not ask again, so
// the app settings screen is opened instead and the result is read in onResume.
if(!ok && !SAF &&
   !activity.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)){
try{waiting=true;
 activity.startActivity(new android.content.Intent(
  android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
  android.net.Uri.parse("package:"+activity.getPackageName())));
 activity.toast("Tap Permissions > Files and media > Allow");return;
}catch(Exception e){waiting=false;}}
done(ok);}

//the folders worth offering: found by looking, only ones that exist
public List<Place> places(){
File ext = Environment.getExternalStorageDirectory();
ArrayList<Place> out = new ArrayList<>();

//the main folders first
add(out,"i-folder","Download",new File(ext,"Download"));
add(out,"i-file","Documents",new File(ext,"Documents"));
add(out,"i-cam","Camera",new File(ext,"DCIM/Camera"));
add(out,"i-img","Screenshots",new File(ext,"Pictures/Screenshots"));
add(out,"i-img","Screenshots",new File(ext,"DCIM/Screenshots"));
add(out,"i-img","Pictures",new File(ext,"Pictures"));

add(out,"i-wa","WhatsApp",new File(ext,"Android/media/com.whatsapp/WhatsApp/Media"));
add(out,"i-wa","WhatsApp",new File(ext,"WhatsApp/Media"));
add(out,"i-wa","WA Business",new File(ext,"Android/media/com.whatsapp.w4b/WhatsApp Business/Media"));

add(out,"i-mob","Phone storage",ext);

//removable storage, where the OS reveals it
try{
 File[] dirs = activity.getExternalFilesDirs(null);
 // Entry 0 is the primary storage, already listed, so the scan starts at 1; entries are null while
 // a volume is unavailable.
 for(int i=1;dirs!=null&&i<dirs.length;i++){
  File d = dirs[i];if(d==null)continue;
  // Cutting at "/Android/" gives the volume root, e.g. /storage/card/Android/data/<pkg>/files
  // becomes /storage/card.
  String p = d.getAbsolutePath();int j = p.indexOf("/Android/");
  //android/data/<pkg>/files  ->  the card root
  if(j>0)add(out,"i-drive","SD card",new File(p.substring(0,j)));}
}catch(Exception ignored){}
return out;}
public static void add(List<Place> l,String icon,String name,File dir){
if(dir==null||!dir.isDirectory())return;
// A place is skipped if its name or path is already listed, so the first existing folder of each
// name wins and the call order sets priority.
for(Place p:l)if(p.name.equals(name)||p.dir.getAbsolutePath().equals(dir.getAbsolutePath()))return;
l.add(new Place(icon,name,dir));}

//the file types that can be attached
static final String[] OK = {
 "png","jpg","jpeg","webp","gif","bmp","heic","heif","jfif",
 "pdf","docx","xlsx","pptx","doc","xls","ppt",
 "csv","txt","md","json","html","htm","xml","log","ini","yml","yaml",
 "js","ts","py","java","cs","php","css","sql","c","cpp","h","kt","sh"};

static final int MAX_ITEMS = 500;

File cur; LinearLayout list; TextView pathTv; View page;
ScrollView sv;
//up to `room` files
final ArrayList<File> sel = new ArrayList<>();
int room; TextView selTv; LinearLayout attachBtn, chips;

public void show(){
sel.clear();

String last = D.P.getString("lastDir","");
// A saved folder that no longer exists falls back to the first quick place, or the storage root if
// none exist.
File start = last.isEmpty() ? null : new File(last);
List<Place> places = places();

if(start==null||!start.isDirectory())start = places.isEmpty()
 ? Environment.getExternalStorageDirectory() : places.get(0).dir;

LinearLayout v = U.col();
v.setTag("fill");

//quick access, only the folders this phone actually has
chips = U.row();
chips.setPadding(U.dp(12),U.dp(2),U.dp(12),U.dp(8));
for(Place p:places){LinearLayout c = U.row();c.setBackground(U.ripple(U.round(U.SURF,99,U.LINE),99));
c.setPadding(U.dp(12),U.dp(8),U.dp(14),U.dp(8));
c.addView(U.ico(p.icon,16,U.BRAND));TextView t = U.tv(p.name,13,U.TEXT,700);
t.setPadding(U.dp(6),0,0,0);c.addView(t);
U.tap(c,new android.view.View.OnClickListener(){public void onClick(android.view.View x){go(p.dir);}});
LinearLayout.LayoutParams lp = U.lp(-2,-2);lp.rightMargin=U.dp(8);chips.addView(c,lp);}
v.addView(U.hs(chips),U.lpw());

//where you are, and a way up
LinearLayout crumb = U.row();crumb.setPadding(U.dp(16),U.dp(4),U.dp(16),U.dp(8));
FrameLayout b = new FrameLayout(activity);b.setBackground(U.ripple(U.round(U.SURF2,12,U.LINE),12));
View up = U.ico("i-right",16,U.TEXT);up.setRotation(-90);
b.addView(up,new FrameLayout.LayoutParams(U.dp(16),U.dp(16),Gravity.CENTER));
U.tap(b,new android.view.View.OnClickListener(){public void onClick(android.view.View x){up();}});
crumb.addView(b,U.lp(U.dp(38),U.dp(38)));
pathTv = U.one(U.tv("",12.5f,U.MUTED,600));
pathTv.setPadding(U.dp(10),0,0,0);
pathTv.setEllipsize(TextUtils.TruncateAt.START);
crumb.addView(pathTv,U.wt(1));
v.addView(crumb,U.lpw());

list = U.col();list.setPadding(U.dp(10),0,U.dp(10),U.dp(16));
sv = new ScrollView(activity);sv.setVerticalScrollBarEnabled(true);sv.addView(list,new FrameLayout.LayoutParams(-1,-2));
v.addView(sv,new LinearLayout.LayoutParams(-1,0,1));

//what is selected, and the bar that attaches it
LinearLayout foot = U.col();foot.setBackgroundColor(U.SURF);
foot.setPadding(U.dp(16),U.dp(10),U.dp(16),U.dp(14));
View hair = new View(activity);hair.setBackgroundColor(U.LINE);
selTv = U.one(U.tv("",12.5f,U.MUTED,600));
foot.addView(selTv,U.lpw());

LinearLayout acts = U.row();acts.setPadding(0,U.dp(10),0,0);
acts.addView(U.ghost("Pick with Android","i-clip",new android.view.View.OnClickListener(){
 // The page is closed before the picker opens, 300 ms later.
 public void onClick(android.view.View x){activity.pop();
 activity.ui.postDelayed(new Runnable(){public void run(){activity.pick(new String[]{"*/*"});}},300);}}),
 U.wt(1));
acts.addView(new View(activity),U.lp(U.dp(10),1));
attachBtn = U.primary("Attach","i-clip",new android.view.View.OnClickListener(){public void onClick(android.view.View x){attach();}});
acts.addView(attachBtn,U.wt(1));
foot.addView(acts,U.lpw());
v.addView(hair,new LinearLayout.LayoutParams(-1,Math.max(1,U.dp(0.8f))));
v.addView(foot,U.lpw());

page = activity.page("Files on this phone",v,null);
activity.push(page);
// fill reads cur, so cur must be set first; the selection was cleared at the start of show.
cur = start;fill();redrawSel();}

public void go(File dir){
if(dir==null||!dir.isDirectory()){activity.toast("This folder is not available");return;}
cur = dir;
D.P.edit().putString("lastDir",dir.getAbsolutePath()).apply();
fill();}

//moves up one folder. Returns false at the top
public boolean up(){
File root = Environment.getExternalStorageDirectory();
// Navigation stops at the storage root or where the parent cannot be read.
if(cur==null||cur.getParentFile()==null||cur.getAbsolutePath().equals(root.getAbsolutePath())
   ||!cur.getParentFile().canRead())return false;
go(cur.getParentFile());return true;}

public void fill(){
list.removeAllViews();
String root = Environment.getExternalStorageDirectory().getAbsolutePath();
// For example, with storage root R, R/Download is shown as Phone/Download.
pathTv.setText(cur.getAbsolutePath().replace(root,"Phone"));

File[] kids = cur.listFiles();
// listFiles returns null when the folder cannot be read.
if(kids==null){list.addView(note("Android does not allow opening this folder."));return;}

ArrayList<File> dirs=new ArrayList<>(),files=new ArrayList<>();
for(File f:kids){
 // Names starting with a dot are hidden.
 if(f.getName().startsWith("."))continue;
 // Each list stops at MAX_ITEMS in listing order, before sorting, so a capped folder may not show
 // its newest files.
 if(f.isDirectory()){if(dirs.size()<MAX_ITEMS)dirs.add(f);}
 else if(java.util.Arrays.asList(OK).contains(ext(f.getName()))&&files.size()<MAX_ITEMS)files.add(f);}

Collections.sort(dirs,new java.util.Comparator<File>(){public int compare(File a,File b){return a.getName().compareToIgnoreCase(b.getName());}});
//newest first
Collections.sort(files,new java.util.Comparator<File>(){public int compare(File a,File b){return Long.compare(b.lastModified(),a.lastModified());}});

for(final File d:dirs)
 list.addView(row("i-folder",U.BRAND,d.getName(),"Folder",null,new android.view.View.OnClickListener(){
  public void onClick(android.view.View x){go(d);}}));

java.text.DateFormat df = new java.text.SimpleDateFormat("d MMM yyyy, h:mm a",java.util.Locale.US);
for(final File f:files){
 boolean img = ext(f.getName()).matches("png|jpe?g|webp|gif|bmp|heic|heif|jfif");
 // The array lets the click listener reach the row returned by this same call.
 final View[] row = new View[1];
 final TextView box = new TextView(activity);
 row[0] = row(img?"i-img":"i-file",img?U.OK:U.BLUE,f.getName(),
  size(f.length())+"  \u00b7  "+df.format(new java.util.Date(f.lastModified())),
  box,new android.view.View.OnClickListener(){public void onClick(android.view.View x){toggle(f,row[0],box);}});
 // Selections persist across folders, so a file picked earlier shows ticked when its folder is
 // shown again.
 mark(row[0],box,sel.contains(f));
 list.addView(row[0]);}

if(dirs.isEmpty()&&files.isEmpty())list.addView(note("No photos or documents in this folder."));
sv.scrollTo(0,0);}

public void toggle(File f,View row,TextView box){
if(sel.contains(f))sel.remove(f);
else{
 // The count limit is checked before the size limit; 15 MB here is 15728640 bytes.
 if(sel.size()>=room){activity.toast("You can attach up to 3 files");return;}
 if(f.length()>Att.MAX_BYTES){activity.toast("File is larger than 15 MB");return;}
 sel.add(f);}
mark(row,box,sel.contains(f));redrawSel();}

public void redrawSel(){
if(selTv==null)return;
if(sel.isEmpty())selTv.setText("Tap files to select (up to "+room+")");
else{
 StringBuilder s=new StringBuilder();
 for(File f:sel){if(s.length()>0)s.append(", ");s.append(f.getName());}
 selTv.setText(sel.size()+" selected: "+s);}
// The button is only dimmed, never disabled; attach handles an empty selection itself.
attachBtn.setAlpha(sel.isEmpty()?0.55f:1f);}

public void attach(){
if(sel.isEmpty()){activity.toast("Tap a file to select it");return;}

//copy the picks so the page can close without losing them
final ArrayList<Uri> uris = new ArrayList<>();
// The URIs are taken before sel is cleared and the page closes.
for(File f:sel)uris.add(Uri.fromFile(f));
sel.clear();
activity.pop();
// The 300 ms delay gives pop time to finish before the tab changes.
activity.ui.postDelayed(new Runnable(){public void run(){
 if(activity.tab!=5)activity.showTab(5);
 activity.ai.onPicked(uris);}},300);}

public View row(String icon,int tint,String title,String sub,final TextView box,android.view.View.OnClickListener open){
LinearLayout r = U.row();
r.setBackground(U.ripple(U.round(0,14),14));r.setPadding(U.dp(10),U.dp(10),U.dp(12),U.dp(10));
r.addView(U.badge(icon,tint,38));
LinearLayout nm = U.col();nm.setPadding(U.dp(12),0,U.dp(8),0);
nm.addView(U.one(U.tv(title,14.5f,U.TEXT,700)));
nm.addView(U.one(U.tv(sub,12,U.FAINT,500)));
r.addView(nm,U.wt(1));
// Only file rows get a tick box; folder rows get an arrow.
if(box!=null){box.setGravity(Gravity.CENTER);box.setTextColor(Color.WHITE);box.setTextSize(U.TS*13f);box.setTypeface(U.F5);
 r.addView(box,U.lp(U.dp(24),U.dp(24)));}
else r.addView(U.ico("i-right",18,U.FAINT));
U.tap(r,open);
return r;}

//the round tick shows a file is selected
public static void mark(View row,TextView box,boolean on){
box.setBackground(on?U.round(U.BRAND,99):U.round(0,99,U.FAINT));
box.setText(on?"\u2713":"");
row.setBackground(U.ripple(U.round(on?U.alpha(U.BRAND,0.12f):0,14),14));}

public TextView note(String s){TextView t=U.tv(s,13.5f,U.MUTED,600);t.setPadding(U.dp(12),U.dp(16),U.dp(12),U.dp(16));return t;}

/**
 * Only the last dot counts: "a.tar.gz" gives "gz", and "notes" gives "".
 */
public static String ext(String name){int i=name.lastIndexOf('.');return i<0?"":name.substring(i+1).toLowerCase(java.util.Locale.US);}

public static String size(long b){
// 1572864 bytes shows as "1.5 MB"; KB uses integer division, so 1536 shows as "1 KB"; 1023 shows
// as "1023 B".
if(b>=1024*1024)return String.format(java.util.Locale.US,"%.1f MB",b/1048576.0);
if(b>=1024)return (b/1024)+" KB";
return b+" B";}
}
