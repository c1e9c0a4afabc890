package in.valberen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the CCTV jobs rest on: stream and playback addresses, setup codes, RTP depayloading, recorder answers. */
@RunWith(RobolectricTestRunner.class)
public class CamRulesTest {
    @Test
    public void streamAndPlaybackAddressesPerBrand() {
        CamDev d = new CamDev();
        d.host = "nvr.local"; d.pass = "p@ss"; d.rtsp = 8554;
        Calendar t = new GregorianCalendar(2024, 0, 7, 9, 5, 3);
        long s = t.getTimeInMillis() / 1000;
        String b = "rtsp://admin:p%40ss@nvr.local:8554";
        String[][] want = {
            { "hik", b + "/Streaming/Channels/302", b + "/Streaming/tracks/301?starttime=20240107T090503Z&endtime=20240107T091003Z" },
            { "dahua", b + "/cam/realmonitor?channel=3&subtype=1",
                b + "/cam/playback?channel=3&subtype=0&starttime=2024_01_07_09_05_03&endtime=2024_01_07_09_10_03" },
            { "uniview", b + "/unicast/c3/s1/live", b + "/c3/b" + s + "/e" + (s + 300) + "/replay/" },
            { "xm", "rtsp://nvr.local:8554/user=admin&password=p%40ss&channel=3&stream=1.sdp?real_stream", "" },
            { "tvt", b + "/chID=3&streamType=sub", b + "/chID=3&date=2024-01-07&time=09:05:03&timelen=300&streamType=main&action=playback" },
            { "auto", b + "/Streaming/Channels/302", "" } };
        for (String[] w : want) {
            d.brand = w[0];
            assertEquals(w[1], d.live(3, true));
            assertEquals(w[2], d.playback(3, t, 5));
        }
        d.brand = "onvif";
        d.onvif.add(new String[] { "rtsp://nvr.local/main1", "" });
        assertEquals("rtsp://admin:p%40ss@nvr.local/main1", d.live(2, true));
        d.brand = "custom";
        d.custom = "rtsp://nvr.local/ch{ch}/{s}";
        assertEquals("rtsp://admin:p%40ss@nvr.local/ch2/1", d.live(2, true));
        assertFalse(d.canPlayback());
    }

    @Test
    public void setupCodesAndCameraAddresses() {
        CamQr.Result q = CamQr.parse("shreecam:h=nvr.local;w=8899;r=10554;b=hik;u=admin;p=Cam%232024;c=99;n=Shop%20Front;s=D12345678;t=0");
        CamDev d = q.d;
        assertEquals("nvr.local 8899 10554 hik Cam#2024 64 Shop Front D12345678 false",
            d.host + " " + d.http + " " + d.rtsp + " " + d.brand + " " + d.pass + " " + d.channels + " " + d.name + " " + d.serial + " " + d.tcp);
        assertTrue(q.hasHost && q.hasPass && q.hasSerial);
        assertEquals(CamQr.make(d, true), CamQr.make(CamQr.parse(CamQr.make(d, true)).d, true));
        d = CamQr.parse("rtsp://guest:a:b@cam.local:7070/cam/realmonitor?channel=1&subtype=0").d;
        assertEquals("dahua guest a:b cam.local 7070", d.brand + " " + d.user + " " + d.pass + " " + d.host + " " + d.rtsp);
        d = CamQr.parse("rtsp://cam.local/video.h264").d;
        assertEquals("custom rtsp://cam.local/video.h264 1", d.brand + " " + d.custom + " " + d.channels);
        d = CamQr.parse("SN:4G0123PAZ00001 DT:DH-XVR5104").d;
        assertEquals("dahua 4G0123PAZ00001 DH-XVR5104", d.brand + " " + d.serial + " " + d.model);
        q = CamQr.parse("Welcome to our shop");
        assertFalse(q.hasHost || q.hasSerial);
    }

