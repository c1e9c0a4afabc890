package in.valberen.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds and identifies DVR/NVR recorders: port probes, web identification, ONVIF and LAN discovery. */
final class CamFind {
    static final class Found {
        String host = "", brand = "auto", model = "", serial = "", how = "";
        int http, rtsp;
        boolean activated = true;
        String label() {
            return (!model.isEmpty() ? model : brand.equals("auto") ? "Recorder"
                : CamDev.brandName(brand).split(" /")[0]) + " · " + host;
        }
    }

    static final class Info {
        boolean reach, login, wrongPass;
        String brand = "auto", model = "", serial = "";
        int channels;
    }

    static final class Onvif {
        String err = "", maker = "", model = "", serial = "";
        List<String[]> streams = new ArrayList<>();
    }

    //  each family's own identification page and the page that lists its cameras
    static final String[][] PAGES = {
        { "hik", "/ISAPI/System/deviceInfo", "/ISAPI/System/Video/inputs/channels" },
        { "dahua", "/cgi-bin/magicBox.cgi?action=getSystemInfo", "/cgi-bin/devVideoInput.cgi?action=getCollect" },
        { "uniview", "/LAPI/V1.0/System/DeviceInfo", "" } };
    //  the sweep of this Wi-Fi: web ports, RTSP ports, then the vendor ports of CamAuto.VENDOR
    static final int[] SWEEP = { 80, 8080, 554, 8554, 37777, 34567, 6036 };
    static final String[] VENDOR_BRAND = { "dahua", "xm", "tvt" };
    static final String TDS = "http://www.onvif.org/ver10/device/wsdl", TRT = "http://www.onvif.org/ver10/media/wsdl",
        TT = "http://www.onvif.org/ver10/schema", WSS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";

