package in.valberen.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//  The one-button finder: give it a DVR / NVR / IP camera address —
//    CamAuto.one("192.168.1.12", user, pass, progress)
//  — or nothing at all — CamAuto.run(null, user, pass, progress) scans the
//  Wi-Fi for recorders. It probes the ports, identifies the recorder, reads
//  the recorder's own settings, and probes the video address. Then one check
//  on the live video proves the login.
final class CamAuto {

    public CamAuto() {}

    public static final class Result {
        int code;                 //  0 ok · 1 wrong login · 2 unreachable · 3 no video
        String msg = "";          //  error / summary
        CamDev dev;               //  the working recorder
        List<Integer> open = new ArrayList<>();
        public boolean ok() { return code == 0; }
    }

    public interface Progress { void on(String msg); }

    //  web (recorder-page) ports
    static final int[] WEB = { 80, 8080, 81, 88, 8000, 8081, 8888, 85, 8899,
                               8001, 9000, 82, 83, 84, 8090, 7001, 443 };
    //  RTSP video ports
    static final int[] RTSP = { 554, 8554, 10554, 5554, 1554, 555, 7070,
                                8555, 9554, 5544, 6554, 2554, 556 };
    //  vendors that speak their own protocol, not HTTP
    static final int[] VENDOR = { 37777, 34567, 6036 };

    //  generic RTSP paths, tried in order
    static final String[] GENERIC = {
        "/ch{ch}/0",
        "/live/ch0{ch0}_0",
        "/h264/ch{ch}/main/av_stream",
        "/{ch}1",
        "/onvif1",
        "/stream1",
        "/live",
        "/11",
        "/media/video{ch}",
        "/av0_0",
        "/live/main",
    };

    //  ── one device ──

