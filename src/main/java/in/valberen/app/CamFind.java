package in.valberen.app;

import java.util.ArrayList;
import java.util.List;

/** Finds and identifies DVR/NVR recorders: port probes, web identification, ONVIF and LAN discovery. */
final class CamFind {
    static final class Found {
        String host = "", brand = "auto", model = "", serial = "", how = "";
        int http, rtsp;
        boolean activated = true;
        String label() { return host; }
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

    static boolean open(String host, int port, int timeoutMs) { return false; }

    static Info identify(String host, int httpPort, String user, String pass) { return new Info(); }

    static List<Found> discover(CamAuto.Progress p) { return new ArrayList<>(); }

    static Onvif onvif(String host, int port, String user, String pass) { return new Onvif(); }

    static String val(String text, String key) { return ""; }

    static String tag(String xml, String name) { return ""; }

    static boolean sameSerial(String a, String b) { return false; }
}