    @Test
    public void depayloadsH264IntoAccessUnits() {
        byte[] sps = hex("6742c00ad9020bf97011000003000100000300140f122648"), pps = hex("68cb83cb20");
        byte[] idr = new byte[3000];
        for (int i = 0; i < idr.length; i++) idr[i] = (byte) (i * 7 + 1);
        idr[0] = 0x65;
        List<Object[]> out = new ArrayList<>();
        CamRtsp.Video v = new CamRtsp.Video(false, (au, ts, key) -> out.add(new Object[] { au, ts, key }));
        CamRtsp.Track tr = new CamRtsp.Track();
        tr.fmtp = "packetization-mode=1;sprop-parameter-sets=Z0LACtkCC/lwEQAAAwABAAADABQPEiZI,aMuDyyA=";
        v.sprop(tr);
        assertArrayEquals(sps, v.sps);
        assertArrayEquals(pps, v.pps);
        assertArrayEquals(new int[] { 128, 72 }, v.size());
        // STAP-A with the parameter sets, the key frame in three FU-A parts, then one P slice
        v.push(rtp(1, 0, false, cat(new byte[] { 24, 0, (byte) sps.length }, sps, new byte[] { 0, (byte) pps.length }, pps)));
        for (int k = 0, o = 1; o < idr.length; k++, o += 1200) {
            int end = Math.min(idr.length, o + 1200);
            byte[] fu = { 0x7c, (byte) ((o == 1 ? 0x80 : 0) | (end == idr.length ? 0x40 : 0) | 5) };
            v.push(rtp(2 + k, 0, end == idr.length, cat(fu, java.util.Arrays.copyOfRange(idr, o, end))));
        }
        v.push(rtp(5, 9000, true, new byte[] { 0x41, 1, 2, 3 }));
        // a lost packet drops its access unit
        v.push(rtp(7, 18000, true, new byte[] { 0x41, 4, 5, 6 }));
        assertEquals(2, out.size());
        assertArrayEquals(cat(new byte[] { 0, 0, 0, 1 }, idr), (byte[]) out.get(0)[0]);
        assertEquals(true, out.get(0)[2]);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x41, 1, 2, 3 }, (byte[]) out.get(1)[0]);
        assertEquals(false, out.get(1)[2]);
    }

    @Test
    public void readsRecorderAnswers() {
        String alert = "<EventNotificationAlert xmlns=\"x\"><channelID>3</channelID><eventType>VMD</eventType>"
            + "<ns:eventState a=\"1\"> active </ns:eventState></EventNotificationAlert>";
        assertEquals("VMD active 3 ", CamFind.tag(alert, "eventType") + " " + CamFind.tag(alert, "eventState") + " "
            + CamFind.tag(alert, "channelID") + " " + CamFind.tag(alert, "dynChannelID"));
        assertEquals("rtsp://h/cam?channel=1&subtype=0", CamFind.tag("<tt:Uri>rtsp://h/cam?channel=1&amp;subtype=0</tt:Uri>", "Uri"));
        assertEquals("554", CamFind.val("table.RTSP.Enable=true\r\ntable.RTSP.Port=554\r\n", "table.RTSP.Port"));
        assertEquals("", CamFind.val("table.RTSP.Enable=true", "table.RTSP.Port"));
        assertTrue(CamFind.sameSerial("d12345678", "DS-7604NI-K10420240101CCWRD12345678WCVU"));
        assertFalse(CamFind.sameSerial("", "DS-7604NI-K1"));
        assertFalse(CamFind.sameSerial("D12345679", "DS-7604NI-K10420240101CCWRD12345678WCVU"));
    }

    static CamRtsp.Rtp rtp(int seq, long ts, boolean marker, byte[] payload) {
        CamRtsp.Rtp r = new CamRtsp.Rtp();
        r.seq = seq; r.ts = ts; r.marker = marker; r.data = payload; r.len = payload.length;
        return r;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    static byte[] hex(String h) { return CamRtsp.hexd(h); }
}
