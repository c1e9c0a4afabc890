package in.valberen.app;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/** One DVR/camera and the rules for turning its address into stream or playback URLs. */
final class CamDev {
	String id = "", name = "", brand = "auto", host = "";
	String user = "admin", pass = "", serial = "", model = "";
	String custom = "";
	int rtsp = 554, http = 80, channels = 4;
	boolean alerts = false, tcp = true;
	/** One stream address per camera found over ONVIF. */
	List<String[]> onvif = new ArrayList<String[]>();
	/** Brand whose playback URLs are used; empty means the device brand. */
	String playbackBrand = "";
	/** Remote address (optionally with a port) used by away(). */
	String remote = "", cloud = "";
	/** Forwarded RTSP port for the remote address; 0 means none. */
	int remoteRtsp = 0;

	static final String[] BRANDS =
		{"auto", "hik", "dahua", "uniview", "xm", "tvt", "onvif", "custom"};
	static final String[] BRAND_NAMES = {
		"Find automatically", "Hikvision / Prama / HiLook / EZVIZ",
		"CP Plus / Dahua / Imou", "Uniview", "XMEye / AHD cloud DVR",
		"TVT / Provision", "ONVIF (any brand)", "Custom RTSP address"};

	/** Dahua-family time format: yyyy_MM_dd_HH_mm_ss */
	public static String dahuaTime(Calendar c) {
		// Calendar months start at 0, hence the +1; e.g. fields 2024, 0, 7, 9, 5, 3 give
		// 2024_01_07_09_05_03.
		return String.format(Locale.US, "%04d_%02d_%02d_%02d_%02d_%02d",
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	public static String hikTime(Calendar c) {
		// Fields are read in the Calendar's own time zone; the trailing Z is appended as text.
		return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ",
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** Name shown for a stored brand key (unknown keys are shown as-is). */
	public static String brandName(String key) {
		for (int i = 0; i < BRANDS.length; i++)
			if (BRANDS[i].equals(key)) return BRAND_NAMES[i];
		return key;
	}

	public static String hidePass(String url) {
		if (url == null) return "";
		return url.replaceAll("(rtsp://[^:/@]*:)[^@/]*@", "$1\u2022\u2022\u2022\u2022@")
				.replaceAll("password=[^&]*", "password=\u2022\u2022\u2022\u2022");
	}

	public static String enc(String s) {
		try {
			// URLEncoder does form encoding, turning spaces into "+"; a literal "+" was already
			// escaped as %2B, so only spaces become %20, e.g. "a b+c" gives "a%20b%2Bc".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
		} catch (Exception e) { return ""; }
	}

	public String auth() {
		// With no user name no credentials are sent at all, even if a password is set.
		if (user.isEmpty()) return "";
		return enc(user) + (pass.isEmpty() ? "" : ":" + enc(pass)) + "@";
	}

	/** host:port, bracketing IPv6 literals and keeping the default port hidden. */
	public String hostPort(int port, int def) {
		String h = host.trim();
		// A bare IPv6 literal gets brackets.
		if (h.indexOf(':') >= 0 && h.indexOf('.') < 0 && !h.startsWith("["))
			h = "[" + h + "]";
		// A port of 0 or the default adds no suffix, e.g. 554 gives "h" and 8554 gives "h:8554".
		return h + (port > 0 && port != def ? ":" + port : "");
	}

	public String base() { return "rtsp://" + auth() + hostPort(rtsp, 554); }

	/** True when the device can be played back at all. */
	public boolean canPlayback() {
		// Custom devices have no playback layout of their own, so they need an explicit playback
		// brand.
		return !(brand.equals("custom") && playbackBrand.isEmpty());
	}

	public CamDev copy() {
		CamDev c = new CamDev();
		c.id = id; c.name = name; c.brand = brand; c.host = host;
		c.user = user; c.pass = pass; c.serial = serial; c.model = model;
		c.custom = custom; c.rtsp = rtsp; c.http = http; c.channels = channels;
		c.alerts = alerts; c.tcp = tcp; c.playbackBrand = playbackBrand;
		c.remote = remote; c.cloud = cloud; c.remoteRtsp = remoteRtsp;
		for (String[] s : onvif) c.onvif.add(s.clone()); // copy each stream row too
		return c;
	}

	/** Fills a brand template: {ch} {ch0} {user} {pass} {s}, credentials encoded for a URL. */
	public String fill(String tpl, int ch, boolean sub) {
		// {ch0} is the zero-based channel, e.g. channel 3 gives 2; the login is added afterwards
		// only when the template carries none.
		String u = tpl.replace("{ch}", ch + "").replace("{ch0}", ch - 1 + "")
				.replace("{user}", enc(user))
				.replace("{pass}", enc(pass))
				.replace("{s}", sub ? "1" : "0");
		return withAuth(u);
	}

	/** True when the settings are enough to try an automatic connection. */
	public boolean ready() {
		if (host.trim().length() > 0) return true;
		return brand.equals("custom") && custom.startsWith("rtsp://");
	}

	/** A copy of this device aimed at the remote address: the host and RTSP port are
	 *  replaced, also in each saved ONVIF stream address. */
	public CamDev away() {
		CamDev c = copy();
		if (remote.isEmpty()) return c;
		String h = remote.trim().replaceFirst("(?i)^(https?|rtsp)://", "").replaceFirst("/.*$", "");
		// Only a single host:port pair is split; IPv6 literals and bracketed hosts are kept whole
		// as the host.
		if (h.matches("[^:\\[\\]]+:\\d+")) {
			String[] hp = h.split(":");
			h = hp[0];
			// A port in the remote address is used unless a forwarded RTSP port is set.
			if (remoteRtsp <= 0) c.rtsp = CamQr.num(hp[1], c.rtsp);
		}
		c.host = h;
		if (remoteRtsp > 0) c.rtsp = remoteRtsp;
		// Aim each saved ONVIF stream at the new host and port as well, keeping its path.
		ArrayList<String[]> all = new ArrayList<String[]>();
		for (String[] u : c.onvif) {
			String[] r = new String[u.length];
			// Keeps the scheme and any login, replacing only the host and optional port; null
			// entries stay null.
			for (int i = 0; i < u.length; i++)
				r[i] = u[i] == null ? null
						: u[i].replaceFirst("^(rtsp://(?:[^@/]*@)?)[^/:]+(?::\\d+)?",
								"$1" + Matcher.quoteReplacement(c.hostPort(c.rtsp, 554)));
			all.add(r);
		}
		c.onvif = all;
		return c;
	}

	/** Puts the saved login into a camera address that does not carry one. */
	public String withAuth(String u) {
		if (u == null || !u.startsWith("rtsp://")) return u == null ? "" : u;
		String rest = u.substring(7);
		int s = rest.indexOf('/');
		String authority = s < 0 ? rest : rest.substring(0, s);
		// The authority is the text before the first slash; an address that already has a login is
		// returned unchanged.
		if (authority.contains("@") || user.isEmpty()) return u;
		return "rtsp://" + auth() + rest;
	}

	/** Live stream address for a channel, main or sub stream. */
	public String live(int ch, boolean sub) {
		if (ch < 1) ch = 1;
		switch (brand) {
			// Channel number times 100, plus 1 for main or 2 for sub, e.g. channel 3 sub gives
			// 302.
			case "hik":   return base() + "/Streaming/Channels/" + (ch * 100 + (sub ? 2 : 1));
			case "uniview": return base() + "/unicast/c" + ch + "/s" + (sub ? 1 : 0) + "/live";
			// This family takes the login as path parameters rather than before the host, encoded
			// like every other login in an address.
			case "xm":    return "rtsp://" + hostPort(rtsp, 554)
					+ "/user=" + enc(user) + "&password=" + enc(pass) + "&channel=" + ch
					+ "&stream=" + (sub ? 1 : 0) + ".sdp?real_stream";
			case "dahua": return base() + "/cam/realmonitor?channel=" + ch + "&subtype=" + (sub ? 1 : 0);
			case "tvt":   return base() + "/chID=" + ch + "&streamType=" + (sub ? "sub" : "main");
			case "onvif": {
				if (onvif.isEmpty()) return "";
				// Channels beyond the saved list reuse the last saved stream.
				String[] s = onvif.get(Math.min(ch, onvif.size()) - 1);
				// The sub stream falls back to the main address when none was saved.
				String u = (sub && s.length > 1 && s[1] != null && !s[1].isEmpty()) ? s[1] : s[0];
				return withAuth(u);
			}
			case "custom": return fill(custom, ch, sub);
		}
		// Unknown brands, including "auto", use the Hikvision layout.
		return base() + "/Streaming/Channels/" + (ch * 100 + (sub ? 2 : 1));
	}

	/** RTSP playback address for a channel and time window (main stream). */
	public String playback(int ch, Calendar from, int minutes) {
		Calendar to = (Calendar) from.clone();
		// The window is always at least one minute long.
		to.add(Calendar.MINUTE, Math.max(1, minutes));
		switch (effectivePlaybackBrand()) {
			case "hik":   return base() + "/Streaming/tracks/" + (ch * 100 + 1)
					+ "?starttime=" + hikTime(from) + "&endtime=" + hikTime(to);
			case "dahua": return base() + "/cam/playback?channel=" + ch + "&subtype=0"
					+ "&starttime=" + dahuaTime(from) + "&endtime=" + dahuaTime(to);
			case "uniview": {
				// Uniview takes start and end as whole Unix seconds.
				long start = from.getTimeInMillis() / 1000;
				long stop = to.getTimeInMillis() / 1000;
				return base() + "/c" + ch + "/b" + start + "/e" + stop + "/replay/";
			}
			case "tvt": {
				return base() + "/chID=" + ch
						+ "&date=" + String.format(Locale.US, "%04d-%02d-%02d",
								from.get(Calendar.YEAR), from.get(Calendar.MONTH) + 1,
								from.get(Calendar.DAY_OF_MONTH))
						+ "&time=" + String.format(Locale.US, "%02d:%02d:%02d",
								from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE),
								from.get(Calendar.SECOND))
						+ "&timelen=" + Math.max(60, minutes * 60)
						+ "&streamType=main&action=playback";
			}
		}
		// Brands without a playback layout give an empty address.
		return "";
	}

	/** The brand used for playback: the explicit choice, else the device brand if it has playback. */
	public String effectivePlaybackBrand() {
		if (!playbackBrand.isEmpty()) return playbackBrand;
		for (String b : PLAYBACK_BRANDS) if (b.equals(brand)) return brand;
		return "";
	}

	static final String[] PLAYBACK_BRANDS = { "hik", "dahua", "uniview", "tvt" };

	/** Path to fetch a still snapshot for a channel; empty for brands without one. */
	public String snapshotPath(int ch) {
		switch (brand) {
			case "hik":   return "/ISAPI/Streaming/channels/" + (ch * 100 + 1) + "/picture";
			case "dahua": return "/cgi-bin/snapshot.cgi?channel=" + ch;
			// Uniview numbers channels from 0, so channel 1 is Channels/0.
			case "uniview": return "/LAPI/V1.0/Channels/" + (ch - 1) + "/Media/Video/Streams/0/Snapshot";
		}
		return "";
	}
}
