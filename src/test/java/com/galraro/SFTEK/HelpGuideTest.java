/*
 * Exercises the help tab and the guides that the MaterialShowcaseView library draws. It covers the
 * help screen, the guide reset, photo-folder clearing, the code dialog, the easy-mode restart and
 * the update screen. Each test starts MainActivity through Ui.start(). It then moves the
 * Robolectric clock with advance so that delayed showcases appear, and finds them as children of
 * the content view. The three helpers at the end locate the current showcase, read its texts and
 * press its last child to dismiss it.
 */
package com.galraro.SFTEK;

import static com.galraro.SFTEK.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galraro.SFTEK.Tool.TextContent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@RunWith(RobolectricTestRunner.class)
public class HelpGuideTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() {
        // The controller is kept so the update-screen test can pause and resume the activity.
        controller = start();
        a = controller.get();
    }

    @Test
    public void helpOpensTheHelpScreenWhichCloses() {
        click(a, R.id.tab_help);
        click(a, R.id.help_btn1);
        Intent help = shadowOf(a).getNextStartedActivity();
        // The help button passes HELP=1, and WelcomeActivity is built from that same intent.
        assertEquals(1, help.getIntExtra("HELP", 0));
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, help).setup().get();
        click(w, R.id.welcome_close);
        assertTrue(w.isFinishing());
    }

    @Test
    public void guideResetTurnsTheGuidesBackOn() {
        guidesSeen();
        // Marks one guide as seen in the library's own preferences, so the reset below must clear
        // it.
        app().getSharedPreferences("material_showcaseview_prefs", 0).edit().putBoolean("BLERFID.GUIDE1", true).commit();
        click(a, R.id.tab_help);
        click(a, R.id.help_btn2);
        SharedPreferences guide = app().getSharedPreferences("BLERFID.isGuide", 0);
        assertTrue(guide.getBoolean("BLERFID.isGuide", false));
        assertTrue(guide.getBoolean("BLERFID.isGuide2", false));
        // The reset empties the library's store entirely and sets both BLERFID.isGuide flags back
        // to true.
        assertTrue(app().getSharedPreferences("material_showcaseview_prefs", 0).getAll().isEmpty());
        assertNotNull(a.findViewById(R.id.btn_connect));
        // The guide starts after a delay. Moving the clock 700 ms brings it up, and its first text
        // is the same one that firstStartPlaysTheGuidesOnce sees.
        advance(700);
        assertEquals("連線", showcaseTexts().get(0));
    }

    @Test
    public void clearPhotoFolderDeletesItsFiles() throws Exception {
        // made records whether the parent folder existed before the test. The cleanup then removes
        // the parent only when the test created it.
        File folder = new File("/sdcard/.blerfid/");
        boolean made = !folder.getParentFile().exists();
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File photo = new File(folder, "sftek_photo_1.jpg");
        Files.write(photo.toPath(), new byte[]{1});
        try {
            click(a, R.id.tab_help);
            click(a, R.id.help_delete);
            confirm(R.id.btn_confirm);
            assertFalse(photo.exists());
            // Confirming the clear deletes the photo file and toasts a success message.
            assertEquals("Clear success", toast());
        } finally {
            // Runs even when an assertion fails. delete only removes the folder once it is empty.
            folder.delete();
            if (made) folder.getParentFile().delete();
        }
    }

    @Test
    public void codeDialogCodes() {
        click(a, R.id.tab_help);
        SharedPreferences member = app().getSharedPreferences("password", 0);
        // 26962500 sets the password flag to true and toasts PASS. 2500 sets it to false, any
        // other code toasts nothing, and 11110000 starts EngineeringActivity.
        code(a, "26962500");
        // The default here is false, so a passing check proves that true was stored.
        assertTrue(member.getBoolean("password", false));
        assertEquals("PASS", toast());
        code(a, "2500");
        // The default here is true, so the check proves that false was stored rather than the key
        // being missing.
        assertFalse(member.getBoolean("password", true));
        code(a, "1234");
        assertEquals("nothing", toast());
        code(a, "11110000");
        assertEquals(EngineeringActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void easyModeIsSavedAndTheRestartShowsIt() {
        click(a, R.id.tab_help);
        // Ticking the box saves easy mode at once, before the restart is confirmed.
        a.findViewById(R.id.checkbox_easyMode).performClick();
        idle();
        assertTrue(app().getSharedPreferences(TextContent.Preferences_TEXT_easyMode, 0)
                .getBoolean(TextContent.Preferences_TEXT_easyMode, false));
        confirm(R.id.btn_confirm);
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        // The new MainActivity reads easy mode in onCreate and creates Fragment3_easy for the data
        // tab, which is where btn_read comes from.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        click(b, R.id.tab_data);
        assertNotNull(b.findViewById(R.id.btn_read));
        click(b, R.id.tab_help);
        assertTrue(((CheckBox) b.findViewById(R.id.checkbox_easyMode)).isChecked());
    }

    @Test
    public void updateScreenPromptsShowsProgressAndReturnsToTheTabs() {
        click(a, R.id.tab_help);
        // The content view's first child is the tab layout. It is kept so the same View object can
        // be compared after returning from the update screen.
        View tabs = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ListView help = a.findViewById(R.id.listView_help);
        // performItemClick calls the item listener directly, so the list being invisible does not
        // stop the update screen from opening.
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(help).performItemClick(0);
        click(a, R.id.main_chip);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.LABEL_HELP_COMFORMFW), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progress = dialog();
        assertTrue(progress.isShowing());
        // Pausing and resuming the activity is what closes the progress dialog here.
        controller.pause().resume();
        assertFalse(progress.isShowing());
        click(a, R.id.return_btn_u);
        // assertSame shows that return puts back the original tab layout rather than inflating a
        // new one.
        assertSame(tabs, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        click(a, R.id.tab_connect);
        assertNotNull(a.findViewById(R.id.btn_connect));
    }

    @Test
    public void firstStartPlaysTheGuidesOnce() {
        advance(700);
        assertEquals("連線", showcaseTexts().get(0));
        dismissShowcase();
        // Dismissing the first showcase moves to the tab holding listView_inventory. Six more
        // showcases follow there, each 200 ms apart.
        assertNotNull(a.findViewById(R.id.listView_inventory));
        advance(700);
        for (int i = 0; i < 6; i++) {
            assertNotNull("step " + i, showcase());
            dismissShowcase();
            advance(200);
        }
        assertNull(showcase());

        // The guides are now stored as seen, so a fresh start shows none, on the first tab or on
        // the data tab.
        MainActivity b = start().get();
        // showcase() searches field a, so it is pointed at the new activity.
        a = b;
        advance(700);
        assertNull(showcase());
        click(b, R.id.tab_data);
        advance(700);
        assertNull(showcase());
    }

    @Test
    public void firstDataButtonPressPlaysTheGuideThenActs() {
        click(a, R.id.tab_data);
        ((EditText) a.findViewById(R.id.editText_car_num)).setText("T1");
        click(a, R.id.find_sub);
        advance(250);
        assertEquals(string(R.string.main_inventory), showcaseTexts().get(0));
        // While the guide plays, the list still shows three rows. The second press, made after the
        // guide ends, leaves one row for car number T1.
        assertEquals(3, ((ListView) a.findViewById(R.id.listView_inventory)).getAdapter().getCount());
        while (showcase() != null) {
            dismissShowcase();
            advance(200);
        }
        click(a, R.id.find_sub);
        assertEquals(1, ((ListView) a.findViewById(R.id.listView_inventory)).getAdapter().getCount());
    }

    /**
     * The library adds its view as a direct child of the content view, so one level is searched.
     */
    private MaterialShowcaseView showcase() {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaterialShowcaseView) return (MaterialShowcaseView) content.getChildAt(i);
        }
        return null;
    }

    private List<String> showcaseTexts() {
        List<String> texts = new ArrayList<>();
        MaterialShowcaseView view = showcase();
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private void dismissShowcase() {
        MaterialShowcaseView view = showcase();
        ((Button) view.getChildAt(view.getChildCount() - 1)).performClick();
        idle();
    }
}
