package in.valberen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-syncs the CCTV watch when the broadcast arrives (e.g. after boot). */
public class CctvBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // Any failure is swallowed, so nothing is thrown out of onReceive.
        try {
            if (D.P == null) D.init(c.getApplicationContext());
            CctvService.syncWatch(c.getApplicationContext());
        } catch (Throwable ignored) {}
    }
}
