/*
 * Checks plate identification on a record's detail screen against a local VisionServer. Its root
 * URL is written into the vision preferences before the app starts. Setup enters a code through
 * the help tab's logo dialog, copies a plate image into record 1's photo file and opens the first
 * record. The tests cover text found and stored as the car id, a blank photo, a failed request
 * after the server stops, and no network. tearDown stops the server after each test.
 */
package com.galraro.SFTEK;

import static com.galraro.SFTEK.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.galraro.SFTEK.database.SfTekDataHelper2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.VisionServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisionTest {
    private VisionServer vision;
    private Activity detail;

    @Before
    public void setUp() throws Exception {
        vision = new VisionServer();
        app().getSharedPreferences("vision", 0).edit()
                .putString("root_url", vision.rootUrl()).commit();
        guidesSeen();
        MainActivity a = start().get();
        click(a, R.id.tab_help);
        code(a, "26962500");
        click(a, R.id.tab_data);
        try (InputStream plate = getClass().getResourceAsStream("/vision/plate.png")) {
            // Identification reads record 1's photo file, so the plate image is placed there
            // before the detail opens.
            Files.copy(plate, new File(app().getFilesDir(), "sftek_photo_1.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        detail = openRecord(a, 0);
    }

    @After
    public void tearDown() {
        vision.stop();
    }

    @Test
    public void identifyStoresThePlateTextAsCarId() {
        click(detail, R.id.IdentifyBtn);
        // The car id starts as T0; the loop waits until the reply replaces it.
        waitFor(() -> !"T0".equals(text(detail, R.id.CarIdValueTextView)));
        assertEquals("ABC-1234", text(detail, R.id.CarIdValueTextView));
        assertEquals("ABC-1234", new SfTekDataHelper2(app()).getSfTekModelById("1").getCarId());
    }

    @Test
    public void noTextOrAFailedRequestToastsAndKeepsTheCarId() throws Exception {
        Bitmap blank = Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "sftek_photo_1.jpg"))) {
            blank.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A fresh detail screen is built from the same intent, so identification uses the blank
        // photo that was just written.
        Activity blankDetail = Robolectric.buildActivity(InventoryMessageActivity.class, detail.getIntent()).setup().get();
        click(blankDetail, R.id.IdentifyBtn);
        waitFor(() -> "I found these things:\n\nnothing".equals(toast()));
        // With the server stopped, the second request fails.
        vision.stop();
        click(blankDetail, R.id.IdentifyBtn);
        waitFor(() -> "Cloud Vision API request failed. Check logs for details.".equals(toast()));
        assertEquals("T0", text(blankDetail, R.id.CarIdValueTextView));
        assertEquals("T0", new SfTekDataHelper2(app()).getSfTekModelById("1").getCarId());
    }

    @Test
    public void noNetworkToastsAndSendsNothing() {
        // With no active network the button shows a toast and the server counts zero requests.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(detail, R.id.IdentifyBtn);
        assertEquals("\u8acb\u6aa2\u67e5\u7db2\u8def\u662f\u5426\u9023\u7dda", toast());
        assertEquals(0, vision.requests);
    }
}
