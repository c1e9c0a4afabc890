/*
 * Keeps one HTTP GET open to a Hikvision or Dahua device's event address and turns the motion
 * reports it streams into per-channel on and off calls on a listener. loop() calls once()
 * repeatedly and waits longer after each failure. once() connects, retries a single time with
 * Basic or Digest credentials after a 401, and hands the body to read(), unwrapping chunked
 * framing if needed. read() parses Dahua text lines or Hikvision XML blocks and passes motion
 * reports to fire(), which works with idle() to track on[] and lastActive[] for each channel.
 * stop() clears run and closes the current socket so that a blocked connect or read in another
 * thread ends.
 */
package in.valberen.app;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches a Hikvision or Dahua device's motion events over one long HTTP connection
 * and reports changes to a listener.
 */
final class CamEvents {

	public interface Listener {
		void motion(int channel, boolean on);
		void state(String s);
	}

	final CamDev device;
	final Listener listener;
	volatile boolean run = true;
	volatile Socket sock;

	/** Milliseconds without an active report after which motion is treated as over. */
	private static final long HOLD = 8000;
	/**
	 * Indexed by channel 1 to 64, so slot 0 is never used.
	 */
	final long[] lastActive = new long[65];
	final boolean[] on = new boolean[65];

	public CamEvents(CamDev d, Listener l) { device = d; listener = l; }

	/** True for the families where a subscription can be expected to work. */
	public static boolean supported(CamDev d) {
		return d.brand.equals("hik") || d.brand.equals("dahua");
	}

	public void stop() {
		run = false;
		try {
			if (sock != null) sock.close();
		} catch (Exception ignored) {}
	}

