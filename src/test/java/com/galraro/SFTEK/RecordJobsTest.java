/*
 * Drives MainActivity's data tab under Robolectric the way a user would: it clicks buttons,
 * confirms the app's dialogs, then reads the inventory list titles and the rows stored through
 * SfTekDataHelper2. Setup marks the guide as seen before starting and then opens the data tab, and
 * the tests expect the three sample records T0, T1 and T2 to be there. Import tests write a file
 * into the app's files folder and return its FileProvider URI as the document picker's result.
 * Export tests read back the CSV that was written and the share intent that was sent.
 */
package com.galraro.SFTEK;

import static com.galraro.SFTEK.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.galraro.SFTEK.database.SfTekDataHelper;
import com.galraro.SFTEK.database.SfTekDataHelper2;
import com.galraro.SFTEK.model.SfTekModel;
import com.galraro.SFTEK.model.SfTekModel2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    private MainActivity a;

    @Before
    public void setUp() {
        // Runs before start() so that the data tab's buttons do their own work instead of showing
        // the guide.
        guidesSeen();
        a = start().get();
        click(a, R.id.tab_data);
    }

    @Test
    public void emptyDatabaseIsSeededWithSamples() {
        assertEquals(List.of("T0", "T1", "T2"), titles());
        // The count label is the DATA_ACOUNT text followed directly by the number of records.
        assertEquals(string(R.string.DATA_ACOUNT) + 3, text(a, R.id.DataAmount_text));
    }

    @Test
    public void searchByNameThenClear() {
        ((Spinner) a.findViewById(R.id.sp_search)).setSelection(0);
        // Lets the spinner's selection be handled before the search runs.
        idle();
        ((EditText) a.findViewById(R.id.editText_car_num)).setText("N1");
        click(a, R.id.find_sub);
        // With search position 0 the titles come out as names rather than car ids, so the only
        // match shows as N1.
        assertEquals(List.of("N1"), titles());
        click(a, R.id.imageview_clear);
        // Clearing reloads every record, still titled by name, and empties the search field.
        assertEquals(List.of("N0", "N1", "N2"), titles());
        assertEquals("", text(a, R.id.editText_car_num));
    }

    @Test
    public void addTestRecordsButNotForEmptyInput() {
        // The first add is confirmed with the input left empty and must add nothing; only the
        // second add, with 3, counts.
        click(a, R.id.Add_btn);
        confirm(R.id.btn_confirm);
        click(a, R.id.Add_btn);
        ((EditText) dialog().findViewById(R.id.alert_text)).setText("3");
        confirm(R.id.btn_confirm);
        // The records appear only after background work, so the list is polled rather than read
        // once.
        waitFor(() -> titles().size() == 6);
        // Numbering carries on from the three existing records, so the new titles are T3 to T5.
        assertEquals(List.of("T0", "T1", "T2", "T3", "T4", "T5"), titles());
        assertEquals(string(R.string.DATA_ACOUNT) + 6, text(a, R.id.DataAmount_text));
    }

    @Test
    public void longPressDeletesARecord() {
        // Position 1 is T1. The prompt's text is checked before confirming removes it.
        longPress(1);
        assertEquals(string(R.string.ALERT_DELETE_ITEM), text(dialog().getWindow().getDecorView(), R.id.alert_text));
        confirm(R.id.btn_confirm);
        assertEquals(List.of("T0", "T2"), titles());
    }

    @Test
    public void importFirstChoiceResetsToSamples() {
        // Deleting T0 first makes the reset back to samples visible.
        longPress(0);
        confirm(R.id.btn_confirm);
        // Confirming the import dialog with its first choice leads to a second dialog, titled
        // ALERT_NEW_DATA2, which must be confirmed as well.
        click(a, R.id.impl_btn);
        confirm(R.id.btn_confirm);
        assertEquals(string(R.string.ALERT_NEW_DATA2), title());
        confirm(R.id.btn_confirm);
        assertEquals(List.of("T0", "T1", "T2"), titles());
    }

    @Test
    public void importCsvReplacesAllRecords() throws Exception {
        // The input covers a quoted field holding a comma, a blank line, and a last row with no
        // TID column.
        pick("import.csv", "Card#,ID,Remark,Name,Number,VISA ID,EPC Code,TID Code\n"
                + "C1,E9,\"note, with comma\",Amy,ABC-123,V1,EPC1,TID1\n"
                + "\n"
                + "C2,E8,plain,Bob,XYZ-9,V2,EPC2\n");
        assertEquals(string(R.string.file_impl_load_success), toast());
        ListView preview = dialog().findViewById(R.id.lv_data_view);
        // The preview shows three rows built from the file's four lines.
        assertEquals(3, preview.getAdapter().getCount());
        confirm(R.id.file_impl_btn_impl);
        // After import the titles are the Number column's values, and the samples are gone.
        waitFor(() -> titles().equals(List.of("ABC-123", "XYZ-9")));
        List<SfTekModel2> rows = all();
        assertEquals("note, with comma", rows.get(0).getRemark());
        assertEquals("TID1", rows.get(0).getTid());
        // A row that is one column short stores an empty TID.
        assertEquals("", rows.get(1).getTid());
        assertEquals("Bob", rows.get(1).getName());
    }

    @Test
    public void importOfANonCsvFileFails() throws Exception {
        // Only the file name differs from a good import: the .txt file is refused and the records
        // stay unchanged.
        pick("import.txt", "a,b\n");
        assertEquals(string(R.string.file_impl_error_fail), toast());
        assertEquals(List.of("T0", "T1", "T2"), titles());
    }

    @Test
    public void exportWritesCsvAndSharesIt() throws Exception {
        // Export is checked against an external storage state of mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives record 3 a name with a comma and quotes so that CSV quoting is exercised: the
        // field gets wrapped in quotes and the inner quotes are doubled.
        new SfTekDataHelper2(app()).updateNameCode("3", "Lee, \"Jr\"");
        click(a, R.id.export_btn);
        // The name dialog opens prefilled with sftek_export.
        assertEquals("sftek_export", text(dialog().getWindow().getDecorView(), R.id.alert_text));
        ((EditText) dialog().findViewById(R.id.alert_text)).setText("cars");
        confirm(R.id.btn_confirm);
        // The entered name gets .csv added and the file is written in the app's files folder.
        File file = new File(app().getFilesDir(), "cars.csv");
        assertEquals(List.of("Card#,ID,Remark,Name,Number,VISA ID,EPC Code,TID Code",
                ",E0,,N0,T0,ID0,,", ",E1,,N1,T1,ID1,,", ",E2,,\"Lee, \"\"Jr\"\"\",T2,ID2,,"), Files.readAllLines(file.toPath()));
        // The share intent carries the file as a stream URI from the app's own FileProvider
        // authority.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galraro.SFTEK.fileprovider", stream.getAuthority());
        assertEquals(string(R.string.file_export_load_success), toast());
    }

    @Test
    public void exportOfAnEmptyTableFails() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no rows the export reports failure instead of writing a file.
        new SfTekDataHelper2(app()).delAll();
        click(a, R.id.export_btn);
        confirm(R.id.btn_confirm);
        assertEquals(string(R.string.file_export_error_fail), toast());
    }

    @Test
    public void editSavesAndTheDetailReloads() {
        // Sets a remark that the edit screen does not show, to prove that saving keeps it.
        new SfTekDataHelper2(app()).updateRemarkCode("1", "kept");
        Activity detail = openRecord(a, 0);
        click(detail, R.id.edit_btn);
        // The detail screen starts the editor for a result. The test builds the editor from that
        // captured intent.
        Intent editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(InventoryMessageEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.CarIdValueTextView)).setText("NEW-1");
        ((EditText) edit.findViewById(R.id.NameValueTextView)).setText("Ann");
        ((EditText) edit.findViewById(R.id.VisaIdValueTextView)).setText("V9");
        ((EditText) edit.findViewById(R.id.EmployeeValueTextView)).setText("E9");
        click(edit, R.id.OK_btn);
        // Pressing OK raises a confirmation dialog, and confirming it finishes the editor.
        confirm(R.id.btn_confirm);
        assertTrue(edit.isFinishing());
        // Returning RESULT_OK to the detail screen makes it reload the record from the store.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("NEW-1", text(detail, R.id.CarIdValueTextView));
        assertEquals("Ann", text(detail, R.id.NameValueTextView));
        SfTekModel2 saved = all().get(0);
        assertEquals("NEW-1", saved.getCarId());
        assertEquals("V9", saved.getVisaId());
        assertEquals("E9", saved.getEmpId());
        assertEquals("kept", saved.getRemark());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsTakenKeptAndDeleted() {
        Activity detail = openRecord(a, 0);
        // The photo file is named after record id 1, which is the first list entry.
        File photo = new File(app().getFilesDir(), "sftek_photo_1.jpg");
        SurfaceView preview = openCamera(detail);
        ViewGroup take = detail.findViewById(R.id.layout_take);
        // Child 1 of layout_take is the shutter; child 0 is the preview SurfaceView.
        take.getChildAt(1).performClick();
        idle();
        CameraStandIn.surfaceGone(preview);
        assertTrue(photo.exists());
        assertEquals("sftek_photo_1.jpg", text(detail, R.id.photo_path));
        ImageView shown = detail.findViewById(R.id.preview_pic);
        assertSame(take, shown.getParent());
        // The photo shown is 480 pixels wide.
        assertEquals(480, shown.getDrawable().getIntrinsicWidth());

        // Opening the camera a second time and closing it without a shot must keep both the file
        // and the preview.
        preview = openCamera(detail);
        click(detail, R.id.close_take);
        CameraStandIn.surfaceGone(preview);
        assertTrue(photo.exists());
        assertSame(take, shown.getParent());

        // A long press on the preview, once confirmed, deletes the file, removes the view and
        // clears the path text.
        shown.performLongClick();
        confirm(R.id.btn_confirm);
        assertFalse(photo.exists());
        assertNull(shown.getParent());
        assertEquals("", text(detail, R.id.photo_path));
    }

    @Test
    public void updateListViewBroadcastReloads() {
        SfTekModel2 model = new SfTekModel2();
        model.setCarId("T9");
        new SfTekDataHelper2(app()).saveSfTekModel(model);
        app().sendBroadcast(new Intent("UPDATELISTVIEW"));
        idle();
        assertEquals(List.of("T0", "T1", "T2", "T9"), titles());

        // After the table is emptied, a reload shows an empty list and does not seed the samples
        // again.
        new SfTekDataHelper2(app()).delAll();
        app().sendBroadcast(new Intent("UPDATELISTVIEW"));
        idle();
        assertEquals(List.of(), titles());
        new SfTekDataHelper2(app()).saveSfTekModel(model);
        // The clear button also reloads from the store.
        click(a, R.id.imageview_clear);
        assertEquals(List.of("T9"), titles());
    }

    @Test
    public void versionOneStoreSavesFindsUpdatesExportsAndClears() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SfTekDataHelper helper = new SfTekDataHelper(app());
        SfTekModel car = new SfTekModel();
        car.setCarNumber("AB-1234");
        car.setName("Amy");
        car.setAddress("1 Main St, Apt 2");
        // saveSfTekModel returns the new row's id, which the lookups take as a string.
        String id = "" + helper.saveSfTekModel(car);
        SfTekModel other = new SfTekModel();
        other.setCarNumber("XY-1");
        helper.saveSfTekModel(other);

        assertEquals("Amy", helper.getSfTekModelById(id).getName());
        Map<String, String> map = helper.getSfTekModelMapById(id);
        assertEquals("AB-1234", map.get("carnumber"));
        assertNotNull(map.get("created"));
        HashMap<String, String> query = new HashMap<>();
        // B-12 matches inside AB-1234 but not XY-1, so the search finds exactly one row.
        query.put("carnumber", "B-12");
        assertEquals(1, helper.searchSfTekModel(query).size());
        // Each update returns 1, the number of rows changed.
        assertEquals(1, helper.updateEPCCode(id, "EPC9"));
        assertEquals(1, helper.updateTIDCode(id, "TID9"));
        // The TID is stored in reserve1.
        assertEquals("TID9", helper.getSfTekModelById(id).getReserve1());

        assertTrue(helper.exportToCSV("v1.csv"));
        // This store writes its CSV to the external storage directory, not to the files folder.
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "v1.csv").toPath());
        assertEquals("EPC Code,Car Number,Name,ID,Address,Phone,Email,TID,Reserve", lines.get(0));
        // The address contains a comma, so it is quoted. Phone, email and reserve stay empty.
        assertEquals("EPC9,AB-1234,Amy,,\"1 Main St, Apt 2\",,,TID9,", lines.get(1));
        // delAll returns the number of rows removed: both saved cars.
        assertEquals(2, helper.delAll());
        assertEquals(0, helper.searchSfTekModel(new HashMap<>()).size());
    }

    /**
     * Reads each adapter item's inventy_list_title value. If there is no adapter yet, the result
     * is an empty list.
     */
    private List<String> titles() {
        ListView list = a.findViewById(R.id.listView_inventory);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("inventy_list_title")));
        }
        return titles;
    }

    /**
     * An empty query map returns every row, in the order the tests index them.
     */
    private static List<SfTekModel2> all() {
        return new SfTekDataHelper2(app()).searchSfTekModel(new HashMap<>());
    }

    private void longPress(int position) {
        ListView list = a.findViewById(R.id.listView_inventory);
        // Calls the listener directly with no view, passing the position as the id too.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** Import, second choice, and the file a user picks in the system's document picker. */
    private void pick(String name, String content) throws Exception {
        // The file goes into the files folder so that the app's FileProvider can build a URI for
        // it.
        File file = new File(app().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        click(a, R.id.impl_btn);
        ((View) dialog().findViewById(R.id.radio_button2)).performClick();
        confirm(R.id.btn_confirm);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = FileProvider.getUriForFile(app(), "com.galraro.SFTEK.fileprovider", file);
        // The URI comes back as the picker's result, as it would after a user chose the file.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Opens the camera panel and reports its preview surface as shown, so that a shot can be
     * taken.
     */
    private static SurfaceView openCamera(Activity detail) {
        click(detail, R.id.open_take);
        ViewGroup take = detail.findViewById(R.id.layout_take);
        SurfaceView preview = (SurfaceView) take.getChildAt(0);
        CameraStandIn.surfaceShown(preview);
        return preview;
    }
}
