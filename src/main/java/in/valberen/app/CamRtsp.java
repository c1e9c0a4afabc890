/*
 * Drives an RTSP session over one TCP socket and turns its interleaved RTP packets into decoder
 * input. parse splits a URL into host, port, credentials and request URI, and connect opens the
 * socket. describe fetches the SDP and parses it into Track entries, then play issues SETUP for
 * the video track and optionally one audio track, followed by PLAY, and read returns RTP packets
 * one at a time. All requests share the cseq counter, the session id and the last authentication
 * challenge, so each head is built right before it is sent. Video and Aac rebuild payloads into
 * Annex-B access units or raw AAC frames, Sps reads picture size from parameter sets, and the
 * static helpers decode G.711, hex and base64.
 */
package in.valberen.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP 1.0 over TCP (RTP interleaved in-band on channels 0/2). Includes the minimal
 * video/audio RTP depayloaders (H.264/H.265, AAC, G.711) and H.264/H.265 SPS sizing.
 */
final class CamRtsp {

    /** One SETUP-able track parsed out of the DESCRIBE SDP. */
    public static final class Track {
        String media = ""; // video / audio
        String codec = ""; // H264 H265 PCMU PCMA MPEG4-GENERIC ...
        String control = "";
        String fmtp = "";
        /**
         * pt stays -1 when the m= line has no format number; clock defaults to 90000 and chans to
         * 1 unless an rtpmap line overrides them.
         */
        int pt = -1, clock = 90000, chans = 1;
        /**
         * -1 until play sets it from the SETUP reply; trackOf matches incoming packets against
         * this value.
         */
        int channel = -1; // interleaved RTP channel after SETUP
        public boolean video() { return media.equals("video"); }
        public boolean audio() { return media.equals("audio"); }
        public String fmtp(String key) {
            // The key matches only at the start of fmtp or after ';' or whitespace, ignoring case,
            // so with fmtp "indexlength=3;sizelength=13" fmtp("sizelength") gives "13" and a key
            // that is only the tail of a longer key is not matched; an absent key gives "".
            Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + Pattern.quote(key) + "=([^;\\s]*)").matcher(fmtp);
            return m.find() ? m.group(1) : "";
        }
    }

    /**
     * One RTP packet as returned by read: the payload is data[off, off+len) with header, CSRCs,
     * extension and padding already removed, and ts is the 32-bit timestamp kept unsigned in a
     * long.
     */
    public static final class Rtp {
        int channel, pt;
        boolean marker;
        int seq;
        long ts;
        byte[] data;
        int off, len;
    }

    String host = "", user = "", pass = "";
    int port = 554;
    String uri = "", base = "", session = "", wwwAuth = "", sdp = "";
    List<Track> tracks = new ArrayList<>();
    Socket socket;
    InputStream inStream;
    OutputStream out;
    /**
     * cseq counts every request head built, including keepalives and TEARDOWN; code holds the
     * status of the last response seen by request.
     */
    int cseq, code;
    /**
     * Milliseconds of the last PLAY or keepalive; read compares it with the clock to decide when
     * to send GET_PARAMETER.
     */
    long lastKeep;

    public CamRtsp() {}

    // ---- connection + request plumbing --------------------------------------

    /** rtsp://[user:pass@]host:port/path. */
    public static CamRtsp parse(String url) {
        CamRtsp r = new CamRtsp();
        String u = url.startsWith("rtsp://") ? url.substring(7) : url;
        int slash = u.indexOf('/');
        String hostport = slash < 0 ? u : u.substring(0, slash);
        String path = slash < 0 ? "/" : u.substring(slash);
        // lastIndexOf keeps any earlier '@' inside the credentials part.
        int at = hostport.lastIndexOf('@');
        if (at >= 0) {
            String creds = hostport.substring(0, at);
            hostport = hostport.substring(at + 1);
            // The first ':' splits user from password, so "admin:a:b" gives user "admin" and
            // password "a:b"; without ':' the password is empty.
            int c = creds.indexOf(':');
            r.user = dec(c < 0 ? creds : creds.substring(0, c));
            r.pass = c < 0 ? "" : dec(creds.substring(c + 1));
        }
        // Bracketed IPv6 literal: "[fe80::1]:8554" gives host "fe80::1", and the port is read from
        // the text after "]:", which e + 2 skips past.
        if (hostport.startsWith("[")) {
            int e = hostport.indexOf(']');
            r.host = hostport.substring(1, e);
            if (hostport.length() > e + 2) r.port = CamQr.num(hostport.substring(e + 2), 554);
        } else {
            int c = hostport.lastIndexOf(':');
            // c > 0 keeps a string that starts with ':' as the host; otherwise the text after the
            // last colon is the port, with 554 as the fallback handed to CamQr.num.
            if (c > 0) {
                r.host = hostport.substring(0, c);
                r.port = CamQr.num(hostport.substring(c + 1), 554);
            } else r.host = hostport;
        }
        r.base = r.uri = "rtsp://" + (r.host.contains(":") ? "[" + r.host + "]" : r.host)
                + (r.port == 554 ? "" : ":" + r.port) + path;
        return r;
    }

    public static String dec(String v) {
        // '+' is turned into %2B first so a literal plus survives URLDecoder, which would read it
        // as a space; malformed escapes return the raw value.
        try { return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return v; }
    }

    /**
     * timeout is both the connect timeout and the read timeout for every later blocking read, so a
     * silent server makes read or response throw a socket timeout instead of hanging; 0 means no
     * limit, as in java.net.Socket.
     */
    public void connect(int timeout) throws IOException {
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        // The 64 KiB buffer matters because response, line and read pull single bytes at a time.
        inStream = new BufferedInputStream(socket.getInputStream(), 65536);
        out = socket.getOutputStream();
    }

    public void close() {
        try {
            // TEARDOWN is sent only once a session id exists, that is after a successful SETUP;
            // its reply is not read, and send errors are swallowed so the socket is closed in
            // every case.
            if (socket != null && !session.isEmpty()) {
                out.write(head("TEARDOWN", base, "").getBytes(CamHttp.U8));
                out.flush();
            }
        } catch (Exception ignored) { }
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
    }

    /**
     * Builds one complete request head ending with the blank line; extra must be zero or more full
     * header lines, each ending in CRLF. Each call uses up one CSeq number.
     */
    public String head(String method, String reqUri, String extra) throws IOException {
        StringBuilder b = new StringBuilder(method).append(' ').append(reqUri).append(" RTSP/1.0\r\n")
                .append("CSeq: ").append(++cseq).append("\r\n")
                .append("User-Agent: ValbeRen-CCTV/1.0\r\n");
        // Authorization is added only after a 401 challenge was stored in wwwAuth and a user name
        // is set; a Digest challenge is answered through CamHttp.digest for this method and URI,
        // any other scheme with Basic.
        if (!wwwAuth.isEmpty() && !user.isEmpty()) {
            try {
                String scheme = wwwAuth.toLowerCase(Locale.US).startsWith("digest")
                        ? CamHttp.digest(wwwAuth, method, reqUri, user, pass)
                        : "Basic " + CamHttp.b64((user + ":" + pass).getBytes(CamHttp.U8));
                b.append("Authorization: ").append(scheme).append("\r\n");
            } catch (Exception e) { throw new IOException(e.toString()); }
        }
        if (!session.isEmpty()) b.append("Session: ").append(session).append("\r\n");
        return b.append(extra).append("\r\n").toString();
    }

    public CamHttp.Res request(String method, String reqUri, String extra) throws IOException {
        // Sends at most twice: on a first 401 with a user name and a WWW-Authenticate header, the
        // challenge is saved and the request is rebuilt with a new CSeq and Authorization; any
        // other reply, including a second 401, is returned. The saved challenge stays in use for
        // later requests.
        for (int attempt = 0; attempt < 2; attempt++) {
            String h = head(method, reqUri, extra);
            out.write(h.getBytes(CamHttp.U8));
            out.flush();
            CamHttp.Res r = response();
            code = r.code;
            if (r.code == 401 && attempt == 0 && !user.isEmpty()) {
                String ch = r.hdr("www-authenticate");
                if (!ch.isEmpty()) { wwwAuth = ch; continue; } // retry answering the challenge
            }
            return r;
        }
        return null;
    }

    /** Next RTSP response; skips interleaved '$' RTP frames that arrive meanwhile. */
    public CamHttp.Res response() throws IOException {
        // Scans byte by byte: '$' starts an interleaved frame, which is skipped whole, 'R' is
        // taken as the start of "RTSP/", and any other byte is dropped.
        while (true) {
            int b = inStream.read();
            if (b < 0) throw new IOException("closed");
            if (b == '$') {
                inStream.read();
                // Java evaluates the reads left to right, so the first length byte is the high
                // one; 0x05 0xDC gives 1500.
                skip((inStream.read() << 8) | inStream.read());
                continue;
            }
            if (b == 'R') break;
        }
        return afterR();
    }

    public CamHttp.Res afterR() throws IOException {
        // The caller already consumed the 'R', so it is put back before checking for "RTSP/".
        String statusLine = "R" + line();
        CamHttp.Res r = new CamHttp.Res();
        if (!statusLine.startsWith("RTSP/")) throw new IOException("not RTSP");
        String[] sp = statusLine.split(" ");
        // The status code is the second space-separated field, 401 from "RTSP/1.0 401
        // Unauthorized", and 0 when that field is missing.
        r.code = sp.length > 1 ? CamQr.num(sp[1], 0) : 0;
        while (true) {
            String ln = line();
            if (ln == null || ln.isEmpty()) break;
            int c = ln.indexOf(':');
            // Lines with no colon, or with the colon first, are skipped.
            if (c <= 0) continue;
            // Names are lowercased, so hdr lookups elsewhere use lowercase keys such as
            // "www-authenticate".
            String name = ln.substring(0, c).trim().toLowerCase(Locale.US);
            String val = ln.substring(c + 1).trim();
            // with several WWW-Authenticate headers, a Digest challenge wins over a non-Digest one
            if (name.equals("www-authenticate") && r.h.containsKey(name)) {
                String prev = r.h.get(name).toLowerCase(Locale.US);
                // Between two Digest or two non-Digest challenges, the first one stays.
                if (!prev.startsWith("digest") && val.toLowerCase(Locale.US).startsWith("digest"))
                    r.h.put(name, val);
                continue;
            }
            r.h.put(name, val);
        }
        int len = CamQr.num(r.hdr("content-length"), 0);
        if (len > 0) {
            // The body is read in chunks of at most 64 KiB, so a large Content-Length does not
            // allocate one buffer of that size up front; 100000 bytes arrive as 65536 then 34464.
            byte[] chunk = new byte[Math.min(len, 65536)];
            ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
            int left = len;
            while (left > 0) {
                int n = Math.min(chunk.length, left);
                full(chunk, 0, n);
                body.write(chunk, 0, n);
                left -= n;
            }
            r.body = body.toByteArray();
        }
        return r;
    }

    /**
     * Reads up to '\n' and drops every '\r'; a line is cut after 16385 characters, and the rest
     * comes back on the next call. Returns null only when the stream ends before any character.
     */
    public String line() throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = inStream.read()) >= 0) {
            if (b == '\n') break;
            if (b != '\r') sb.append((char) b);
            if (sb.length() > 16384) break;
        }
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }

    public void full(byte[] buf, int off, int len) throws IOException {
        // Loops because InputStream.read may return fewer bytes than asked; end of stream partway
        // through raises an IOException.
        while (len > 0) {
            int n = inStream.read(buf, off, len);
            if (n < 0) throw new IOException("closed");
            off += n;
            len -= n;
        }
    }

    public void skip(int n) throws IOException {
        // Discards n bytes through a scratch buffer of at most 4 KiB; n of 0 reads nothing.
        byte[] tmp = new byte[Math.min(n, 4096)];
        while (n > 0) {
            int r = inStream.read(tmp, 0, Math.min(tmp.length, n));
            if (r < 0) throw new IOException("closed");
            n -= r;
        }
    }

    // ---- DESCRIBE / SETUP / PLAY --------------------------------------------

    /** DESCRIBE → SDP. Returns the response code (200 on success). */
    public int describe() throws IOException {
        CamHttp.Res r = request("DESCRIBE", uri, "Accept: application/sdp\r\n");
        if (r == null) return code;
        if (r.code == 200) {
            sdp = r.text();
            // Content-Base, or else Content-Location, becomes the base that track control URLs
            // resolve against; without either, base stays the request URI.
            String cb = r.hdr("content-base");
            if (cb.isEmpty()) cb = r.hdr("content-location");
            if (!cb.isEmpty()) base = cb;
            // Runs after base is set, because a session-level control is resolved against it.
            parseSdp();
        }
        return r.code;
    }

    /**
     * Walks the SDP line by line: each m= line opens a new Track, and later a=control, a=rtpmap
     * and a=fmtp lines apply to that latest track. An a=control before any m= line is the
     * session-level control; other attributes before the first m= line are ignored.
     */
    public void parseSdp() {
        tracks.clear();
        Track cur = null;
        String sessionControl = "";
        for (String raw : sdp.split("\r?\n")) {
            String ln = raw.trim();
            if (ln.startsWith("m=")) {
                cur = new Track();
                // The format list starts at the fourth field, so "m=video 0 RTP/AVP 96" gives pt
                // 96; further formats are ignored.
                String[] p = ln.substring(2).split(" ");
                cur.media = p[0].toLowerCase(Locale.US);
                if (p.length > 3) cur.pt = CamQr.num(p[3], -1);
                // Static payload types 0 and 8 are G.711 mu-law and A-law at 8 kHz, so they work
                // without an rtpmap line.
                if (cur.pt == 0) { cur.codec = "PCMU"; cur.clock = 8000; }
                else if (cur.pt == 8) { cur.codec = "PCMA"; cur.clock = 8000; }
                tracks.add(cur);
            } else if (ln.startsWith("a=control:")) {
                String v = ln.substring(10).trim();
                if (cur == null) sessionControl = v; else cur.control = v;
            } else if (ln.startsWith("a=rtpmap:") && cur != null) {
                // "<pt> CODEC/clock[/chans]"
                Matcher m = Pattern.compile("a=rtpmap:(\\d+)\\s+([^/]+)/(\\d+)(?:/(\\d+))?").matcher(ln);
                // Only an rtpmap whose payload number equals the track's pt is applied:
                // "a=rtpmap:96 H264/90000" gives codec "H264" and clock 90000, and "a=rtpmap:97
                // MPEG4-GENERIC/16000/2" also sets 2 channels.
                if (m.find() && CamQr.num(m.group(1), -2) == cur.pt) {
                    cur.codec = m.group(2).toUpperCase(Locale.US);
                    cur.clock = CamQr.num(m.group(3), 90000);
                    if (m.group(4) != null) cur.chans = CamQr.num(m.group(4), 1);
                }
            } else if (ln.startsWith("a=fmtp:") && cur != null) {
                int sp = ln.indexOf(' ');
                // Everything after the first space, that is after "a=fmtp:<pt>", is kept; a later
                // fmtp line replaces an earlier one.
                if (sp > 0) cur.fmtp = ln.substring(sp + 1).trim();
            }
        }
        // A session-level control other than "*" moves base, so PLAY and the track controls
        // resolve against it.
        if (!sessionControl.isEmpty() && !sessionControl.equals("*")) base = abs(base, sessionControl);
    }

    public static String abs(String doc, String ctl) {
        if (ctl.startsWith("rtsp://") || ctl.startsWith("rtsps://")) return ctl;
        if (ctl.equals("*") || ctl.isEmpty()) return doc;
        return doc.endsWith("/") ? doc + ctl : doc + "/" + ctl;
    }

    public Track video() {
        // Returns the first video track whatever its codec.
        for (Track t : tracks) if (t.video()) return t;
        return null;
    }

    public Track audio() { // first playable audio track (incl. AAC)
        for (Track t : tracks) if (t.audio() && audioOk(t)) return t;
        return null;
    }

    public static boolean audioOk(Track t) {
        // Only G.711 (PCMA, PCMU) and MPEG4-GENERIC AAC pass; rtpmap names are uppercased by
        // parseSdp, so the comparison is exact.
        return t.codec.equals("PCMA") || t.codec.equals("PCMU") || t.codec.equals("MPEG4-GENERIC");
    }

    /** SETUP the chosen video track (+audio when wanted) over TCP-interleaved and PLAY. */
    public void play(boolean wantAudio, String replayRange) {
        try {
            Track v = video(), a = wantAudio ? audio() : null;
            if (v == null) throw new IOException("no video");
            // Video is set up first, so the session id from its reply goes out with the audio
            // SETUP.
            for (Track t : new Track[] { v, a }) {
                if (t == null) continue;
                // The channel pair is twice the track's SDP index, so the second track asks for
                // interleaved=2-3; RTP then arrives on the even channel and RTCP on the odd one,
                // which read drops.
                int ch = tracks.indexOf(t) * 2;
                CamHttp.Res r = request("SETUP", abs(base, t.control),
                        "Transport: RTP/AVP/TCP;unicast;interleaved=" + ch + "-" + (ch + 1) + "\r\n");
                if (r == null || r.code != 200) {
                    // A failed video SETUP aborts play; a failed audio SETUP just leaves that
                    // track without a channel.
                    if (t.video()) throw new IOException("SETUP " + (r == null ? code : r.code));
                    continue;
                }
                String sess = r.hdr("session");
                int sc = sess.indexOf(';');
                // Session parameters such as ";timeout=60" are cut off, so only the id is echoed
                // in later Session headers.
                if (sc > 0) sess = sess.substring(0, sc);
                if (!sess.isEmpty()) session = sess.trim();
                Matcher m = Pattern.compile("interleaved=(\\d+)").matcher(r.hdr("transport"));
                // The server may assign a different channel in its Transport reply; its number
                // wins, and otherwise the requested one is kept.
                t.channel = m.find() ? CamQr.num(m.group(1), ch) : ch;
            }
            // replayRange, when given, must be a full header line ending in CRLF, because it
            // replaces the default "Range: npt=0.000-" line.
            CamHttp.Res r = request("PLAY", base, replayRange != null && !replayRange.isEmpty()
                    ? replayRange : "Range: npt=0.000-\r\n");
            if (r == null || r.code != 200) throw new IOException("PLAY " + code);
            // Starts the keepalive clock that read checks.
            lastKeep = System.currentTimeMillis();
        } catch (Throwable t) {
            // IOExceptions from request, such as socket timeouts, leave play the same way,
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    /** Throws t as is; play() passes its IOExceptions on without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased, so nothing is checked at run time, and at the call site T is
        // inferred as RuntimeException, which lets a checked exception pass without a throws
        // clause.
        throw (T) t;
    }

    /** Next interleaved RTP frame; sends a GET_PARAMETER keepalive every 25 s. */
    public Rtp read() throws IOException {
        // buf is local to each call, so every returned Rtp owns its array; within one call it is
        // reused and grown across skipped frames.
        byte[] buf = new byte[0];
        while (true) {
            // The keepalive is only checked while read is running, before each byte; its reply is
            // parsed and discarded when its 'R' shows up.
            if (System.currentTimeMillis() - lastKeep > 25000) {
                lastKeep = System.currentTimeMillis();
                out.write(head("GET_PARAMETER", base, "").getBytes(CamHttp.U8));
                out.flush();
            }
            int b = inStream.read();
            if (b < 0) throw new IOException("closed");
            if (b == 'R') { afterR(); continue; } // stray response to our GET_PARAMETER
            if (b != '$') continue;
            int ch = inStream.read();
            int len = (inStream.read() << 8) | inStream.read();
            // With both reads succeeding len is 0 to 65535; an end-of-stream -1 in either read
            // makes it negative, which is rejected here.
            if (len < 0 || len > 65535) throw new IOException("bad frame");
            if (buf.length < len) buf = new byte[len];
            full(buf, 0, len);
            // Odd channels carry RTCP under the even-odd pairing requested in play.
            if ((ch & 1) == 1) continue; // RTCP
            // Fewer than 12 bytes cannot hold the fixed RTP header, and the top two bits must give
            // version 2.
            if (len < 12 || ((buf[0] & 0xff) >> 6) != 2) continue;
            boolean pad = (buf[0] & 0x20) != 0, ext = (buf[0] & 0x10) != 0;
            // The low 4 bits count CSRCs of 4 bytes each; a first byte of 0x82 means version 2
            // with two CSRCs, so the header is 20 bytes.
            int csrc = (buf[0] & 0x0f) * 4, hdr = 12 + csrc;
            if (ext && hdr + 4 <= len) {
                // The extension is 4 bytes plus its 16-bit length in 32-bit words; length 3 adds 4
                // + 12 = 16 bytes.
                hdr += 4 + ((((buf[hdr + 2] & 0xff) << 8) | (buf[hdr + 3] & 0xff)) * 4);
            }
            // With padding set, the last byte tells how many trailing bytes to drop, counting
            // itself.
            if (pad) len -= buf[len - 1] & 0xff;
            if (hdr >= len) continue;
            Rtp r = new Rtp();
            r.channel = ch;
            r.marker = (buf[1] & 0x80) != 0;
            r.pt = buf[1] & 0x7f;
            r.seq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
            // The top byte is widened to long before shifting, so timestamps of 2^31 and above
            // stay positive.
            r.ts = ((long) (buf[4] & 0xff) << 24) | ((buf[5] & 0xff) << 16)
                    | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
            r.data = buf;
            r.off = hdr;
            r.len = len - hdr;
            return r;
        }
    }

    public Track trackOf(int channel) {
        // Maps a packet's channel back to the Track that SETUP assigned to it, or null when none
        // matches.
        for (Track t : tracks) if (t.channel == channel) return t;
        return null;
    }

    // ---- probes -------------------------------------------------------------

    /** Cheap check: is an RTSP service answering on host:port? (OPTIONS → any response) */
    public static boolean isRtsp(String host, int port, int timeout) {
        CamRtsp q = new CamRtsp();
        q.host = host; q.port = port; q.uri = "rtsp://" + host + ":" + port + "/";
        try {
            q.connect(timeout);
            q.out.write(q.head("OPTIONS", q.uri, "").getBytes(CamHttp.U8));
            q.out.flush();
            // Any parsed status line counts, even 401 or 404; a reply that is not RTSP throws in
            // afterR and gives false. close sends no TEARDOWN, since no session exists.
            return q.response().code > 0;
        } catch (Exception e) { return false; }
        finally { q.close(); }
    }

    /** Connect to the URL and DESCRIBE; returns the code (-1 not RTSP) and, when
     *  requested, stores the probed instance in holder[0]. The connection is closed either way. */
    public static int probe(String url, int timeout) {
        return probe(url, timeout, null);
    }

    public static int probe(String url, int timeout, CamRtsp[] holder) {
        CamRtsp q = parse(url);
        try {
            q.connect(timeout);
            int c = q.describe();
            // holder is filled only when describe returns without throwing, so the held instance
            // carries its sdp, tracks and base for later use.
            if (holder != null) holder[0] = q;
            return c;
        } catch (Exception e) { return -1; }
        finally { q.close(); }
    }

    // =========================================================================
    // RTP depayloaders
    // =========================================================================

    /** Prefixes a NAL unit with the 00 00 00 01 start code. */
    public static byte[] sc(byte[] nal) {
        byte[] r = new byte[nal.length + 4];
        // New arrays are zero-filled, so setting byte 3 alone gives 00 00 00 01.
        r[3] = 1;
        System.arraycopy(nal, 0, r, 4, nal.length);
        return r;
    }

    public static byte[] copy(byte[] d, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(d, off, r, 0, len);
        return r;
    }

    /** H.264/H.265 (RFC 6184/7798): single NAL + STAP/aggregation + FU → Annex-B AUs. */
    public static final class Video {
        public interface Out {
            /**
             * flush passes the RTP timestamp of the access unit as the second argument and whether
             * it held a key NAL as the third.
             */
            void frame(byte[] annexB, long ptsUs, boolean key);
        }

        final boolean hevc;
        final Out out;
        /**
         * Latest parameter sets, seeded from the SDP by sprop and replaced by in-band ones; they
         * are kept out of accessUnit and only reach the decoder through csd.
         */
        byte[] vps, sps, pps;
        ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();
        boolean key;
        /**
         * Set on a sequence gap and cleared by flush; flush drops a unit while it is set.
         */
        boolean broken;
        /**
         * -1 means no access unit is open.
         */
        long auTs = -1;
        int lastSeq = -1;
        ByteArrayOutputStream fragment = new ByteArrayOutputStream();
        /**
         * True between a start fragment and its end fragment; continuation fragments arriving
         * while it is false are ignored.
         */
        boolean fuOn;

        public Video(boolean hevc, Out out) {
            this.hevc = hevc;
            this.out = out;
        }

        /** sprop-* parameter sets from the SDP fmtp. */
        public void sprop(Track t) {
            // For H.265 only the first base64 entry of each of sprop-vps, sprop-sps and sprop-pps
            // is decoded. For H.264 the comma-separated sprop-parameter-sets list is sorted by NAL
            // type, 7 for SPS and 8 for PPS, and the first of each is kept.
            if (hevc) {
                vps = first(t.fmtp("sprop-vps"));
                sps = first(t.fmtp("sprop-sps"));
                pps = first(t.fmtp("sprop-pps"));
            } else {
                for (String s : t.fmtp("sprop-parameter-sets").split(",")) {
                    byte[] nal = CamRtsp.b64d(s);
                    if (nal == null || nal.length == 0) continue;
                    int type = nal[0] & 31;
                    if (type == 7 && sps == null) sps = nal;
                    else if (type == 8 && pps == null) pps = nal;
                }
            }
        }

        public static byte[] first(String sprop) {
            if (sprop.isEmpty()) return null;
            // Decodes only the first comma-separated entry; an empty attribute gives null.
            return CamRtsp.b64d(sprop.split(",")[0]);
        }

        public boolean ready() {
            // flush emits nothing until SPS and PPS, plus VPS for H.265, are known from the SDP or
            // in-band.
            return sps != null && pps != null && (!hevc || vps != null);
        }

        public void push(Rtp p) {
            // Sequence numbers wrap at 16 bits, so 65535 followed by 0 counts as in order.
            if (lastSeq >= 0 && (((lastSeq + 1) & 0xffff) != p.seq)) {
                broken = true; // lost packet: drop this partial access unit
            }
            lastSeq = p.seq;
            // A changed timestamp closes the previous access unit even without a marker bit.
            if (auTs != -1 && p.ts != auTs) {
                flush(); // timestamp roll = new access unit
            }
            auTs = p.ts;
            byte[] d = p.data;
            int o = p.off, n = p.len;
            if (!hevc) {
                int type = d[o] & 31;
                // The H.264 NAL type is the low 5 bits; 1 to 23 are single NAL units carried
                // whole.
                if (type >= 1 && type <= 23) {
                    nal(d, o, n);
                } else if (type == 24) { // STAP-A
                    int q = o + 1;
                    // Each aggregated NAL has a 16-bit size prefix after the 1-byte STAP-A header;
                    // a size running past the payload stops the loop and keeps the NALs already
                    // taken.
                    while (q + 2 <= o + n) {
                        int len = ((d[q] & 0xff) << 8) | (d[q + 1] & 0xff);
                        q += 2;
                        if (q + len > o + n) break;
                        nal(d, q, len);
                        q += len;
                    }
                } else if (type == 28 && n > 2) { // FU-A
                    int fuHeader = d[o + 1];
                    boolean end = (fuHeader & 0x40) != 0;
                    // S bit 0x80 starts a fragment and E bit 0x40 ends it.
                    if ((fuHeader & 0x80) != 0) {
                        fragment.reset();
                        // Rebuilds the NAL header from the indicator's F and NRI bits and the FU
                        // header's type: indicator 0x7C with FU header 0x85 gives 0x65, an IDR
                        // slice.
                        fragment.write((d[o] & 0xe0) | (fuHeader & 31));
                        fuOn = true;
                    }
                    // The first two bytes, indicator and FU header, are not part of the NAL
                    // payload.
                    if (fuOn) fragment.write(d, o + 2, n - 2);
                    if (end && fuOn) {
                        byte[] nal = fragment.toByteArray();
                        // A finished NAL goes through nal like a single one, so reassembled SPS
                        // and PPS are captured too.
                        nal(nal, 0, nal.length);
                        fuOn = false;
                    }
                }
            } else {
                // The H.265 type sits in bits 1 to 6 of the two-byte NAL header; values below 48
                // are single NAL units.
                int type = (d[o] >> 1) & 0x3f;
                if (type < 48) {
                    nal(d, o, n);
                } else if (type == 48) { // AP
                    // The AP payload header is 2 bytes, and then come size-prefixed NALs, as in
                    // STAP-A.
                    int q = o + 2;
                    while (q + 2 <= o + n) {
                        int len = ((d[q] & 0xff) << 8) | (d[q + 1] & 0xff);
                        q += 2;
                        if (q + len > o + n) break;
                        nal(d, q, len);
                        q += len;
                    }
                } else if (type == 49 && n > 3) { // FU
                    int fuHeader = d[o + 2];
                    boolean end = (fuHeader & 0x40) != 0;
                    if ((fuHeader & 0x80) != 0) {
                        fragment.reset();
                        // Keeps F and the high layer-id bit (0x81) from byte 0, puts the 6-bit
                        // type into bits 1 to 6, and copies byte 1 as is; 0x62 0x01 with FU header
                        // 0x93 gives 0x26 0x01, an IDR_W_RADL slice.
                        fragment.write((d[o] & 0x81) | ((fuHeader & 63) << 1));
                        fragment.write(d[o + 1]);
                        fuOn = true;
                    }
                    if (fuOn) fragment.write(d, o + 3, n - 3);
                    if (end && fuOn) {
                        byte[] nal = fragment.toByteArray();
                        nal(nal, 0, nal.length);
                        fuOn = false;
                    }
                }
            }
            // The marker bit ends the access unit at once, without waiting for the next timestamp.
            if (p.marker) flush();
        }

        public void nal(byte[] d, int off, int n) {
            // Parameter sets are copied and stored instead of going into the unit, and delimiters
            // are dropped. Every other NAL is appended after a 4-byte start code, and H.264 type 5
            // or H.265 types 16 to 21 mark the unit as key.
            if (n <= 0) return;
            if (!hevc) {
                int type = d[off] & 31;
                if (type == 7) { sps = copy(d, off, n); return; }
                if (type == 8) { pps = copy(d, off, n); return; }
                if (type == 9) return; // access unit delimiter
                if (type == 5) key = true;
            } else {
                int type = (d[off] >> 1) & 0x3f;
                if (type == 32) { vps = copy(d, off, n); return; }
                if (type == 33) { sps = copy(d, off, n); return; }
                if (type == 34) { pps = copy(d, off, n); return; }
                if (type == 35) return; // access unit delimiter
                if (type >= 16 && type <= 21) key = true;
            }
            accessUnit.write(0);
            accessUnit.write(0);
            accessUnit.write(0);
            accessUnit.write(1);
            accessUnit.write(d, off, n);
        }

        public void flush() {
            // Emits only a non-empty, gap-free unit once parameter sets are known; the state is
            // reset either way, so an incomplete unit is discarded rather than carried over.
            if (accessUnit.size() > 0 && !broken && ready()) {
                out.frame(accessUnit.toByteArray(), auTs, key);
            }
            accessUnit.reset();
            key = false;
            broken = false;
            auTs = -1;
        }

        /** Decoder csd buffers with start codes: SPS and PPS for H.264, one VPS+SPS+PPS buffer for H.265. */
        public byte[][] csd() {
            // Needs ready() to hold, since sc reads the length of each array.
            if (!hevc) return new byte[][] { sc(sps), sc(pps) };
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] p : new byte[][] { vps, sps, pps }) {
                byte[] sc = sc(p);
                all.write(sc, 0, sc.length);
            }
            return new byte[][] { all.toByteArray() };
        }

        /** Decoded {w,h} from the SPS, 1920x1080 when it can't be parsed. */
        public int[] size() {
            return hevc ? Sps.h265(sps) : Sps.h264(sps);
        }
    }

    /** Minimal exp-Golomb bit reader for the H.264/H.265 SPS size decode. */
    public static final class Sps {
        final byte[] data;
        int pos;

        public Sps(byte[] nal, int nalHeaderLen) {
            // Copies the bytes after the NAL header and drops each 0x03 that follows two zero
            // bytes, so 00 00 03 01 becomes 00 00 01 and the reader sees the raw SPS bits.
            ByteArrayOutputStream rbsp = new ByteArrayOutputStream(); // strip emulation prevention
            int zeros = 0;
            for (int i = nalHeaderLen; i < nal.length; i++) {
                int b = nal[i] & 0xff;
                if (zeros >= 2 && b == 3) { zeros = 0; continue; }
                rbsp.write(b);
                zeros = (b == 0) ? zeros + 1 : 0;
            }
            data = rbsp.toByteArray();
        }

        public int u(int bits) {
            int v = 0;
            for (int i = 0; i < bits; i++) {
                int byteIndex = pos >> 3;
                // Reads bits MSB first from pos; past the end it yields zeros instead of failing,
                // so a truncated SPS gives wrong sizes rather than an exception.
                v = (v << 1) | (byteIndex < data.length ? (data[byteIndex] >> (7 - (pos & 7))) & 1 : 0);
                pos++;
            }
            return v;
        }

        public int ue() { // unsigned exp-Golomb
            // Counts n leading zeros, then reads n more bits for a value of 2^n - 1 plus those
            // bits; 00111 gives n = 2 and 3 + 3 = 6. The cap of 32 ends the loop on a run of zeros
            // such as reading past the data.
            int n = 0;
            while (u(1) == 0 && n < 32) n++;
            if (n == 0) return 0;
            return (int) (((1L << n) - 1) + u(n));
        }

        public int se() { // signed exp-Golomb
            int k = ue();
            // Maps 1, 2, 3, 4 to 1, -1, 2, -2, and 0 stays 0.
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }

        /** {width, height} from an H.264 SPS NAL (incl. type byte), or 1920x1080 on failure. */
        public static int[] h264(byte[] sps) {
            try {
                Sps r = new Sps(sps, 1);
                int profile = r.u(8);
                r.u(16); // constraints + reserved + level
                r.ue(); // seq_parameter_set_id
                int chroma = 1;
                // These profile_idc values carry the chroma, bit-depth and scaling-matrix fields;
                // for the others chroma_format_idc stays 1, meaning 4:2:0.
                if (profile == 100 || profile == 110 || profile == 122 || profile == 244
                        || profile == 44 || profile == 83 || profile == 86 || profile == 118
                        || profile == 128 || profile == 138 || profile == 139 || profile == 134
                        || profile == 135) {
                    chroma = r.ue();
                    if (chroma == 3) r.u(1); // separate_colour_plane_flag
                    r.ue(); // bit_depth_luma_minus8
                    r.ue(); // bit_depth_chroma_minus8
                    r.u(1); // qpprime_y_zero_transform_bypass
                    if (r.u(1) == 1) { // seq_scaling_matrix
                        // The lists are parsed only to advance past them: six of 16 entries, then
                        // 2 or 6 of 64. Each is a run of se() deltas that stops updating once next
                        // reaches 0.
                        for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                            if (r.u(1) == 1) {
                                int size = i < 6 ? 16 : 64, last = 8, next = 8;
                                for (int j = 0; j < size; j++) {
                                    if (next != 0) next = (last + r.se() + 256) % 256;
                                    if (next != 0) last = next;
                                }
                            }
                        }
                    }
                }
                r.ue(); // log2_max_frame_num_minus4
                int pocType = r.ue();
                // POC type 0 has one more ue field, and type 1 has a flag, two offsets and a
                // counted list of offsets.
                if (pocType == 0) r.ue();
                else if (pocType == 1) {
                    r.u(1);
                    r.se();
                    r.se();
                    for (int i = 0, n = r.ue(); i < n; i++) r.se();
                }
                r.ue(); // max_num_ref_frames
                r.u(1); // gaps_in_frame_num
                // Both sizes are stored minus one; the height counts map units, which are field
                // pairs when frame_mbs_only is 0, hence the factor (2 - frameMbsOnly).
                int mbWidth = r.ue() + 1, mbHeight = r.ue() + 1;
                int frameMbsOnly = r.u(1);
                if (frameMbsOnly == 0) r.u(1); // mb_adaptive_frame_field
                r.u(1); // direct_8x8
                int cropL = 0, cropR = 0, cropT = 0, cropB = 0;
                if (r.u(1) == 1) {
                    cropL = r.ue();
                    cropR = r.ue();
                    cropT = r.ue();
                    cropB = r.ue();
                }
                // Crop offsets are in chroma units: 2 across for 4:2:0 and 4:2:2, and 2 down only
                // for 4:2:0. For 120x68 macroblocks, frame-only, 4:2:0 with cropB 4, the result is
                // 1920 x (1088 - 8) = 1080.
                int cx = chroma == 0 || chroma == 3 ? 1 : 2;
                int cy = chroma == 0 ? 1 : (chroma == 1 ? 2 : 1);
                int width = mbWidth * 16 - (cropL + cropR) * cx;
                int height = (2 - frameMbsOnly) * mbHeight * 16 - (cropT + cropB) * cy * (2 - frameMbsOnly);
                return new int[] { width, height };
            } catch (Exception e) {
                // A null or malformed SPS throws inside the parse and falls back to this size.
                return new int[] { 1920, 1080 };
            }
        }

        /** {width, height} from an H.265 SPS NAL (incl. type bytes), or 1920x1080 on failure. */
        public static int[] h265(byte[] sps) {
            try {
                Sps r = new Sps(sps, 2);
                r.u(4); // sps_video_parameter_set_id
                // These three bits give how many sub-layer flag pairs follow the general profile
                // and level.
                int maxLayers = r.u(3);
                r.u(1); // sps_temporal_id_nesting_flag
                // profile_tier_level (general part, then per-sublayer flags)
                r.u(8); // general_profile_space + tier + idc(5)
                r.u(32); // compat flags
                r.u(32); r.u(16); // constraint indicator flags (48 bits)
                r.u(8); // general_level_idc
                boolean[] profilePresent = new boolean[8], levelPresent = new boolean[8];
                for (int i = 0; i < maxLayers; i++) {
                    profilePresent[i] = r.u(1) == 1;
                    levelPresent[i] = r.u(1) == 1;
                }
                // When any pairs exist they are padded to 8 with 2 reserved bits each, so a value
                // of 1 reads one pair and then seven reserved pairs.
                if (maxLayers > 0) for (int i = maxLayers; i < 8; i++) r.u(2); // reserved
                for (int i = 0; i < maxLayers; i++) {
                    // A present sub-layer profile takes 88 bits and a present level 8 bits.
                    if (profilePresent[i]) { r.u(32); r.u(32); r.u(24); }
                    if (levelPresent[i]) r.u(8);
                }
                r.ue(); // seq_parameter_set_id
                int chroma = r.ue();
                if (chroma == 3) r.u(1);
                int width = r.ue(); // pic_width_in_luma_samples
                int height = r.ue();
                if (r.u(1) == 1) { // conformance window
                    int l = r.ue(), right = r.ue(), t = r.ue(), b = r.ue();
                    // Conformance offsets are in chroma units as well; 1920x1088 with a bottom
                    // offset of 4 in 4:2:0 gives 1920x1080.
                    int cx = (chroma == 1 || chroma == 2) ? 2 : 1;
                    int cy = chroma == 1 ? 2 : 1;
                    width -= (l + right) * cx;
                    height -= (t + b) * cy;
                }
                return new int[] { width, height };
            } catch (Exception e) {
                return new int[] { 1920, 1080 };
            }
        }
    }

    /** AAC-hbr (RFC 3640): splits each RTP payload into its raw AAC access units. */
    public static final class Aac {
        final int chans, sizeLen, idxLen, rate;
        final byte[] config;

        public Aac(Track t) {
            // With no fmtp values the AAC-hbr sizes of 13 size bits and 3 index bits are used.
            sizeLen = CamQr.num(t.fmtp("sizelength"), 13);
            idxLen = CamQr.num(t.fmtp("indexlength"), 3);
            config = hexd(t.fmtp("config"));
            // Rate and channels come from the config when it decodes, and otherwise from the SDP
            // clock and channel count.
            int[] cfg = ascInfo(config, t.clock, t.chans);
            rate = cfg[0];
            chans = cfg[1];
        }

        public List<byte[]> push(Rtp p) {
            List<byte[]> out = new ArrayList<>();
            byte[] d = p.data;
            int o = p.off, n = p.len;
            if (n < 2) return out;
            if (sizeLen + idxLen <= 0) return out;
            // The payload starts with the bit length of the AU headers, followed by the headers,
            // followed by the AU data back to back.
            int headerBits = ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff);
            int pos = o + 2 + (headerBits + 7) / 8; // skip the AU header section
            // Each header is sizeLen bits of size and then idxLen bits of index; 16 header bits
            // with 13 + 3 give one AU whose size is the top 13 bits of the next two bytes.
            int count = headerBits / (sizeLen + idxLen);
            int p0 = o + 2; // read the au-header section bit by bit
            long bits = 0;
            int have = 0, idx = p0;
            for (int i = 0; i < count; i++) {
                while (have < sizeLen + idxLen) {
                    bits = (bits << 8) | (d[idx++] & 0xff);
                    have += 8;
                }
                int size = (int) ((bits >> (have - sizeLen)) & ((1 << sizeLen) - 1));
                have -= sizeLen + idxLen;
                // Only the unread bits are kept, so the long never overflows across headers.
                bits &= (have > 0) ? (1L << have) - 1 : 0;
                // An AU that would run past the payload ends the list; earlier ones are still
                // returned.
                if (pos + size > o + n) break;
                out.add(copy(d, pos, size));
                pos += size;
            }
            return out;
        }

        /** Raw AudioSpecificConfig bytes → {sample rate, channel config}. */
        public static int[] ascInfo(byte[] config, int clk, int ch) {
            int[] table = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
            if (config == null || config.length < 2) return new int[] { clk, ch };
            // The frequency index spans the low 3 bits of byte 0 and the top bit of byte 1, and
            // the channel config sits in the next 4 bits; config 12 10 gives index 4, that is
            // 44100, and 2 channels.
            int idx = ((config[0] & 7) << 1) | ((config[1] & 0xff) >> 7);
            int cc = ((config[1] & 0xff) >> 3) & 15;
            // Index values outside the table, and a channel config of 0, fall back to the SDP
            // values.
            return new int[] { idx < 13 ? table[idx] : clk, cc != 0 ? cc : ch };
        }
    }

    // =========================================================================
    // G.711 decoding and parameter-set helpers
    // =========================================================================

    public static byte[] g711(byte[] d, int off, int len, boolean alaw) {
        // Each 8-bit G.711 byte becomes one 16-bit little-endian sample, so the output is twice
        // len.
        byte[] pcm = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            int s = alaw ? alaw(d[off + i]) : ulaw(d[off + i]);
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public static int alaw(byte b) {
        // XOR with 0x55 restores the inverted bits; bits 4 to 6 are the segment and the low 4 bits
        // the step, and bit 7 set means positive.
        int v = (b & 0xff) ^ 0x55;
        int seg = (v & 0x70) >> 4;
        int t = (v & 0x0f) << 4;
        t = seg == 0 ? t + 8 : ((t + 0x108) << (seg - 1));
        return (v & 0x80) != 0 ? t : -t;
    }

    public static int ulaw(byte b) {
        // mu-law bytes are stored inverted; after inversion the 0x84 bias is added to the shifted
        // mantissa and taken off again, and bit 7 chooses the sign.
        int v = ~(b & 0xff);
        int t = ((v & 0x0f) << 3) + 0x84;
        t <<= (v & 0x70) >> 4;
        return (v & 0x80) != 0 ? (0x84 - t) : (t - 0x84);
    }

    public static byte[] hexd(String h) {
        if (h == null || h.length() < 2) return null;
        // Two hex digits per byte, with an odd last digit ignored; "1210" gives 0x12 0x10, and a
        // pair that is not hex, or input shorter than 2, gives null.
        byte[] r = new byte[h.length() / 2];
        try {
            for (int i = 0; i < r.length; i++) {
                r[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (Exception e) { return null; }
        return r;
    }

    /** Standard base64 (with - _ url-safe variants). No android.util dependency. */
    public static byte[] b64d(String s) {
        if (s == null) return null;
        String cleaned = s.trim().replace('-', '+').replace('_', '/');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        // Collects 6 bits per symbol and writes a byte whenever 8 are pending; characters outside
        // the alphabet, such as whitespace, are skipped, and the first '=' ends decoding. "Z0I="
        // gives 0x67 0x42.
        for (int i = 0; i < cleaned.length(); i++) {
            int c = cleaned.charAt(i);
            int d;
            if (c >= 'A' && c <= 'Z') d = c - 'A';
            else if (c >= 'a' && c <= 'z') d = c - 'a' + 26;
            else if (c >= '0' && c <= '9') d = c - '0' + 52;
            else if (c == '+') d = 62;
            else if (c == '/') d = 63;
            else if (c == '=') break;
            else continue;
            buf = (buf << 6) | d;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buf >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