    public static Result one(String host, String user, String pass, Progress p) {
        Result r = new Result();
        CamDev dev = new CamDev();
        dev.host = host;
        dev.user = user == null ? "" : user.trim();
        // The password is kept exactly as given, so spaces at either end are part of it.
        dev.pass = pass == null ? "" : pass;
        dev.tcp = true;
        r.dev = dev;
        final boolean local = isLocal(host);
        if (p != null) p.on("Checking " + host + "…");

        //  1. port scan — one connect attempt each, in parallel
        final int to = local ? 900 : 2500;
        // Synchronized because the pool threads add to it concurrently.
        final List<Integer> open = Collections.synchronizedList(new ArrayList<>());
        List<Integer> all = new ArrayList<>();
        for (int x : WEB) all.add(x);
        for (int x : RTSP) if (!all.contains(x)) all.add(x);
        for (int x : VENDOR) all.add(x);
        ExecutorService pool =
            Executors.newFixedThreadPool(16);
        for (final int port : all)
            pool.execute(new Runnable() { public void run() {
                if (CamFind.open(host, port, to)) open.add(port);
            } });
        pool.shutdown();
        // 33 ports on 16 threads take at most three rounds of `to`, so the wait is `to` × 4 + 2000
        // ms: 5600 ms on a LAN and 12000 ms remote.
        try { pool.awaitTermination(to * 4L + 2000, TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignored) {}
        r.open.addAll(open);
        Collections.sort(r.open);
        if (open.isEmpty()) {
            r.code = 2;
            r.msg = local
                ? "Nothing answered at " + host + ". Check the address, and that this phone is on the same Wi-Fi as the recorder."
                : "Nothing answered at " + host + ". Check the address and that the router forwards the recorder ports.";
            return r;
        }

        //  2. identify — read the recorder's own settings page
        if (p != null) p.on("Reading the recorder details…");
        CamFind.Info inf = null;
        boolean wrong = false;
        for (int hp : WEB) {
            // Port 443 is never used to identify, and 8000 is used only when 80 is closed.
            if (!open.contains(hp) || hp == 443 || (hp == 8000 && open.contains(80))) continue;
            CamFind.Info t = CamFind.identify(host, hp, dev.user, dev.pass);
            if (!t.reach) continue;
            if (t.wrongPass) wrong = true;
            // A brand-only match is kept but may be replaced by a later port; a confirmed login
            // stops the search.
            if (t.login || !t.brand.equals("auto")) {
                inf = t;
                dev.http = hp;
                if (t.login) break;
            }
        }
        if (inf == null) {
            //  no web page — take the first port and a guess from its vendor port
            for (int hp : WEB) if (open.contains(hp) && hp != 8000 && hp != 443) { dev.http = hp; break; }
            // When several vendor ports are open, 37777 wins over 34567, and 34567 wins over 6036.
            if (open.contains(37777)) dev.brand = "dahua";
            else if (open.contains(34567)) dev.brand = "xm";
            else if (open.contains(6036)) dev.brand = "tvt";
        } else {
            dev.brand = inf.brand;
            dev.model = inf.model;
            dev.serial = inf.serial;
            if (inf.channels > 0) dev.channels = inf.channels;
        }

        //  3. the video port — recorder's own answer, then the open list
        if (p != null) p.on("Finding the video port…");
        List<Integer> tryPorts = new ArrayList<>();
        int devRtsp = 0;
        if (inf != null && inf.login) devRtsp = rtspFromDevice(dev);
        if (devRtsp > 0 && open.contains(devRtsp)) tryPorts.add(devRtsp);
        else if (devRtsp > 0 && CamFind.open(host, devRtsp, to)) tryPorts.add(devRtsp);
        for (int rp : RTSP) if (open.contains(rp) && !tryPorts.contains(rp)) tryPorts.add(rp);
        //  some recorders serve RTSP on their web port
        for (int hp : WEB) if (open.contains(hp) && !tryPorts.contains(hp) && hp != dev.http) tryPorts.add(hp);

        //  keep only what really speaks RTSP
        List<Integer> verified = new ArrayList<>();
        for (int port : tryPorts)
            if (port == devRtsp || CamRtsp.isRtsp(host, port, local ? 2500 : 5000))
                verified.add(port);

        if (!verified.isEmpty()) {
            //  4. open real video — vendor paths first, then generic paths, then ONVIF
            if (p != null) p.on("Opening the video…");
            boolean needAuth = false;
            List<String> tryBrand = new ArrayList<>();
            // The reported brand is tried first, then the fixed list without repeats.
            if (!dev.brand.equals("auto")) tryBrand.add(dev.brand);
            for (String b : new String[] { "hik", "dahua", "uniview", "xm", "tvt" })
                if (!tryBrand.contains(b)) tryBrand.add(b);

            for (int port : verified) {
                dev.rtsp = port;
                //  a) each vendor's own path
                for (String b : tryBrand) {
                    // dev.brand is overwritten while probing and is set again after the loops.
                    dev.brand = b;
                    int code = CamRtsp.probe(dev.live(1, false), local ? 5000 : 8000);
                    if (code == 200) { finish(dev, r, inf, p, wrong); return r; }
                    // Only a 401 on the path of the brand the recorder itself reported ends the
                    // search as a wrong login; a 401 on another brand's path only sets needAuth.
                    if (code == 401) { needAuth = true;
                        //  the path of the brand the recorder itself reported
                        //  refused the login
                        if (inf != null && inf.brand.equals(b)) {
                            r.code = 1; r.msg = "The username or password is wrong.";
                            dev.brand = b; return r;
                        }
                    }
                }
                //  b) generic paths
                for (String path : GENERIC) {
                    dev.brand = "custom";
                    dev.custom = "rtsp://" + dev.hostPort(port, 554) + path;
                    int code = CamRtsp.probe(dev.live(1, false), local ? 4000 : 7000);
                    if (code == 200) { finish(dev, r, inf, p, wrong); return r; }
                    if (code == 401) needAuth = true;
                }
            }
            //  c) ONVIF over the web port
            dev.brand = inf != null ? inf.brand : "auto";
            // Clears the generic URL from step b before ONVIF is tried.
            dev.custom = "";
            if (tryOnvif(dev, r, open, p)) return r;

            // r.code is already 1 when ONVIF refused the login.
            r.code = needAuth || wrong || r.code == 1 ? 1 : 3;
            r.msg = r.code == 1
                ? "The username or password is wrong."
                : "The recorder answered, but no video address worked. Open Advanced and choose the brand, or ask us on WhatsApp.";
            return r;
        }

        //  recorder reached, but no video port answered its protocol
        if (tryOnvif(dev, r, open, p)) return r;
        r.code = wrong || r.code == 1 ? 1 : 3;
        r.msg = r.code == 1 ? "The username or password is wrong."
            : "Found the recorder at " + host + " (" + (dev.brand.equals("auto") ? "unknown brand" : CamDev.brandName(dev.brand))
              + "), but its video (RTSP) port is closed. Turn on RTSP in the recorder's network settings.";
        return r;
    }

    //  Final proof + channel count.
    public static void finish(CamDev dev, Result r, CamFind.Info inf, Progress p, boolean wrong) {
        if (p != null) p.on("Checking the username and password…");
        String authErr = verify(dev, inf != null && inf.login, wrong);
        if (authErr != null) { r.code = 1; r.msg = authErr; return; }
        // Channels are counted only when the settings page gave no count.
        if (inf == null || inf.channels <= 0) {
            if (p != null) p.on("Counting the cameras…");
            int ch = 1, gaps = 0;
            // Channel 1 already works. Counting stops at 32 or after two misses in a row: if 2 and
            // 3 answer and 4 and 5 do not, ch = 3.
            for (int n = 2; n <= 32 && gaps < 2; n++) {
                // A path without a channel placeholder cannot select a channel, so no probe is made
                // and the count stays 1.
                if (dev.brand.equals("custom") && !dev.custom.contains("{ch")) break;  //  single-path URL
                if (CamRtsp.probe(dev.live(n, false), 4000) == 200) { ch = n; gaps = 0; }
                else gaps++;
            }
            dev.channels = ch;
        }
        if (dev.name.isEmpty())
            dev.name = dev.model.isEmpty()
                ? (dev.brand.equals("custom") || dev.brand.equals("onvif")
                    ? "My CCTV" : CamDev.brandName(dev.brand).split(" /")[0] + " recorder")
                : dev.model;
        r.code = 0;
        r.msg = "Video works";
    }

    //  ── multi-device entry ──

    //  Blank address → scan the Wi-Fi, then try each recorder found.
    public static Result run(String host, String user, String pass, Progress p) {
        if (host != null && !host.trim().isEmpty()) return one(host.trim(), user, pass, p);
        if (p != null) p.on("Searching this Wi-Fi for recorders…");
        List<CamFind.Found> found = CamFind.discover(null);
        //  recorder brands first, then unbranded finds with an RTSP port that
        //  were not found through the web page, last the rest
        List<CamFind.Found> order = new ArrayList<>();
        // Recorders with a known brand are tried first, then unbranded finds with an RTSP port
        // that were not found through a web page, then everything else, each only once.
        for (CamFind.Found f : found) if (!f.brand.equals("auto")) order.add(f);
        for (CamFind.Found f : found) if (f.brand.equals("auto") && f.rtsp > 0
            && !"web".equals(f.how)) order.add(f);
        for (CamFind.Found f : found) if (!order.contains(f)) order.add(f);
        Result firstErr = null;
        for (CamFind.Found f : order) {
            if (p != null) p.on("Trying " + f.host + "…");
            Result r = one(f.host, user, pass, p);
            if (r.ok()) {
                if (r.dev.model.isEmpty()) r.dev.model = f.model;
                if (r.dev.serial.isEmpty()) r.dev.serial = f.serial;
                return r;
            }
            // The error to report is the first one, replaced by any wrong-login result, or by a
            // no-video result when the kept one is unreachable.
            if (firstErr == null || r.code == 1
                || (r.code == 3 && firstErr.code == 2)) firstErr = r;
        }
        if (firstErr != null) {
            // Devices were found, so the wording no longer says nothing answered.
            if (firstErr.code == 2)
                firstErr.msg = "Found devices on this Wi-Fi, but none gave video. Type the DVR / NVR address.";
            return firstErr;
        }
        Result none = new Result();
        none.code = 2;
        none.msg = "No recorder found on this Wi-Fi. Make sure the phone is on the same Wi-Fi as the DVR / NVR, or type its address.";
        return none;
    }

    //  ── helpers ──

    public static boolean tryOnvif(CamDev dev, Result r, List<Integer> open, Progress p) {
        if (p != null) p.on("Asking the recorder over ONVIF…");
        for (int port : new int[] { dev.http, 80, 8000, 8080, 8899, 2020, 888 }) {
            // Ports 2020 and 888 are tried even though they were not scanned. Other ports must
            // have answered the scan.
            if (port <= 0 || (!open.contains(port) && port != 2020 && port != 888)) continue;
            // An unscanned port must first accept a connection within 800 ms.
            if (port != dev.http && !open.contains(port) && !CamFind.open(dev.host, port, 800)) continue;
            CamFind.Onvif o = CamFind.onvif(dev.host, port, dev.user, dev.pass);
            // A refused ONVIF login stops the ONVIF search with a wrong-login result.
            if (o.err.equals("login")) {
                r.code = 1; r.msg = "The username or password is wrong.";
                return false;
            }
            if (o.streams.isEmpty()) continue;
            dev.brand = "onvif";
            dev.onvif = o.streams;
            dev.channels = o.streams.size();
            if (dev.model.isEmpty()) dev.model = (o.maker + " " + o.model).trim();
            if (dev.serial.isEmpty()) dev.serial = o.serial;
            //  the port in the stream URL is the RTSP port
            Matcher pm = Pattern.compile("rtsp://[^/]*?:(\\d+)/").matcher(o.streams.get(0)[0]);
            if (pm.find()) dev.rtsp = CamQr.num(pm.group(1), 554);
            int code = CamRtsp.probe(dev.live(1, false), 6000);
            if (code == 200) {
                String authErr = verify(dev, true, false);
                // Returns true with code 1 so the caller stops and reports the wrong login.
                if (authErr != null) { r.code = 1; r.msg = authErr; return true; }
                r.code = 0; r.msg = "Video works";
                return true;
            }
        }
        return false;
    }

    //  Prove the login with one RTSP probe, with a password no recorder
    //  uses. 200 = "watch for free" = the credentials never reached it.
    public static String verify(CamDev dev, boolean loginProven, boolean wrongPass) {
        // The web page refused the login and nothing else proved it, so there is no point probing
        // RTSP.
        if (wrongPass && !loginProven)
            return "The username or password is wrong.";
        CamDev probe = dev.copy();
        // An empty user name is replaced only on the probe copy, so the device keeps what the user
        // typed.
        if (probe.user.isEmpty()) probe.user = "admin";
        // The suffix only has to make this password differ from dev.pass; its value carries no
        // other meaning.
        probe.pass = (dev.pass == null ? "" : dev.pass) + "#x9Q";
        // A 200 here means the recorder served video to a password that differs from the real one,
        // so it never checks credentials; that only counts as a failure when the HTTP login did
        // not already prove them.
        if (CamRtsp.probe(probe.live(1, false), 5000) == 200 && !loginProven)
            return "This recorder shows video without checking the password, so the login could not be confirmed. Turn on RTSP authentication in the recorder (Network > RTSP) and try again.";
        return null;
    }

    //  What RTSP port does the recorder itself report?
    public static int rtspFromDevice(CamDev dev) {
        try {
            if (dev.brand.equals("hik")) {
                CamHttp.Res res = CamHttp.get(dev.host, dev.http,
                    "/ISAPI/Security/adminAccesses", dev.user, dev.pass, 4000);
                Matcher mm = Pattern
                    .compile("<protocol>\\s*RTSP\\s*</protocol>\\s*<portNo>\\s*(\\d+)", Pattern.CASE_INSENSITIVE)
                    .matcher(res.text());
                // The first pattern needs the two tags next to each other; the second allows
                // anything between them, across lines.
                if (res.code == 200 && mm.find())
                    return CamQr.num(mm.group(1), 0);
                mm = Pattern.compile("RTSP</protocol>.*?<portNo>(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(res.text());
                if (res.code == 200 && mm.find())
                    return CamQr.num(mm.group(1), 0);
            } else if (dev.brand.equals("dahua")) {
                CamHttp.Res res = CamHttp.get(dev.host, dev.http,
                    "/cgi-bin/configManager.cgi?action=getConfig&name=RTSP", dev.user, dev.pass, 4000);
                if (res.code == 200)
                    return CamQr.num(CamFind.val(res.text(), "table.RTSP.Port"), 0);
            }
        } catch (Exception ignored) {}
        return 0;
    }

    //  Does this look like a LAN address?
    public static boolean isLocal(String host) {
        String h = host.toLowerCase(Locale.US);
        // Matches 192.168.x, 10.x, 172.16 to 172.31, loopback, link-local and .local names.
        return h.startsWith("192.168.") || h.startsWith("10.") || h.matches("^172\\.(1[6-9]|2\\d|3[01])\\..*")
            || h.endsWith(".local") || h.startsWith("127.") || h.startsWith("169.254.");
    }
}
