/*
 * Starts MainActivity and checks that exactly one screen is built at a time: clicking TABS[i] must
 * show the view SCREENS[i] and no other screen's view. The second test switches in an order that
 * revisits tabs.
 */
package com.galraro.SFTEK;

import static com.galraro.SFTEK.Ui.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final int[] TABS = {R.id.tab_connect, R.id.tab_setting, R.id.tab_data, R.id.tab_help};
    private static final int[] SCREENS = {R.id.btn_connect, R.id.seekBar_power, R.id.listView_inventory, R.id.checkbox_easyMode};

    @Test
    public void startShowsTheConnectTab() {
        MainActivity a = start().get();
        assertEquals(string(R.string.BTN_MAIN_CONNECTION), text(a, R.id.btn_connect));
        assertShown(a, 0);
    }

    @Test
    public void eachTabButtonShowsItsScreen() {
        MainActivity a = start().get();
        // The order goes back to tabs 0 and 2, so switching back after another tab is covered.
        for (int i : new int[]{1, 2, 3, 0, 2}) {
            click(a, TABS[i]);
            assertShown(a, i);
        }
    }

    private static void assertShown(MainActivity a, int tab) {
        for (int i = 0; i < SCREENS.length; i++) {
            // Each screen's view must be present exactly when its own tab is selected.
            assertEquals("tab " + tab + " screen " + i, i == tab, a.findViewById(SCREENS[i]) != null);
        }
    }
}
