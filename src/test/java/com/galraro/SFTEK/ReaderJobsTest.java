/*
 * Runs reader jobs through MainActivity against a fresh BlerfidReader per test. The jobs are
 * connecting and disconnecting, the link watchdog, the easy-mode restarts, the settings and output
 * format, tag reads and the record detail screen. Fragment1.isConnect is static and is read
 * directly as the connection state. Each test ends by dropping the link and then closing the
 * reader. The helpers at the end restart the activity with easy mode flipped, read a tag on the
 * easy data tab, pick an output format and drag a seek bar.
 */
package com.galraro.SFTEK;

import static com.galraro.SFTEK.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.galraro.SFTEK.BLE.BLETool;
import com.galraro.SFTEK.Tool.TextContent;
import com.galraro.SFTEK.database.SfTekDataHelper2;
import com.galraro.SFTEK.model.SfTekModel2;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSeekBar;

import standin.BlerfidReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private BlerfidReader reader;

    @Before
    public void setUp() {
        reader = reader();
    }

    @After
    public void tearDown() {
        // Drops the link before closing the reader, because Fragment1.isConnect is static and
        // later tests read it.
        disconnect();
        reader.close();
    }

    @Test
    public void connectShowsConnectedAndDeviceInfo() {
        MainActivity a = start().get();
        click(a, R.id.btn_connect);
        assertEquals(string(R.string.ALERT_CONNECT), title());
        confirm(R.id.btn_confirm);
        // The connection finishes asynchronously, so the test polls the static flag.
        waitFor(() -> Fragment1.isConnect);
        assertEquals(string(R.string.device_connect), title());
        assertEquals(string(R.string.BTN_MAIN_DISCONNECTION), text(a, R.id.btn_connect));
        confirm(R.id.btn_confirm);

        click(a, R.id.tab_help);
        ListView info = a.findViewById(R.id.settingListView);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) shown[i] = (String) ((Map<?, ?>) info.getAdapter().getItem(i)).get("NAME");
        // The first four rows of the help tab's settingListView show the device info the reader
        // reported, read from each row's NAME entry.
        assertArrayEquals(new String[]{"A1H", "1.2", "0.3", "OK"}, shown);
    }

    @Test
    public void disconnectTurnsTheButtonBack() {
        MainActivity a = start().get();
        connect(a);
        click(a, R.id.btn_connect);
        assertEquals(string(R.string.disconnect_device), text(dialog().getWindow().getDecorView(), R.id.alert_text));
        confirm(R.id.btn_confirm);
        assertFalse(Fragment1.isConnect);
        assertEquals(string(R.string.BTN_MAIN_CONNECTION), text(a, R.id.btn_connect));
    }

    @Test
    public void watchdogKeepsAReaderThatAnswersAgainAndDropsASilentOne() {
        MainActivity a = start().get();
        connect(a);
        click(a, R.id.tab_data);
        Activity detail = openRecord(a, 0);
        reader.powerOff();
        int before = reader.heard.size();
        // The watchdog's check shows up as a heard frame starting with FA00. Only frames heard
        // after the power-off count.
        waitFor(() -> reader.heard.subList(before, reader.heard.size()).stream().anyMatch(f -> f.startsWith("FA00")));
        reader.powerOn(); // back while the quick check runs
        // A 4-second real-time wait lets the check finish. Because the reader answered, the link
        // and the detail screen stay.
        long end = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(Fragment1.isConnect);
        assertFalse(detail.isFinishing());

        reader.powerOff();
        // This time the check gets no answer. The detail screen closes, the flag clears and the
        // connect button goes back to its connect label.
        waitFor(detail::isFinishing);
        assertFalse(Fragment1.isConnect);
        click(a, R.id.tab_connect);
        assertEquals(string(R.string.BTN_MAIN_CONNECTION), text(a, R.id.btn_connect));
    }

    @Test
    public void easyModeRestartsDisconnectFirstAndTheNewActivityWorksAlone() {
        reader.putTag(EPC, TID);
        ActivityController<MainActivity> first = start();
        connect(first.get());
        click(first.get(), R.id.tab_setting);
        ActivityController<MainActivity> second = restart(first);
        MainActivity b = second.get();
        click(b, R.id.tab_setting);
        assertEquals(5, ((Spinner) b.findViewById(R.id.spinner_area)).getSelectedItemPosition());
        click(b, R.id.tab_data);
        assertNotNull(b.findViewById(R.id.btn_read));
        // The restart disconnected the link, so the new activity connects on its own before
        // applying power.
        connect(b);
        click(b, R.id.tab_setting);
        click(b, R.id.set_btn2);
        ProgressDialog wait = (ProgressDialog) dialog();
        waitFor(() -> !wait.isShowing());

        // A second restart switches easy mode back off. The record detail read shows that this
        // third activity works without the earlier ones.
        MainActivity c = restart(second).get();
        connect(c);
        click(c, R.id.tab_data);
        Activity d = openRecord(c, 0);
        click(d, R.id.onButton);
        waitFor(() -> string(R.string.DIALOG_READOK).equals(title()));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // The shadow adapter is turned off so connecting asks for Bluetooth first.
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        MainActivity a = start().get();
        click(a, R.id.btn_connect);
        assertEquals(string(R.string.bluetooth_match), title());
        confirm(R.id.btn_confirm);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noReaderShowsReconnectAfterTheScan() {
        reader.powerOff();
        MainActivity a = start().get();
        click(a, R.id.btn_connect);
        confirm(R.id.btn_confirm);
        // At 13 s the scan is still searching. By 14 s it has ended, shows the reconnect message
        // and puts the button back.
        advance(13000);
        assertEquals(string(R.string.searching_device), alertMessage());
        advance(1000);
        assertEquals(string(R.string.device_reconnect), alertMessage());
        assertEquals(string(R.string.BTN_MAIN_CONNECTION), text(a, R.id.btn_connect));
    }

    @Test
    public void settingsAreSavedAtOnceAndRestored() {
        MainActivity a = start().get();
        click(a, R.id.tab_setting);
        ((Spinner) a.findViewById(R.id.spinner_area)).setSelection(2);
        drag(a.findViewById(R.id.seekBar_power), 9);
        drag(a.findViewById(R.id.seekBar_senty), 4);
        SharedPreferences save = app().getSharedPreferences(Constants.SAVE_POWER_SENSITIVITY_AREA, 0);
        // These are stored when the spinner or seek bar changes, with no set button pressed.
        assertEquals(2, save.getInt("AREA_VALUE", -1));
        assertEquals("0A", save.getString("POWER", null));
        // Progress 9 is stored both as POWER_VALUE 9 and as the string 0A under POWER.
        assertEquals(9, save.getInt("POWER_VALUE", -1));
        assertEquals(4, save.getInt("SENTY_VALUE", -1));

        MainActivity b = start().get();
        click(b, R.id.tab_setting);
        assertEquals(2, ((Spinner) b.findViewById(R.id.spinner_area)).getSelectedItemPosition());
        assertEquals(9, ((SeekBar) b.findViewById(R.id.seekBar_power)).getProgress());
        assertEquals("50%", text(b, R.id.seekBar_power_text));
        assertEquals(4, ((SeekBar) b.findViewById(R.id.seekBar_senty)).getProgress());
        assertEquals("50%", text(b, R.id.seekBar_senty_text));
    }

    @Test
    public void setSavesTheOutputFormat() {
        MainActivity a = start().get();
        click(a, R.id.tab_setting);
        chooseFormat(a, 0, 0);
        SharedPreferences data = app().getSharedPreferences("DATA", 0);
        assertEquals(0, data.getInt("Preferences_EPC", -1));
        assertEquals(0, data.getInt("Preferences_Wiegand", -1));
        // Choosing format 0 for both spinners also stores Preferences_Bit as 1.
        assertEquals(1, data.getInt("Preferences_Bit", -1));
        assertEquals(string(R.string.change_success), toast());
    }

    @Test
    public void applyPowerWaitsForTheReaderOrToastsWhenNotConnected() {
        MainActivity a = start().get();
        click(a, R.id.tab_setting);
        click(a, R.id.set_btn2);
        assertEquals(string(R.string.device_disconnect), toast());

        connect(a);
        click(a, R.id.tab_setting);
        click(a, R.id.set_btn2);
        ProgressDialog wait = (ProgressDialog) dialog();
        assertTrue(wait.isShowing());
        waitFor(() -> !wait.isShowing());
    }

    @Test
    public void easyModeReadsATagInTheSavedFormat() {
        app().getSharedPreferences(TextContent.Preferences_TEXT_easyMode, 0).edit()
                .putBoolean(TextContent.Preferences_TEXT_easyMode, true).commit();
        reader.putTag(EPC, TID);
        MainActivity a = start().get();
        connect(a);
        // The card id comes from the tag in the saved output format. After chooseFormat(0, 0) the
        // same tag reads as 00150:07847.
        assertEquals("11068:21990", readEasy(a));
        assertEquals(TID, text(a, R.id.TIDValueTextView));
        assertEquals(EPC, text(a, R.id.EPCValueTextView));

        click(a, R.id.tab_setting);
        chooseFormat(a, 0, 0);
        assertEquals("00150:07847", readEasy(a));
    }

    @Test
    public void noTagGivesNoReadAfterTheTimeout() {
        app().getSharedPreferences(TextContent.Preferences_TEXT_easyMode, 0).edit()
                .putBoolean(TextContent.Preferences_TEXT_easyMode, true).commit();
        MainActivity a = start().get();
        connect(a);
        click(a, R.id.tab_data);
        click(a, R.id.btn_read);
        waitFor(() -> string(R.string.DIALOG_NOREAD).equals(title()));
        assertEquals("", text(a, R.id.CardIdValueTextView));
        confirm(R.id.btn_confirm);

        click(a, R.id.btn_read);
        disconnect(); // the link drops while the reader looks for a tag
        waitFor(() -> string(R.string.DIALOG_NOREAD).equals(title()));
    }

    @Test
    public void readerBroadcastsBeforeThisTabSearchedLeaveItAsItIs() {
        MainActivity a = start().get();
        // These two broadcasts arrive before the connect tab has started a search, so the connect
        // button keeps its label.
        for (String action : new String[]{BLETool.ACTION_GATT_CONNECTED, BLETool.ACTION_DATA_AVAILABLE}) {
            app().sendBroadcast(new Intent(action));
            idle();
        }
        assertEquals(string(R.string.BTN_MAIN_CONNECTION), text(a, R.id.btn_connect));
        // A receive-data broadcast does open the connected dialog, even with no search made.
        app().sendBroadcast(new Intent(BLETool.ACTION_GATT_RECEIVE_DATA));
        idle();
        assertEquals(string(R.string.device_connect), title());
    }

    @Test
    public void detailReadStoresTheTagInTheRecord() {
        reader.putTag(EPC, TID);
        MainActivity a = start().get();
        connect(a);
        click(a, R.id.tab_data);
        Activity d = openRecord(a, 0);
        click(d, R.id.onButton);
        waitFor(() -> string(R.string.DIALOG_READOK).equals(title()));
        assertEquals("11068:21990", text(d, R.id.CardIdValueTextView));
        // The record is found through the id extra that opened the detail screen. The read stores
        // the EPC, TID and card id in it.
        SfTekModel2 record = new SfTekDataHelper2(app()).getSfTekModelById(d.getIntent().getStringExtra("id"));
        assertEquals(EPC, record.getEpc());
        assertEquals(TID, record.getTid());
        assertEquals("11068:21990", record.getCardId());
    }

    @Test
    public void detailWithoutALinkSaysSoAndLeaves() {
        MainActivity a = start().get();
        click(a, R.id.tab_data);
        Activity d = openRecord(a, 0);
        click(d, R.id.onButton);
        // Without a link the read shows the disconnected dialog, and confirming it closes the
        // detail screen.
        assertEquals(string(R.string.device_disconnect), title());
        confirm(R.id.btn_confirm);
        assertTrue(d.isFinishing());
    }

    /** Turns easy mode over on tab 3 while connected, confirms the restart and destroys the old activity as the system does. */
    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> old) {
        MainActivity a = old.get();
        click(a, R.id.tab_help);
        a.findViewById(R.id.checkbox_easyMode).performClick();
        idle();
        confirm(R.id.btn_confirm);
        // Confirming the easy-mode change drops the link before the old activity goes.
        assertFalse(Fragment1.isConnect);
        old.pause().stop().destroy();
        advance(700); // the guides' delays run out after the old activity is gone
        // The new activity is built from the restart intent that the old one recorded.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        idle();
        return next;
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String readEasy(MainActivity a) {
        click(a, R.id.tab_data);
        click(a, R.id.btn_read);
        // The read ends with the read-OK dialog. It is confirmed before the card id is returned.
        waitFor(() -> string(R.string.DIALOG_READOK).equals(title()));
        confirm(R.id.btn_confirm);
        return text(a, R.id.CardIdValueTextView);
    }

    /** Picks EPC/TID and the Wiegand format on tab 1 and presses "set". */
    private static void chooseFormat(MainActivity a, int epc, int wiegand) {
        ((Spinner) a.findViewById(R.id.spinner_EPC)).setSelection(epc);
        ((Spinner) a.findViewById(R.id.spinner_Wiegand)).setSelection(wiegand);
        idle();
        // idle runs the spinners' selection callbacks first, so set uses the new choices.
        click(a, R.id.set_btn);
    }

    private static void drag(SeekBar bar, int progress) {
        ShadowSeekBar shadow = shadowOf(bar);
        // Wraps setProgress in the listener's start and stop tracking calls, as a drag by a user
        // would, so code that acts when the bar is released runs too.
        shadow.getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadow.getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }
}
