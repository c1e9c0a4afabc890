package in.valberen.app;

import android.view.View;

/** Warranty lookup by serial number: the Home card and its page. */
final class Warranty {
    static View homeCard(MainActivity a) { return new View(a); }

    static void open(MainActivity a) { }
}
