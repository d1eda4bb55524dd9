/*
 * Robolectric tests of HomeScreen on its own: each test builds the activity through its full
 * lifecycle and checks the toolbar title, the button layout's orientation under the default and
 * the landscape configuration, and what a button click does. A click is judged only by the intent
 * that the shadow activity records: with a network present it names the reader class paired with
 * that button, and with no active network nothing is recorded and an alert dialog shows instead.
 * No reader is launched and no page is fetched.
 */
package com.vellerel.xckdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * setup() runs create, start, post-create and resume, so views and the action bar exist before
     * any assertion reads them.
     */
    private HomeScreen start() {
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    private int buttonsOrientation(HomeScreen home) {
        return ((LinearLayout) home.findViewById(R.id.homeLayout)).getOrientation();
    }

    @Test
    public void showsToolbarAndEachButtonStartsItsReader() {
        HomeScreen home = start();
        assertEquals("Comic Reader", home.getActionBar().getTitle());
        assertEquals(LinearLayout.VERTICAL, buttonsOrientation(home));
        // The two arrays are paired by index. getNextStartedActivity removes the intent it
        // returns, so each pass of the loop sees only the intent from its own click.
        int[] buttons = {R.id.gotoxk, R.id.gotocy, R.id.gotosmbc};
        Class<?>[] readers = {XKCDReader.class, ExplosmReader.class, SMBCReader.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(readers[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void buttonsStandSideBySideInLandscape() {
        // The "land" qualifier makes Robolectric choose landscape resources, where the same layout
        // id comes out horizontal.
        assertEquals(LinearLayout.HORIZONTAL, buttonsOrientation(start()));
    }

    @Test
    public void withoutNetworkShowsErrorAndStartsNothing() {
        HomeScreen home = start();
        // A null active network makes the activity's connectivity check fail. It must come after
        // start() and before the click.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.gotosmbc).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("No internet connection, try again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
