/*
 * Checks that a freshly started MainActivity opens on the Home tab, that the bottom nav holds five
 * items, and that Home's view exists, is visible and sits directly inside the stage container.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnHomeWithFiveNavItems() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.TAB_HOME, a.tab);
        assertEquals(5, a.nav.getChildCount());
        assertNotNull(a.tabs[MainActivity.TAB_HOME]);
        assertEquals(View.VISIBLE, a.tabs[MainActivity.TAB_HOME].getVisibility());
        assertSame(a.stage, a.tabs[MainActivity.TAB_HOME].getParent());
    }
}
