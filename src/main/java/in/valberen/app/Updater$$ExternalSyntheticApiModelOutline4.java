/*
 * Gathers one-line static wrappers around Android platform calls: starting a foreground service,
 * creating or copying AudioFocusRequest builders, giving up audio focus, building a notification
 * for a channel id, and creating three notification channels with fixed ids, names and importance
 * levels. The methods share no state and need no call order. Each non-empty method either returns
 * a new platform object or forwards to one method on its argument.
 */
package in.valberen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract /* synthetic */ class Updater$$ExternalSyntheticApiModelOutline4 {
    public static /* synthetic */ void m(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static /* synthetic */ void m(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    public static /* synthetic */ NotificationChannel m() {
        // A low-importance channel shows silently.
        return new NotificationChannel("cctv_rec", "Saving CCTV video", NotificationManager.IMPORTANCE_LOW);
    }

    public static /* synthetic */ NotificationChannel m$1() {
        // A high-importance channel makes a sound and can pop up.
        return new NotificationChannel("cctv_motion", "CCTV motion alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ NotificationChannel m$2() {
        // IMPORTANCE_MIN is the least intrusive level.
        return new NotificationChannel("cctv_watch", "CCTV motion watch (always on)", NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * The notification only appears if a channel with the id str has been registered, such as one
     * of the three created above.
     */
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    /**
     * Focus is released for the same request object that was used to gain it, so callers must keep
     * that object.
     */
    public static /* synthetic */ void m(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }
}