    static boolean open(String host, int port, int timeoutMs) {
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, port), timeoutMs); return true; }
        catch (Exception e) { return false; }
    }

    /** Reads the recorder's own pages with the login; a refused login still names many recorders in its realm. */
    static Info identify(String host, int httpPort, String user, String pass) {
        Info i = new Info();
        for (String[] w : PAGES) {
            try {
                CamHttp.Res r = CamHttp.req("GET", host, httpPort, w[1], null, null, user, pass, 4000);
                i.reach = true;
                if (r.code == 401) {
                    // CamHttp answered the challenge only when a user was given
                    if (user != null && !user.isEmpty()) i.wrongPass = true;
                    String realm = CamHttp.realm(r.hdr("www-authenticate"));
                    Matcher m = Pattern.compile("(?i)^Login to (\\w+)").matcher(realm);
                    CamDev d = new CamDev();
                    CamQr.brandFromText(d, realm.toLowerCase(Locale.US));
                    if (m.find()) { d.brand = "dahua"; i.serial = m.group(1); }
                    else if (realm.matches("(?i)DS-.*")) i.model = realm;
                    i.brand = d.brand;
                    if (!i.brand.equals("auto")) return i;
                    continue;
                }
                String t = r.text(), model = pick(t, "model|deviceType|DeviceModel"), serial = pick(t, "serialNumber");
                if (r.code != 200 || (model.isEmpty() && serial.isEmpty())) continue;
                i.login = true; i.brand = w[0]; i.model = model; i.serial = serial;
                if (!w[2].isEmpty()) {
                    String c = CamHttp.get(host, httpPort, w[2], user, pass, 4000).text();
                    i.channels = w[0].equals("dahua") ? CamQr.num(val(c, "result"), 0)
                        : c.split("<(?:\\w+:)?VideoInputChannel[\\s>]", -1).length - 1;
                }
                return i;
            } catch (Exception e) {
                if (!i.reach) return i; // nothing answers HTTP on this port
            }
        }
        return i;
    }

    /** ONVIF WS-Discovery and a port sweep of this Wi-Fi's /24, together about 10 seconds. */
    static List<Found> discover(CamAuto.Progress p) {
        final Map<String, Found> out = new LinkedHashMap<>();
        InetAddress me = null;
        try {
            int ip = ((WifiManager) U.ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getIpAddress();
            if (ip != 0) me = InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
        } catch (Throwable ignored) { }
        if (me == null) { if (p != null) p.on("This phone is not on Wi-Fi."); return new ArrayList<>(); }
        byte[] a = me.getAddress();
        String net = (a[0] & 255) + "." + (a[1] & 255) + "." + (a[2] & 255) + ".";
        if (p != null) p.on("Asking the cameras on " + net + "x…");
        //  the sweep runs while ONVIF devices answer the probe
        final Map<String, List<Integer>> open = new TreeMap<>();
        ExecutorService pool = Executors.newFixedThreadPool(128);
        for (int i = 1; i < 255; i++) for (final int port : SWEEP) {
            final String h = net + i;
            pool.execute(() -> { if (open(h, port, 350)) synchronized (open) {
                if (!open.containsKey(h)) open.put(h, new ArrayList<>());
                open.get(h).add(port);
            } });
        }
        pool.shutdown();
        probe(me, out);
        if (p != null) p.on("Checking the addresses on this Wi-Fi…");
        try { pool.awaitTermination(7, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        pool.shutdownNow();
        synchronized (open) {
            for (Map.Entry<String, List<Integer>> e : open.entrySet()) {
                Found f = out.get(e.getKey());
                if (f == null) { f = new Found(); f.host = e.getKey(); out.put(f.host, f); }
                //  in SWEEP order, so a web port names how it was found before an RTSP or vendor port
                for (int k = 0; k < SWEEP.length; k++) {
                    if (!e.getValue().contains(SWEEP[k])) continue;
                    if (k < 2 && f.http == 0) f.http = SWEEP[k];
                    else if (k >= 2 && k < 4 && f.rtsp == 0) f.rtsp = SWEEP[k];
                    else if (k >= 4 && f.brand.equals("auto")) f.brand = VENDOR_BRAND[k - 4];
                    if (f.how.isEmpty()) f.how = k < 2 ? "web" : k < 4 ? "RTSP" : "port " + SWEEP[k];
                }
            }
        }
        if (p != null) p.on(out.size() == 1 ? "1 device found" : out.size() + " devices found");
        return new ArrayList<>(out.values());
    }

    /** WS-Discovery: one multicast Probe for video transmitters, then 3 s of ProbeMatches. */
    static void probe(InetAddress me, Map<String, Found> out) {
        String q = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header><w:MessageID>uuid:" + UUID.randomUUID()
            + "</w:MessageID><w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
            + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>"
            + "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
        // bound to the Wi-Fi address, so the probe goes out on the Wi-Fi only
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(me, 0))) {
            byte[] b = q.getBytes(CamHttp.U8), buf = new byte[65535];
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("239.255.255.250"), 3702));
            long end = System.currentTimeMillis() + 3000;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                s.setSoTimeout((int) left);
                DatagramPacket r = new DatagramPacket(buf, buf.length);
                try { s.receive(r); } catch (SocketTimeoutException timeUp) { break; }
                String x = new String(buf, 0, r.getLength(), CamHttp.U8);
                if (!x.contains("ProbeMatch")) continue;
                Found f = new Found();
                f.host = r.getAddress().getHostAddress();
                f.how = "ONVIF";
                Matcher port = Pattern.compile("http://" + Pattern.quote(f.host) + "(?::(\\d+))?/").matcher(tag(x, "XAddrs"));
                f.http = port.find() && port.group(1) != null ? CamQr.num(port.group(1), 80) : 80;
                String scopes = CamQr.dec(tag(x, "Scopes"));
                Matcher hw = Pattern.compile("onvif://www.onvif.org/hardware/(\\S+)").matcher(scopes);
                if (hw.find()) f.model = hw.group(1);
                CamDev d = new CamDev();
                CamQr.brandFromText(d, scopes.toLowerCase(Locale.US));
                f.brand = d.brand;
                synchronized (out) { if (!out.containsKey(f.host)) out.put(f.host, f); }
            }
        } catch (Exception ignored) { }
    }

    /** Maker, model, serial and per camera its main and sub stream address, over ONVIF. */
    static Onvif onvif(String host, int port, String user, String pass) {
        Onvif o = new Onvif();
        try {
            String t = soap(host, port, "/onvif/device_service", user, pass, "<GetDeviceInformation xmlns=\"" + TDS + "\"/>", o);
            if (t == null) return o;
            o.maker = tag(t, "Manufacturer"); o.model = tag(t, "Model"); o.serial = tag(t, "SerialNumber");
            t = soap(host, port, "/onvif/device_service", user, pass, "<GetCapabilities xmlns=\"" + TDS
                + "\"><Category>Media</Category></GetCapabilities>", o);
            //  only the path: the device may report an address this phone does not reach it by
            String media = t == null ? "" : tag(t, "XAddr").replaceFirst("^\\w+://[^/]*", "");
            if (media.isEmpty()) media = "/onvif/device_service";
            t = soap(host, port, media, user, pass, "<GetProfiles xmlns=\"" + TRT + "\"/>", o);
            if (t == null) return o;
            //  the profiles of one video source are one camera: its first is the main stream, the next the sub stream
            Map<String, List<String>> cams = new LinkedHashMap<>();
            Matcher m = Pattern.compile("<(?:\\w+:)?Profiles[^>]*token=\"([^\"]*)\"(.*?)</(?:\\w+:)?Profiles>", Pattern.DOTALL).matcher(t);
            while (m.find()) {
                String src = tag(m.group(2), "SourceToken");
                if (!cams.containsKey(src)) cams.put(src, new ArrayList<>());
                cams.get(src).add(m.group(1));
            }
            for (List<String> tokens : cams.values()) {
                String[] s = { "", "" };
                for (int k = 0; k < 2 && k < tokens.size(); k++) {
                    String u = soap(host, port, media, user, pass, "<GetStreamUri xmlns=\"" + TRT + "\"><StreamSetup>"
                        + "<Stream xmlns=\"" + TT + "\">RTP-Unicast</Stream><Transport xmlns=\"" + TT + "\"><Protocol>RTSP</Protocol>"
                        + "</Transport></StreamSetup><ProfileToken>" + tokens.get(k) + "</ProfileToken></GetStreamUri>", o);
                    if (u != null) s[k] = tag(u, "Uri");
                }
                if (s[0].isEmpty()) continue;
                Log.i("CamFind", "ONVIF " + host + ":" + port + " camera " + (o.streams.size() + 1) + " " + CamDev.hidePass(s[0]));
                o.streams.add(s);
            }
        } catch (Exception e) {
            o.err = String.valueOf(e.getMessage());
        }
        return o;
    }

    /** One SOAP call signed with a WS-Security UsernameToken digest; null, with o.err set, when it fails. */
    static String soap(String host, int port, String path, String user, String pass, String body, Onvif o) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = f.format(new Date());
        byte[] nonce = CamHttp.rnd(16);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(nonce);
        sha.update(created.getBytes(CamHttp.U8));
        String digest = CamHttp.b64(sha.digest((pass == null ? "" : pass).getBytes(CamHttp.U8)));
        String env = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">"
            + "<s:Header><Security s:mustUnderstand=\"1\" xmlns=\"" + WSS + "wssecurity-secext-1.0.xsd\"><UsernameToken>"
            + "<Username>" + user + "</Username><Password Type=\"" + WSS + "username-token-profile-1.0#PasswordDigest\">" + digest
            + "</Password><Nonce EncodingType=\"" + WSS + "soap-message-security-1.0#Base64Binary\">" + CamHttp.b64(nonce)
            + "</Nonce><Created xmlns=\"" + WSS + "wssecurity-utility-1.0.xsd\">" + created + "</Created></UsernameToken>"
            + "</Security></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
        CamHttp.Res r = CamHttp.req("POST", host, port, path, "application/soap+xml; charset=utf-8",
            env.getBytes(CamHttp.U8), user, pass, 5000);
        String t = r.text();
        if (r.code == 401 || t.contains("NotAuthorized")) o.err = "login";
        else if (r.code != 200) o.err = "HTTP " + r.code;
        else return t;
        return null;
    }

    /** A value given as <key>v</key> (XML), key=v (CGI text) or "key": "v" (JSON); keys is a regex alternation. */
    static String pick(String t, String keys) {
        Matcher m = Pattern.compile("(?i)(?:<(?:\\w+:)?(?:" + keys + ")>|\\b(?:" + keys + ")=|\"(?:" + keys
            + ")\"\\s*:\\s*\")([^<\"\\r\\n]*)").matcher(t);
        return m.find() ? m.group(1).trim() : "";
    }

    /** The value of a key=value line, "" when absent. */
    static String val(String text, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + Pattern.quote(key) + "=(.*)$").matcher(text == null ? "" : text);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Trimmed text of the first <name> element, with or without a namespace prefix; "" when absent. */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + Pattern.quote(name) + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1).trim().replace("&amp;", "&") : "";
    }

    /** Serials match ignoring case and punctuation, also when one holds the other (a label's short serial). */
    static boolean sameSerial(String a, String b) {
        String x = a == null ? "" : a.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        String y = b == null ? "" : b.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        return !x.isEmpty() && !y.isEmpty() && (x.contains(y) || y.contains(x));
    }
}
