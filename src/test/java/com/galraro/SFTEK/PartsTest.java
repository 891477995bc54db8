/*
 * Checks smaller parts outside the UI: CsvParse's record splitting, the two stores sharing the
 * file SfTekDB, and CommandManager's CRC and frame lengths. The store test runs the saves in both
 * orders, because whichever helper opens the file first decides its starting version.
 */
package com.galraro.SFTEK;

import static com.galraro.SFTEK.Ui.app;
import static org.junit.Assert.*;

import com.galraro.SFTEK.database.SfTekDataHelper;
import com.galraro.SFTEK.database.SfTekDataHelper2;
import com.galraro.SFTEK.model.SfTekModel;
import com.galraro.SFTEK.model.SfTekModel2;
import com.galraro.SFTEK.parse.CsvParse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void csvParseReadsQuotedFieldsAndEmptyLines() throws Exception {
        File csv = new File(app().getFilesDir(), "parts.csv");
        // The first line splits into a, "b, c", say "hi" and a trailing empty field. The blank
        // line gives null, and the third line gives a CJK character and x.
        Files.write(csv.toPath(), "a,\"b, c\",\"say \"\"hi\"\"\",\n\n\u8eca,x\n".getBytes(StandardCharsets.UTF_8));
        CsvParse parser = new CsvParse(csv.getPath());
        assertTrue(parser.readCSVNextRecord());
        assertEquals(List.of("a", "b, c", "say \"hi\"", ""), parser.getVContent());
        assertTrue(parser.readCSVNextRecord());
        assertNull(parser.getVContent());
        assertTrue(parser.readCSVNextRecord());
        assertEquals(List.of("\u8eca", "x"), parser.getVContent());
        // The fourth call hits the end of the file, returns false and closes the reader.
        assertFalse(parser.readCSVNextRecord());
    }

    @Test
    public void bothStoresShareOneFileInEitherOrder() {
        for (boolean versionOneFirst : new boolean[]{true, false}) {
            app().deleteDatabase("SfTekDB");
            if (versionOneFirst) saveV1("A1");
            saveV2("B1");
            saveV1("A2");
            saveV2("B2");
            // When version 2 opens the file first, the version-1 helper downgrades it and creates
            // sfTek. That happens after the save of B1, so only A2 lands in sfTek: 1 row instead
            // of 2.
            assertEquals(versionOneFirst ? 2 : 1, new SfTekDataHelper(app()).searchSfTekModel(new HashMap<>()).size());
            assertEquals(2, new SfTekDataHelper2(app()).searchSfTekModel(new HashMap<>()).size());
        }
    }

    @Test
    public void crcIsCcittFalse() {
        // 0x29B1 is the standard check value of CRC-16/CCITT-FALSE over the ASCII string
        // 123456789.
        assertEquals(0x29B1, new CommandManager().createCRC("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void framesEndInTheChecksumOfTheBytesTheirLengthCovers() {
        CommandManager c = new CommandManager();
        for (byte[] frame : new byte[][]{c.getCmd_Inventory_Tag(), c.getCmd_EnableInventoryTagAutomatically("0004", "00"),
                c.getCmd_InventoryIntervalTimeConfiguration("0010", "0100"), c.getCmd_GetBatteryVoltage("0001", "01"),
                c.getCmd_GetFirmwareAndHardwareVersion("0002"), c.getCmd_write_interval()}) {
            // Bytes 4 and 5 hold a big-endian length, and the frame covers that many bytes plus 6.
            // Bytes 00 0E give 20.
            int length = 6 + ((frame[4] & 0xFF) << 8 | (frame[5] & 0xFF));
            assertTrue(frame.length >= length);
            // A CRC of zero over the covered bytes means their last two bytes are the checksum of
            // the bytes before them.
            assertEquals(0, c.createCRC(Arrays.copyOf(frame, length)));
        }
    }

    private static void saveV1(String car) {
        SfTekModel model = new SfTekModel();
        model.setCarNumber(car);
        SfTekDataHelper helper = new SfTekDataHelper(app());
        assertTrue(helper.saveSfTekModel(model) > 0);
        // Each helper is closed so the next one opens the file afresh with its own version.
        helper.close();
    }

    private static void saveV2(String car) {
        SfTekModel2 model = new SfTekModel2();
        model.setCarId(car);
        SfTekDataHelper2 helper = new SfTekDataHelper2(app());
        assertTrue(helper.saveSfTekModel(model) > 0);
        helper.close();
    }
}
