/*
 * Stand-in for one CCTV recorder: a Hikvision-style 4-channel NVR on 127.0.0.1, its ports from the constructor,
 * login "admin" and the password given. It answers what the app asks a recorder: its web pages (ISAPI device
 * information, camera list, RTSP port setting, JPEG snapshots drawn per camera and second, the motion
 * alertStream), ONVIF (WS-Discovery on the loopback, device information, profiles, stream addresses, with the
 * WS-Security digest login), and RTSP (OPTIONS, DESCRIBE, SETUP interleaved over TCP, PLAY, GET_PARAMETER,
 * TEARDOWN, Digest login) sending the H.264 clip stubs/site/cam.h264 as RTP: looped for live view, once for a
 * recording of a past time. motion(ch) is someone walking past camera ch.
 * Alone: java stubs/test/stub/Recorder.java [web port] [RTSP port] [password]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class Recorder {
    public static final String USER = "admin", MODEL = "DS-7604NI-K1", SERIAL = "DS-7604NI-K10420240101CCWRD12345678WCVU";
    public static final int CHANNELS = 4;
    static final String IP = "127.0.0.1";
    public final int http, rtsp;
    final String pass, nonce = UUID.randomUUID().toString().replace("-", "");
    /** The clip's access units, each a list of NAL units; then its SPS and PPS. */
    final List<List<byte[]>> aus = new ArrayList<>();
    byte[] sps, pps;
    final Set<BlockingQueue<Integer>> watchers = ConcurrentHashMap.newKeySet();
    /** What was asked of it: "GET /path", "DESCRIBE rtsp://…", "ONVIF GetProfiles", "SNAPSHOT ch". */
    final List<String> log = new ArrayList<>();
    HttpServer web;
    ServerSocket rtspServer;
    MulticastSocket discovery;
    volatile boolean on = true;

    public Recorder(int http, int rtsp, String pass) throws Exception {
        this.http = http; this.rtsp = rtsp; this.pass = pass;
        byte[] d = Files.readAllBytes(Paths.get(System.getProperty("stub.site", "stubs/site"), "cam.h264"));
        List<Integer> at = new ArrayList<>();  // Annex B: each NAL unit follows a 00 00 01 start code
        for (int k = 0; k + 2 < d.length; k++) if (d[k] == 0 && d[k + 1] == 0 && d[k + 2] == 1) { at.add(k + 3); k += 2; }
        List<byte[]> au = new ArrayList<>();
        for (int j = 0; j < at.size(); j++) {
            int s = at.get(j), e = j + 1 < at.size() ? at.get(j + 1) - 3 : d.length;
            while (e > s && d[e - 1] == 0) e--;  // the zero of a 4-byte start code
            byte[] nal = java.util.Arrays.copyOfRange(d, s, e);
            int type = nal[0] & 31;
            if (type == 7) sps = nal;
            if (type == 8) pps = nal;
            au.add(nal);
            if (type == 1 || type == 5) { aus.add(au); au = new ArrayList<>(); }
        }
    }

    public Recorder start() throws Exception {
        web = HttpServer.create(new InetSocketAddress(IP, http), 50);
        web.createContext("/", this::web);
        web.setExecutor(Executors.newCachedThreadPool());
        web.start();
        rtspServer = new ServerSocket(rtsp, 50, InetAddress.getByName(IP));
        thread(() -> { while (on) { Socket s = rtspServer.accept(); thread(() -> rtsp(s)); } });
        // WS-Discovery: the multicast group, joined on the loopback only
        InetAddress group = InetAddress.getByName("239.255.255.250");
        discovery = new MulticastSocket(new InetSocketAddress(group, 3702));
        discovery.joinGroup(new InetSocketAddress(group, 3702), NetworkInterface.getByInetAddress(InetAddress.getByName(IP)));
        thread(this::discovery);
        return this;
    }

    public void stop() {
        on = false;
        web.stop(0);
        for (AutoCloseable c : new AutoCloseable[] { rtspServer, discovery }) try { c.close(); } catch (Exception ignored) { }
    }

    /** Motion on camera ch: an active VMD event on every open alertStream. */
    public void motion(int ch) { for (BlockingQueue<Integer> q : watchers) q.add(ch); }

    interface Job { void run() throws Exception; }

    static void thread(Job j) {
        Thread t = new Thread(() -> { try { j.run(); } catch (Exception ignored) { } }, "recorder");
        t.setDaemon(true);
        t.start();
    }

    synchronized void note(String s) { log.add(s); }

    public synchronized List<String> log() { return new ArrayList<>(log); }

    // ---- web pages ----

    void web(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath(), m = x.getRequestMethod();
            byte[] body = x.getRequestBody().readAllBytes();
            note(m + " " + x.getRequestURI());
            if (path.startsWith("/onvif/")) { onvif(x, new String(body, StandardCharsets.UTF_8)); return; }
            if (!login(m, x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + MODEL + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
                send(x, 401, "text/plain", "Unauthorized");
                return;
            }
            Matcher pic = Pattern.compile("/ISAPI/Streaming/channels/(\\d+)01/picture").matcher(path);
            if (path.equals("/ISAPI/System/deviceInfo"))
                xml(x, "<DeviceInfo version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\"><deviceName>NVR</deviceName>"
                    + "<model>" + MODEL + "</model><serialNumber>" + SERIAL + "</serialNumber><deviceType>NVR</deviceType></DeviceInfo>");
            else if (path.equals("/ISAPI/System/Video/inputs/channels")) {
                StringBuilder s = new StringBuilder("<VideoInputChannelList version=\"2.0\">");
                for (int c = 1; c <= CHANNELS; c++)
                    s.append("<VideoInputChannel version=\"2.0\"><id>").append(c).append("</id><name>Camera ").append(c).append("</name></VideoInputChannel>");
                xml(x, s.append("</VideoInputChannelList>").toString());
            } else if (path.equals("/ISAPI/Security/adminAccesses"))
                xml(x, "<AdminAccessProtocolList version=\"2.0\"><AdminAccessProtocol><id>1</id><enabled>true</enabled><protocol>HTTP</protocol>"
                    + "<portNo>" + http + "</portNo></AdminAccessProtocol><AdminAccessProtocol><id>4</id><enabled>true</enabled>"
                    + "<protocol>RTSP</protocol><portNo>" + rtsp + "</portNo></AdminAccessProtocol></AdminAccessProtocolList>");
            else if (pic.matches() && camera(pic.group(1))) send(x, 200, "image/jpeg", snapshot(Integer.parseInt(pic.group(1))));
            else if (path.equals("/ISAPI/Event/notification/alertStream")) alerts(x);
            else send(x, 404, "text/plain", "Not Found");
        } catch (Exception ignored) { }
    }

    static boolean camera(String ch) { int c = Integer.parseInt(ch); return c >= 1 && c <= CHANNELS; }

    /** A picture of camera ch at this second: its own colour, a bar that moves with the clock. */
    byte[] snapshot(int ch) throws Exception {
        note("SNAPSHOT " + ch);
        // The picture is drawn here and not taken from the clip that RTSP sends, so a snapshot
        // never matches the video of the same camera.
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(ch / (float) CHANNELS, 0.6f, 0.8f));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillRect((int) (System.currentTimeMillis() / 1000 % 16) * 10, 30, 10, 30);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    /** Hikvision's alertStream: multipart XML events, a videoloss heartbeat every 2 s, VMD when motion() is called. */
    void alerts(HttpExchange x) throws Exception {
        BlockingQueue<Integer> q = new LinkedBlockingQueue<>();
        watchers.add(q);
        x.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=boundary");
        x.sendResponseHeaders(200, 0);
        OutputStream o = x.getResponseBody();
        try {
            while (on) {
                Integer ch = q.poll(2, TimeUnit.SECONDS);
                String ev = "<EventNotificationAlert version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\">\r\n<ipAddress>" + IP
                    + "</ipAddress>\r\n<channelID>" + (ch == null ? 1 : ch) + "</channelID>\r\n<dateTime>"
                    + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()) + "</dateTime>\r\n<eventType>"
                    + (ch == null ? "videoloss" : "VMD") + "</eventType>\r\n<eventState>" + (ch == null ? "inactive" : "active")
                    + "</eventState>\r\n<eventDescription>" + (ch == null ? "videoloss alarm" : "Motion alarm")
                    + "</eventDescription>\r\n</EventNotificationAlert>\r\n";
                o.write(("--boundary\r\nContent-Type: application/xml; charset=\"UTF-8\"\r\nContent-Length: " + ev.length() + "\r\n\r\n" + ev)
                    .getBytes(StandardCharsets.UTF_8));
                o.flush();
            }
        } finally {
            watchers.remove(q);
        }
    }

    // ---- ONVIF ----

    void onvif(HttpExchange x, String b) throws Exception {
        String action = b.replaceFirst("(?s).*<(?:\\w+:)?Body>\\s*<(?:\\w+:)?(\\w+).*", "$1"), r;
        note("ONVIF " + action);
        if (!wsse(b)) {
            soap(x, 400, "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>ter:NotAuthorized</s:Value></s:Subcode>"
                + "</s:Code><s:Reason><s:Text xml:lang=\"en\">Sender not Authorized</s:Text></s:Reason></s:Fault>");
            return;
        }
        // Answers are fixed text whatever the request's other fields say: GetCapabilities gives
        // only the Media address for any Category asked, where an ONVIF device asked for all
        // categories also reports its device service.
        if (action.equals("GetDeviceInformation"))
            r = "<tds:GetDeviceInformationResponse><tds:Manufacturer>HIKVISION</tds:Manufacturer><tds:Model>" + MODEL
                + "</tds:Model><tds:FirmwareVersion>V4.30.085</tds:FirmwareVersion><tds:SerialNumber>" + SERIAL
                + "</tds:SerialNumber><tds:HardwareId>88</tds:HardwareId></tds:GetDeviceInformationResponse>";
        else if (action.equals("GetCapabilities"))
            r = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>http://" + IP + ":" + http
                + "/onvif/Media</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
        else if (action.equals("GetProfiles")) {
            StringBuilder s = new StringBuilder("<trt:GetProfilesResponse>");
            for (int c = 1; c <= CHANNELS; c++) for (int k = 1; k <= 2; k++)
                s.append("<trt:Profiles token=\"Profile_").append(c).append("0").append(k).append("\" fixed=\"true\"><tt:Name>")
                    .append(k == 1 ? "mainStream" : "subStream").append("</tt:Name><tt:VideoSourceConfiguration token=\"VideoSourceToken\">")
                    .append("<tt:SourceToken>VideoSource_").append(c).append("</tt:SourceToken></tt:VideoSourceConfiguration></trt:Profiles>");
            r = s.append("</trt:GetProfilesResponse>").toString();
        } else if (action.equals("GetStreamUri")) {
            Matcher t = Pattern.compile("ProfileToken>Profile_(\\d+)<").matcher(b);
            if (!t.find()) { soap(x, 400, "<s:Fault><s:Reason><s:Text>No such profile</s:Text></s:Reason></s:Fault>"); return; }
            // The request's StreamSetup is not read: the answer is always an RTSP address built
            // from the profile's digits, whichever stream type or transport is asked for.
            r = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://" + IP + ":" + rtsp + "/Streaming/Channels/" + t.group(1)
                + "</tt:Uri><tt:Timeout>PT60S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>";
        } else {
            soap(x, 400, "<s:Fault><s:Reason><s:Text>Action not supported</s:Text></s:Reason></s:Fault>");
            return;
        }
        soap(x, 200, r);
    }

    /** The WS-Security UsernameToken: Base64(SHA-1(nonce + created + password)). */
    boolean wsse(String b) throws Exception {
        String[] v = new String[4], names = { "Username", "Password", "Nonce", "Created" };
        for (int i = 0; i < 4; i++) {
            Matcher m = Pattern.compile("<(?:\\w+:)?" + names[i] + "(?:\\s[^>]*)?>([^<]*)<").matcher(b);
            if (!m.find()) return false;
            v[i] = m.group(1);
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(Base64.getDecoder().decode(v[2]));
        sha.update(v[3].getBytes(StandardCharsets.UTF_8));
        return USER.equals(v[0]) && Base64.getEncoder().encodeToString(sha.digest(pass.getBytes(StandardCharsets.UTF_8))).equals(v[1]);
    }

    static void soap(HttpExchange x, int code, String body) throws Exception {
        send(x, code, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope"
            + " xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>" + body + "</s:Body></s:Envelope>");
    }

    void discovery() throws Exception {
        byte[] buf = new byte[65535];
        while (on) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            discovery.receive(p);
            String q = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
            Matcher id = Pattern.compile("MessageID>([^<]*)<").matcher(q);
            if (!q.contains("Probe>") || !id.find()) continue;
            note("WS-DISCOVERY probe");
            byte[] a = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">"
                + "<e:Header><w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID><w:RelatesTo>" + id.group(1) + "</w:RelatesTo>"
                + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action></e:Header><e:Body><d:ProbeMatches>"
                + "<d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>onvif://www.onvif.org/type/video_encoder"
                + " onvif://www.onvif.org/name/HIKVISION%20NVR onvif://www.onvif.org/hardware/" + MODEL + "</d:Scopes><d:XAddrs>http://"
                + IP + ":" + http + "/onvif/device_service</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(IP, 0))) {
                s.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            }
        }
    }

    // ---- RTSP ----

    void rtsp(Socket s) throws Exception {
        Thread[] sender = { null };
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String session = Long.toHexString(System.nanoTime()), stream = null;
            for (String line; (line = line(in)) != null; ) {
                String[] req = line.split(" ");
                if (req.length < 3) continue;
                Map<String, String> h = new HashMap<>();
                for (String l; (l = line(in)) != null && !l.isEmpty(); )
                    if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
                note(req[0] + " " + req[1]);
                String head = "RTSP/1.0 200 OK\r\nCSeq: " + h.get("cseq") + "\r\nServer: Recorder stand-in\r\n", body = "";
                // The client's Transport and Session headers are never read: SETUP always answers
                // interleaved TCP channels 0-1 and any session id passes, unlike RFC 2326, where
                // the server picks from the transports the client offers and answers an unknown
                // session with 454.
                if (!req[0].equals("OPTIONS") && !login(req[0], h.get("authorization")))
                    head = "RTSP/1.0 401 Unauthorized\r\nCSeq: " + h.get("cseq") + "\r\nWWW-Authenticate: Digest realm=\"" + MODEL
                        + "\", nonce=\"" + nonce + "\"\r\n";
                else if (req[0].equals("OPTIONS"))
                    head += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n";
                else if (req[0].equals("DESCRIBE")) {
                    stream = stream(req[1]);
                    if (stream == null) head = "RTSP/1.0 404 Not Found\r\nCSeq: " + h.get("cseq") + "\r\n";
                    else {
                        body = "v=0\r\no=- " + session + " 1 IN IP4 " + IP + "\r\ns=" + stream + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
                            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id="
                            + String.format("%02x%02x%02x", sps[1], sps[2], sps[3]) + ";sprop-parameter-sets="
                            + Base64.getEncoder().encodeToString(sps) + "," + Base64.getEncoder().encodeToString(pps) + "\r\na=control:trackID=1\r\n";
                        head += "Content-Type: application/sdp\r\n";
                    }
                } else if (req[0].equals("SETUP"))
                    head += "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + ";timeout=60\r\n";
                else if (req[0].equals("PLAY") && stream != null) {
                    head += "Session: " + session + "\r\n";
                    final boolean live = stream.startsWith("Live");
                    sender[0] = new Thread(() -> play(s, out, live), "recorder-rtp");
                } else if (!req[0].equals("GET_PARAMETER") && !req[0].equals("TEARDOWN"))
                    head = "RTSP/1.0 455 Method Not Valid in This State\r\nCSeq: " + h.get("cseq") + "\r\n";
                synchronized (out) {
                    out.write((head + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                // TEARDOWN also closes the connection, where RFC 2326 ends only the session and
                // the connection may carry further requests.
                if (req[0].equals("TEARDOWN")) break;
                if (sender[0] != null && sender[0].getState() == Thread.State.NEW) sender[0].start();
            }
        } finally {
            if (sender[0] != null) sender[0].interrupt();
        }
    }

    /** The stream a DESCRIBE asks for: "Live CHn" or "Playback CHn …" of a past time, null when there is none. */
    static String stream(String url) {
        Matcher live = Pattern.compile("/Streaming/Channels/(\\d+)0([12])$").matcher(url);
        if (live.find() && camera(live.group(1))) return "Live CH" + live.group(1) + (live.group(2).equals("2") ? " sub" : "");
        // A past window always gets the same clip, sent once from its start, whatever times it
        // names; the end time is only checked to come after the start.
        Matcher pb = Pattern.compile("/Streaming/tracks/(\\d+)01\\?starttime=(\\d{8}T\\d{6})Z&endtime=(\\d{8}T\\d{6})Z$").matcher(url);
        // recorded until now, so a window that starts in the future has no recording
        if (pb.find() && camera(pb.group(1)) && pb.group(2).compareTo(pb.group(3)) < 0
            && pb.group(2).compareTo(new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date())) <= 0)
            return "Playback CH" + pb.group(1) + " from " + pb.group(2);
        return null;
    }

    /** Sends the clip as RTP at 10 frames a second: looped live, once for a recording, then hangs up. */
    void play(Socket s, OutputStream out, boolean live) {
        int seq = 0, frame = 0;
        try {
            do {
                for (List<byte[]> au : aus) {
                    for (int n = 0; n < au.size(); n++) {
                        byte[] nal = au.get(n);
                        boolean last = n == au.size() - 1;
                        if (nal.length <= 1400) { seq = rtp(out, seq, frame, last, nal, 0, nal.length, null); continue; }
                        for (int o = 1; o < nal.length; o += 1400) {  // FU-A: indicator, then header with start/end bits
                            int end = Math.min(nal.length, o + 1400);
                            byte[] fu = { (byte) ((nal[0] & 0xe0) | 28), (byte) ((o == 1 ? 0x80 : 0) | (end == nal.length ? 0x40 : 0) | (nal[0] & 31)) };
                            seq = rtp(out, seq, frame, last && end == nal.length, nal, o, end - o, fu);
                        }
                    }
                    frame++;
                    // Frames go out 100 ms apart whatever timing the clip itself carries, and the
                    // timestamps in rtp follow this count.
                    Thread.sleep(100);
                }
            } while (live && on);
            // A recording ends by closing the socket, with no RTCP BYE or RTSP message first.
            s.close();
        } catch (Exception ignored) { }
    }

    static int rtp(OutputStream out, int seq, int frame, boolean marker, byte[] d, int off, int len, byte[] fu) throws Exception {
        int n = 12 + (fu == null ? 0 : 2) + len;
        long ts = frame * 9000L;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Sequence numbers and timestamps start at 0 and the SSRC is fixed at 0x12345678, where
        // RFC 3550 asks for random starting values and a randomly chosen SSRC; no RTCP is sent on
        // channel 1.
        b.write(new byte[] { '$', 0, (byte) (n >> 8), (byte) n, (byte) 0x80, (byte) ((marker ? 0x80 : 0) | 96), (byte) (seq >> 8), (byte) seq,
            (byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 0x12, 0x34, 0x56, 0x78 });
        if (fu != null) b.write(fu);
        b.write(d, off, len);
        synchronized (out) { b.writeTo(out); out.flush(); }
        return (seq + 1) & 0xffff;
    }

    // ---- helpers ----

    /** Digest login (RFC 2617, with or without qop) as admin with this recorder's password. */
    boolean login(String method, String auth) throws Exception {
        if (auth == null || !auth.startsWith("Digest ")) return false;
        Map<String, String> v = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(auth.substring(7));
        while (m.find()) v.put(m.group(1), m.group(2) == null ? m.group(3) : m.group(2));
        String ha1 = md5(USER + ":" + MODEL + ":" + pass), ha2 = md5(method + ":" + v.get("uri"));
        String want = v.containsKey("qop") ? md5(ha1 + ":" + nonce + ":" + v.get("nc") + ":" + v.get("cnonce") + ":" + v.get("qop") + ":" + ha2)
            : md5(ha1 + ":" + nonce + ":" + ha2);
        return USER.equals(v.get("username")) && nonce.equals(v.get("nonce")) && want.equals(v.get("response"));
    }

    static String md5(String s) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", b & 255));
        return h.toString();
    }

    static String line(InputStream in) throws Exception {
        StringBuilder s = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') s.append((char) c);
        return c < 0 && s.length() == 0 ? null : s.toString();
    }

    static void xml(HttpExchange x, String body) throws Exception { send(x, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body); }

    static void send(HttpExchange x, int code, String type, String body) throws Exception { send(x, code, type, body.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    public static void main(String[] a) throws Exception {
        new Recorder(a.length > 0 ? Integer.parseInt(a[0]) : 8080, a.length > 1 ? Integer.parseInt(a[1]) : 8554,
            a.length > 2 ? a[2] : "admin12345").start();
        System.out.println("Recorder stand-in on " + IP + ", login " + USER + " / " + (a.length > 2 ? a[2] : "admin12345"));
        Thread.currentThread().join();
    }
}
