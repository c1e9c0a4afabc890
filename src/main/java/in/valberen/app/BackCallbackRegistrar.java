/*
 * Registers the given back callback at default priority on the given dispatcher; MainActivity
 * calls it only on API 33+, routing back events to goBack.
 */
package in.valberen.app;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Registers the back callback on API 33+. Kept in its own class so the Android 13 types are
 * only loaded on devices that have them.
 */
public abstract class BackCallbackRegistrar {
    public static void register(OnBackInvokedDispatcher disp, OnBackInvokedCallback cb) {
        disp.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
    }
}
