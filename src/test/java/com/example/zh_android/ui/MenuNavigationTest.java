/*
 * Starts the app before each test and checks navigation from the menu. When connected to a card's
 * Wi-Fi, each menu entry must open its own screen. The menu icon and both return areas must each
 * lead back to MainActivity. Exit must finish the app, and a card entry without Wi-Fi must show an
 * alert and leave the menu on top.
 */
package com.example.zh_android.ui;

import static com.example.zh_android.ui.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.example.zh_android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuNavigationTest {

    private final AppRunner phone = new AppRunner();

    @Before
    public void setUp() {
        phone.start();
    }

    @Test
    public void eachScreenEntryOpensItsScreen() {
        AppRunner.connectWifi("ZH-W1");
        Object[][] entries = {
                {R.string.screen_set, ScreenSetActivity.class}, {R.string.brightness_set, BrightnessSetActivity.class},
                {R.string.auto_close, AutoCloseActivity.class}, {R.string.wifi_name, ChangeWifiNameActivity.class},
                {R.string.wifi_channel, ChangeWifiChannelActivity.class}, {R.string.language, LanguageActivity.class},
                {R.string.about, AboutActivity.class}, {R.string.gprs, GPRSTestActivity.class}};
        // The entries are tapped one after another, and each check uses exact class equality.
        for (Object[] entry : entries) {
            phone.tap(text((Integer) entry[0]));
            assertEquals(entry[1], phone.top().getClass());
        }
    }

    @Test
    public void menuIconAndReturnAreasCloseTheMenu() {
        // The menu is reopened before each of the three views is tried, because each one closes
        // it.
        for (int id : new int[] {R.id.imbtn_menu, R.id.returnLayout, R.id.returnLayout2}) {
            phone.tap(text(R.string.menu));
            MenuActivity menu = (MenuActivity) phone.top();
            if (id == R.id.imbtn_menu) {
                // imbtn_menu is driven with a raw ACTION_UP touch event at 0,0, while the two
                // return areas get a click.
                menu.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            } else {
                menu.findViewById(id).performClick();
            }
            // settle lets the close finish before the top activity is checked.
            phone.settle();
            assertTrue(phone.top() instanceof MainActivity);
        }
    }

    @Test
    public void exitEndsTheApp() {
        // The main activity is kept before exit because afterwards nothing is on top to read it
        // from.
        MainActivity main = (MainActivity) phone.top();
        phone.tap(text(R.string.exit));
        assertTrue(main.isFinishing());
        assertNull(MainActivity.getInstance());
        assertNull(phone.top());
    }

    @Test
    public void cardEntryStopsWithoutWifi() {
        // This test never connects to a Wi-Fi, so the card entry must stop at the
        // wifi_not_connected alert.
        phone.tap(text(R.string.brightness_set));
        assertEquals(text(R.string.wifi_not_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(phone.top() instanceof MenuActivity);
    }
}
