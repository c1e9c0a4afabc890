package in.valberen.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a phone would: the host's part (key store and site stand-ins), then MainActivity,
 * and writes a screenshot of the first screen to target/screenshot.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        stub.Host.up();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(Long.getLong("launch.seconds", 4), TimeUnit.SECONDS);
        View root = a.getWindow().getDecorView();
        shot(root, "target/screenshot.png");
        // On a first run the tour covers Home; a user's tap on Skip shows Home, kept as target/home.png.
        ArrayList<View> skip = new ArrayList<>();
        root.findViewsWithText(skip, "Skip", View.FIND_VIEWS_WITH_TEXT);
        if (!skip.isEmpty()) skip.get(0).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shot(root, "target/home.png");
        System.out.println("MainActivity started; screenshots in target/screenshot.png and target/home.png");
    }

    static void shot(View root, String file) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
