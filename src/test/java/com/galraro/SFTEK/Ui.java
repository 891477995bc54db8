package com.galraro.SFTEK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galraro.SFTEK.BLE.BLETool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BlerfidReader;

/** What the tests do as a user: start the app, click, wait, read the screen. */
final class Ui {
    static final String EPC = "E28011700000020A1B2C3D4E";
    static final String TID = "E2801170200012345678ABCD";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth on (Robolectric's default is off) and the reader switched on; statics of an earlier test cleared. */
    static BlerfidReader reader() {
        Fragment1.isConnect = false;
        BLETool.responseValueMap.clear();
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BlerfidReader reader = new BlerfidReader(app(), "00:11:22:33:44:55");
        reader.powerOn();
        return reader;
    }

    /** A user who has seen the data tab's guide: its buttons do their own work. */
    static void guidesSeen() {
        app().getSharedPreferences("BLERFID.isGuide", 0).edit().putBoolean("BLERFID.isGuide2", false).commit();
    }

    static ActivityController<MainActivity> start() {
        try { // FileProvider keeps its roots in a static map: an earlier test's files folder is gone
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread while background threads work, until the condition holds (40 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        idle();
    }

    static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog. */
    static void confirm(int id) {
        click(dialog().getWindow().getDecorView(), id);
    }

    /** The title of the latest of the app's own dialogs, null for another kind. */
    static String title() {
        TextView title = dialog().getWindow().getDecorView().findViewById(R.id.text_title);
        return title == null ? null : title.getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return app().getString(id);
    }

    /** Enters a code in the dialog that a long press on tab 3's logo opens. */
    static void code(MainActivity activity, String code) {
        activity.findViewById(R.id.logo_image).performLongClick();
        ((EditText) dialog().findViewById(R.id.alert_text)).setText(code);
        confirm(R.id.btn_confirm);
    }

    /** Clicks a record on the data tab and opens the detail screen it starts. */
    static InventoryMessageActivity openRecord(MainActivity activity, int position) {
        shadowOf((ListView) activity.findViewById(R.id.listView_inventory)).performItemClick(position);
        return Robolectric.buildActivity(InventoryMessageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Drops a link an earlier step left, so that no watchdog thread outlives the test. */
    static void disconnect() {
        app().sendBroadcast(new Intent(BLETool.ACTION_GATT_DISCONNECTED));
        idle();
    }

    /** Connects from tab 0 as a user does and closes the "connected" dialog. */
    static void connect(MainActivity activity) {
        click(activity, R.id.tab_connect);
        click(activity, R.id.btn_connect);
        confirm(R.id.btn_confirm);
        waitFor(() -> Fragment1.isConnect);
        confirm(R.id.btn_confirm);
    }
}
