/*
 * Fills a Sensor as an overwrite-oldest log that ran 100 intervals longer than getMaxLogs(1, 0)
 * allows, gives DataLogManager one record, auto-saves the CSV and checks the first data row's
 * timestamp. Take a start of S seconds and an end of S + max + 100, with 1000 ms between records.
 * The sensor keeps only the last max records, so the oldest kept record must be stamped end − max
 * seconds, that is S + 100, not S.
 */
package com.evdafen.rongjau_lin.blwdt;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.model.Settings;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** A downloaded log of an overwrite-oldest session that outran the sensor's memory. */
@RunWith(RobolectricTestRunner.class)
public class OverwriteOldestLogTest {
    @Test
    public void firstRowIsStampedMaxLogsIntervalsBeforeTheEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The static SensorManager.settings is loaded from the application before any
        // DataLogManager call.
        SensorManager.settings = Settings.load(context);
        int max = Utilities.getMaxLogs(1, 0);
        Sensor sensor = new Sensor();
        sensor.serialNumber = "A1234";
        sensor.dataLogRecordModeVal = 0;
        sensor.dataLogStorageStrategyVal = 1; // overwrite oldest
        sensor.dataLogIntervalVal = 1000;
        sensor.dataLogNumberLogsVal = max + 100;
        sensor.dataLogStartTimeVal = 1700000000L; // seconds
        sensor.dataLogEndTimeVal = sensor.dataLogStartTimeVal + max + 100;

        DataLogManager manager = new DataLogManager(context);
        manager.setActiveDataLog(sensor);
        manager.parseDataArray(new byte[]{(byte) 0x80, 0x19, 0x00, 0x00}); // 25.5 psi
        manager.autoSaveFile();

        // The CSV is taken as the only file in DLFiles under the app's files directory. The header
        // comes first, so the second line holds record 1.
        File csv = new File(context.getFilesDir(), "DLFiles").listFiles()[0];
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The expected stamp uses the same pattern in the default time zone, in milliseconds: end
        // × 1000 − max × 1000.
        String oldestKept = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS")
                .format(new Date(sensor.dataLogEndTimeVal * 1000L - max * 1000L));
        assertTrue(lines.get(1), lines.get(1).startsWith("1,'" + oldestKept + "',"));
    }
}