	/** Maintains the subscription, reconnecting with a growing pause. */
	public void loop() {
		int fails = 0;
		while (run) {
			try {
				once();
				fails = 0;
			} catch (Exception e) {
				fails++;
				if (listener != null) listener.state("offline");
			}
			if (!run) break;
			try {
				// The pause grows by 3 s per consecutive failure, up to one minute. After a
				// success it is 3 s, after 5 failures 15 s, and after 20 or more 60 s.
				Thread.sleep(Math.min(60000, 3000L * (fails < 1 ? 1 : fails)));
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public String path() {
		if (device.brand.equals("hik"))
			return "/ISAPI/Event/notification/alertStream";
		return "/cgi-bin/eventManager.cgi?action=attach&codes=%5BVideoMotion%5D&heartbeat=30";
	}

	/** One connection: answers a 401 challenge once, then reads events until the stream ends. */
	public void once() throws IOException, NoSuchAlgorithmException {
		String path = path();
		String auth = null;
		// At most two connections are made: the first without credentials, the second with a
		// header built from the first 401 challenge.
		for (int tries = 0; tries < 2 && run; tries++) {
			Socket s = new Socket();
			// Stored so stop() can close whichever socket is in use.
			sock = s;
			try {
				s.connect(new InetSocketAddress(device.host, device.http), 8000);
				// A stream silent this long is treated as dead.
				s.setSoTimeout(90000);
				OutputStream out = s.getOutputStream();
				StringBuilder req = new StringBuilder();
				req.append("GET ").append(path).append(" HTTP/1.1\r\nHost: ")
						.append(device.host).append(device.http == 80 ? "" : ":" + device.http)
						.append("\r\nUser-Agent: Northwind-CCTV/1.0\r\nAccept: */*\r\n")
						.append("Connection: keep-alive\r\n");
				if (auth != null) req.append("Authorization: ").append(auth).append("\r\n");
				req.append("\r\n");
				out.write(req.toString().getBytes(CamHttp.U8));
				out.flush();
				InputStream in = new BufferedInputStream(s.getInputStream());

				String status = CamHttp.line(in);
				if (status == null) throw new IOException("no answer");
				// The code is the second space-separated token, e.g. "HTTP/1.1 200 OK" gives 200.
				// A status line with no second token gives 0, which is then reported as
				// unsupported.
				int code = CamQr.num(status.split(" ").length > 1 ? status.split(" ")[1] : "0", 0);
				String challenge = "", enc = "";
				String line;
				while ((line = CamHttp.line(in)) != null && !line.isEmpty()) {
					String l = line.toLowerCase(Locale.US);
					// A Digest challenge replaces an earlier one, and otherwise the first is kept,
					// so Digest wins when several are offered. The value starts after the
					// 17-character header name.
					if (l.startsWith("www-authenticate:")
							&& (challenge.isEmpty() || l.contains("digest")))
						challenge = line.substring(17).trim();
					if (l.startsWith("transfer-encoding:")) enc = l;
				}
				// Only the first 401 is answered. The finally block closes this socket, and
				// continue opens a new one that sends the header.
				if (code == 401 && tries == 0) {
					auth = challenge.toLowerCase(Locale.US).startsWith("digest")
							? CamHttp.digest(challenge, "GET", path, device.user, device.pass)
							: "Basic " + CamHttp.b64((device.user + ":" + device.pass)
									.getBytes(CamHttp.U8));
					s.close();
					continue;
				}
				// A second 401 means the login was refused. Clearing run makes loop() exit instead
				// of retrying.
				if (code == 401) {
					if (listener != null) listener.state("login");
					run = false;
					return;
				}
				if (code != 200) {
					if (listener != null) listener.state("unsupported");
					throw new IOException("HTTP " + code);
				}
				if (listener != null) listener.state("on");
				InputStream body = enc.contains("chunked") ? new Chunked(in) : in;
				read(body);
				return;
			} finally {
				try { s.close(); } catch (Exception ignored) {}
			}
		}
	}

	/** Reads event lines until the stream ends or the watcher is stopped. */
	public void read(InputStream in) throws IOException {
		StringBuilder xml = new StringBuilder();
		String line;
		while (run && (line = CamHttp.line(in)) != null) {
			if (device.brand.equals("dahua")) {
				// Dahua sends one line per event: Code=VideoMotion;action=Start;index=0
				Matcher m = Pattern.compile("Code=VideoMotion;action=(\\w+);index=(\\d+)").matcher(line);
				// The Dahua index is zero-based, so index=0 becomes channel 1. Any action other
				// than Start clears motion.
				if (m.find()) fire(1 + CamQr.num(m.group(2), 0), m.group(1).equalsIgnoreCase("Start"));
				continue;
			}
			// Hikvision streams XML blocks separated by boundary text.
			xml.append(line).append('\n');
			// Only the text before the closing tag is parsed. The whole buffer is then emptied, so
			// anything after the tag on that line is dropped.
			int end = xml.indexOf("</EventNotificationAlert>");
			if (end >= 0) {
				String ev = xml.substring(0, end);
				xml.setLength(0);
				String type = CamFind.tag(ev, "eventType");
				String state = CamFind.tag(ev, "eventState");
				int ch = CamQr.num(CamFind.tag(ev, "channelID"), 0);
				// When channelID is missing or 0, dynChannelID is used instead, defaulting to 1.
				if (ch == 0) ch = CamQr.num(CamFind.tag(ev, "dynChannelID"), 1);
				if (type.equalsIgnoreCase("VMD") || type.equalsIgnoreCase("motionDetection"))
					fire(ch, state.equalsIgnoreCase("active"));
				else
					idle();
			} else if (xml.length() > 65536) {
				xml.setLength(0); // drop text that never closes an event
			}
		}
		// A stream that ends while still running counts as a failure, so loop() reconnects after a
		// pause.
		if (run) throw new IOException("closed");
	}

	public void fire(int ch, boolean now) {
		// Channels outside 1 to 64 are folded onto channel 1 to stay inside the arrays.
		if (ch < 1 || ch > 64) ch = 1;
		long t = System.currentTimeMillis();
		if (now) {
			// Each active report refreshes the hold timer, but the listener hears only
			// transitions, not repeats.
			lastActive[ch] = t;
			if (!on[ch]) { on[ch] = true; if (listener != null) listener.motion(ch, true); }
		} else if (on[ch]) {
			on[ch] = false;
			if (listener != null) listener.motion(ch, false);
		}
		idle();
	}

	/** Clears motion on any channel that has been quiet longer than HOLD. */
	public void idle() {
		long t = System.currentTimeMillis();
		for (int ch = 1; ch <= 64; ch++)
			if (on[ch] && t - lastActive[ch] > HOLD) {
				on[ch] = false;
				if (listener != null) listener.motion(ch, false);
			}
	}

	/** Undoes HTTP chunked framing. */
	public static final class Chunked extends InputStream {
		final InputStream in;
		/**
		 * Bytes left in the current chunk. A value of 0 means the next size line must be read.
		 */
		int left;

		public Chunked(InputStream in) { this.in = in; }

		@Override public int read() throws IOException {
			if (left == 0) {
				String h;
				try {
					// Skips the blank line that ends the previous chunk's data.
					do {
						h = CamHttp.line(in);
					} while (h != null && h.trim().isEmpty());
				} catch (Exception e) {
					throw new IOException(e.toString());
				}
				if (h == null) return -1;
				h = h.trim();
				int semi = h.indexOf(';');
				// Extensions after ';' are ignored. The size is hex, so "1a" means 26 bytes.
				if (semi >= 0) h = h.substring(0, semi);
				try {
					left = Integer.parseInt(h, 16);
				} catch (Exception e) {
					left = 0;
				}
				// A zero-size final chunk or an unreadable size ends the stream.
				if (left <= 0) return -1;
			}
			int b = in.read();
			if (b >= 0) left--;
			return b;
		}
	}
}
