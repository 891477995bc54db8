/*
 * Drives EngineeringActivity against the BlerfidReader returned by Ui.reader(). setUp reaches the
 * activity through the help tab's code dialog. The tests then open ReaderListActivity from the
 * activity's connect button to pick and connect that reader. The chain helper presses start and
 * checks the frames shown for each stage. It also checks the frequency rows against the
 * AreaFrequency table for the chosen area and band. tearDown closes the reader after every test.
 */
package com.galraro.SFTEK;

import static com.galraro.SFTEK.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galraro.SFTEK.BLE.AreaFrequency;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BlerfidReader;

@RunWith(RobolectricTestRunner.class)
public class EngineeringTest {
    private BlerfidReader reader;
    private EngineeringActivity e;

    @Before
    public void setUp() {
        reader = reader();
        MainActivity a = start().get();
        click(a, R.id.tab_help);
        // HelpGuideTest's codeDialogCodes shows that this code starts EngineeringActivity.
        // Robolectric only records the start, so the activity is built from the intent that
        // MainActivity left behind.
        code(a, "11110000");
        e = Robolectric.buildActivity(EngineeringActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        reader.close();
    }

    @Test
    public void listPicksTheReaderAndConnects() {
        ReaderListActivity list = openList();
        ListView readers = list.findViewById(R.id.listView_reader);
        // The scan result arrives later, so waitFor polls until the list holds exactly the one
        // reader from setUp.
        waitFor(() -> readers.getAdapter().getCount() == 1);
        View row = readers.getAdapter().getView(0, null, readers);
        assertEquals(reader.address, text(row, R.id.title));
        // -48 is the RSSI the row shows for that reader. The same value reappears in text_address
        // once the reader is connected.
        assertEquals("-48", text(row, R.id.detail));
        row.performClick();
        idle();
        // Tapping the row opens a confirm dialog whose text is the reader's address. Confirming it
        // connects and finishes the list.
        assertEquals(reader.address, text(dialog().getWindow().getDecorView(), R.id.alert_text));
        confirm(R.id.btn_confirm);
        waitFor(list::isFinishing);
        // The engineering screen shows the address, four spaces, and then the RSSI label.
        assertEquals(reader.address + "    RSSI = -48", text(e, R.id.text_address));
    }

    @Test
    public void startRunsTheWholeChainForTwoAreas() {
        connectEngineering();
        // btn_clear runs between the two chains. The second chain sorts every row of
        // layout_frequencies, so without the clear its sent and received counts would also include
        // the first run's rows.
        chain(0, 0);
        click(e, R.id.btn_clear);
        chain(3, 1);
    }

    @Test
    public void fireReportsOk() {
        connectEngineering();
        click(e, R.id.btn_read);
        waitFor(() -> "ok".equals(toast()));
    }

    @Test
    public void closeDisconnects() {
        connectEngineering();
        click(e, R.id.btn_close);
        assertEquals("連線斷開", toast());
        click(e, R.id.btn_start);
        // After close, start gives a not-connected toast instead of running the chain.
        assertEquals("請先連線設備", toast());
    }

    @Test
    public void noReaderEndsTheListsWait() {
        // With the reader off, nothing is listed and the wait dialog stays up. 4000 ms of clock is
        // enough for it to close.
        reader.powerOff();
        openList();
        Dialog wait = dialog();
        assertTrue(wait.isShowing());
        advance(4000);
        assertFalse(wait.isShowing());
    }

    private ReaderListActivity openList() {
        click(e, R.id.btn_connect);
        return Robolectric.buildActivity(ReaderListActivity.class, shadowOf(e).getNextStartedActivity()).setup().get();
    }

    private void connectEngineering() {
        ReaderListActivity list = openList();
        ListView readers = list.findViewById(R.id.listView_reader);
        waitFor(() -> readers.getAdapter().getCount() == 1);
        readers.getAdapter().getView(0, null, readers).performClick();
        idle();
        confirm(R.id.btn_confirm);
        waitFor(() -> "連線成功".equals(toast()));
    }

    /**
     * Writes two upper-case hex digits per byte, the form the send and receive fields show. A
     * frame built by CommandManager can therefore be compared with their text directly.
     */
    private static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** Runs start with the area and band chosen, and checks every stage that is shown. */
    private void chain(int area, int band) {
        ((Spinner) e.findViewById(R.id.spinner_area)).setSelection(area);
        ((Spinner) e.findViewById(R.id.spinner_band)).setSelection(band);
        // Runs the spinners' selection callbacks before start is pressed, so the chain uses this
        // area and band.
        idle();
        click(e, R.id.btn_start);
        waitFor(() -> "設定成功".equals(toast()));
        assertTrue(shadowOf((Vibrator) e.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(hex(new CommandManager().getCmd_Engineering_Power("16")), text(e, R.id.text_power_send));
        assertEquals("FAF80000000E1600000000000000000000000000", text(e, R.id.text_power_receive));
        int[][] stages = {{R.id.text_sensitivity_send, R.id.text_sensitivity_receive, 1}, {R.id.text_interval_send, R.id.text_interval_receive, 3},
                {R.id.text_area_send, R.id.text_area_receive, 9}, {R.id.text_matching_send, R.id.text_matching_receive, 11}};
        for (int[] stage : stages) {
            // A stage's frames begin with FAF8 and a four-digit hex code. The area stage's code 9
            // gives FAF80009, and its reply continues with 000E, so the reply's first twelve
            // characters are FAF80009000E.
            String trans = String.format("FAF8%04X", stage[2]);
            assertEquals(trans, text(e, stage[0]).substring(0, 8));
            assertEquals(trans + "000E", text(e, stage[1]).substring(0, 12));
        }
        // Characters 12 to 15 of the area reply hold the band and then the area, each written as a
        // 0 and one hex digit. Band 1 with area 3 gives 0103.
        assertEquals(String.format("0%X0%X", band, area), text(e, R.id.text_area_receive).substring(12, 16));
        int[] table = AreaFrequency.GetAreaArray(area, band);
        List<String> sent = new ArrayList<>();
        List<String> received = new ArrayList<>();
        LinearLayout rows = e.findViewById(R.id.layout_frequencies);
        // Red rows are the frames sent and the other rows are replies. Each list keeps screen
        // order, so index i pairs with table[i].
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            (row.getCurrentTextColor() == e.getColor(R.color.red) ? sent : received).add(row.getText().toString());
        }
        assertEquals(table.length, sent.size());
        assertEquals(table.length, received.size());
        for (int i = 0; i < table.length; i++) {
            // Each channel is six hex digits, so a table entry of 255 reads 0000FF. It sits at
            // characters 20 to 25 of a sent row and 16 to 21 of a reply.
            String channel = String.format("%06X", table[i]);
            assertEquals(channel, sent.get(i).substring(20, 26));
            assertEquals(channel, received.get(i).substring(16, 22));
        }
    }
}
