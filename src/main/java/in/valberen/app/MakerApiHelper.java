/*
 * Collects single-call wrappers around platform APIs from newer API levels. Maker.save calls
 * downloadsUri only after its own API 29 check, and the remaining wrappers likewise suit only
 * devices that provide those calls.
 */
package in.valberen.app;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.provider.MediaStore;

/** Small wrappers around platform calls from newer API levels. */
public abstract class MakerApiHelper {

    public static Uri downloadsUri() {
        return MediaStore.Downloads.getContentUri("external_primary");
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint() {
        // The no-argument form builds a 1280 × 720 at 60 fps performance point.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint(int w, int h, int fps) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(w, h, fps);
    }

    public static void noop() {}

    public static void setCapturePolicy(AudioAttributes.Builder b, int policy) {
        b.setAllowedCapturePolicy(policy);
    }

    public static void startForeground(CctvService s, Notification n) {
        // Starts the service in the foreground with CctvService.N_FG as the notification id and
        // the special-use service type.
        s.startForeground(CctvService.N_FG, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
