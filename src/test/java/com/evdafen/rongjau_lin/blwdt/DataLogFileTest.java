/*
 * Checks how DataLogFile turns record packets into CSV text for each record mode, and how DataLog
 * reads one record's fixed-point fields. rows builds a fresh Sensor and DataLogFile on each call,
 * so each call starts a new log whose first line is the header. The columns follow the record
 * mode: pressure for 0, temperature for 1 and both for 2, as the header assertions show. Number
 * formatting follows the default Locale, which one test switches to German and restores
 * afterwards.
 */
package com.evdafen.rongjau_lin.blwdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdafen.rongjau_lin.blwdt.model.DataLog;
import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.model.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** DataLogFile turns downloaded record bytes into CSV rows. */
@RunWith(RobolectricTestRunner.class)
public class DataLogFileTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SensorManager.settings = Settings.load(context); // US: psi and °F
    }

    private String[] rows(int recordMode, byte[]... packets) {
        Sensor sensor = new Sensor();
        sensor.serialNumber = "A1234";
        sensor.dataLogRecordModeVal = recordMode;
        sensor.dataLogIntervalVal = 1000;
        DataLogFile file = new DataLogFile(sensor, context);
        // Packets are fed in order, as they would arrive during a download.
        for (byte[] packet : packets)
            file.parseNewNotifArray(packet);
        // Element 0 is the header and each later element is one record.
        return file.logText.split("\n");
    }

    @Test
    public void recordsOfEachModeBecomeRows() {
        // 25.5 psi is 0x001980 (psi x 256), 20 °C is 0x1400 (°C x 256) = 68 °F
        String[] both = rows(2, new byte[]{(byte) 0x80, 0x19, 0x00, 0x00, 0x14, 0, 0, 0});
        assertEquals("#,Date,P (psi),T (F)", both[0]);
        // A row is its number, the date opened by an apostrophe, then the values; passing the row
        // as the assertion message shows it on failure.
        assertTrue(both[1], both[1].startsWith("1,'") && both[1].endsWith("',25.5,68"));

        String[] pressure = rows(0, new byte[]{(byte) 0x80, 0x19, 0x00, 0x00, 0x00, 0x0A, 0x00, 0x00});
        assertEquals("#,Date,P (psi)", pressure[0]);
        assertTrue(pressure[1].endsWith(",25.5"));
        // An 8-byte packet in a one-value mode carries two records, so two rows follow the header.
        assertTrue(pressure[2], pressure[2].startsWith("2,") && pressure[2].endsWith(",10"));

        // -5 °C is 0xFB00 = 23 °F
        String[] temperature = rows(1, new byte[]{0x00, 0x14, 0x00, 0x00, 0x00, (byte) 0xFB, 0x00, 0x00});
        assertEquals("#,Date,T (F)", temperature[0]);
        assertTrue(temperature[1].endsWith(",68"));
        assertTrue(temperature[2], temperature[2].endsWith(",23"));
    }

    @Test
    public void commaDecimalLocalePadsOnlyAFractionToTwoDigits() {
        Locale before = Locale.getDefault();
        // Germany's locale uses a comma decimal separator; the finally block restores the default
        // so later tests format as before.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 5 psi is 0x000500, -15 °C is 0xF100 = 5 °F, 25.5 psi is 0x001980
            String[] both = rows(2, new byte[]{0x00, 0x05, 0x00, 0x00, (byte) 0xF1, 0, 0, 0});
            // Each value is quoted because the comma would otherwise split the field, and a whole
            // number gets no decimals.
            assertTrue(both[1], both[1].endsWith("',\"5\",\"5\""));
            String[] pressure = rows(0, new byte[]{0x00, 0x05, 0x00, 0x00, (byte) 0x80, 0x19, 0x00, 0x00});
            assertTrue(pressure[1], pressure[1].endsWith("',\"5\""));
            // 25.5 becomes 25,50: only a value with a fraction is padded to two digits.
            assertTrue(pressure[2], pressure[2].endsWith("',\"25,50\""));
            String[] temperature = rows(1, new byte[]{0x00, (byte) 0xF1, 0x00, 0x00});
            assertTrue(temperature[1], temperature[1].endsWith("',\"5\""));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void recordBytesKeepTheirFixedPointFraction() {
        // timestamp 1, pressure 0x0180 = 1.5, temperature 0x1980 = 25.5
        DataLog log = DataLog.FromBytes(new byte[]{1, 0, 0, 0, (byte) 0x80, 0x01, 0x00, (byte) 0x80, 0x19});
        // A delta of 0 is fine here because 1.5 and 25.5 are exact binary fractions.
        assertEquals(1.5, log.getPressure(), 0);
        assertEquals(25.5, log.getTemperature(), 0);
    }

    @Test
    public void invalidMarkersAndTheEndRecord() {
        String[] both = rows(2, new byte[]{0x00, 0x00, (byte) 0x80, 0x00, 0x14, 0, 0, 0},
                new byte[]{(byte) 0x80, 0x19, 0x00, 0x00, (byte) 0x80, 0, 0, 0});
        // ** stands in the CSV for a value the record marks invalid.
        assertTrue(both[1].endsWith(",**,**"));
        assertTrue(both[2], both[2].endsWith(",**,**")); // temperature marked invalid
        String[] temperature = rows(1, new byte[]{0x00, (byte) 0x80, 0x00, 0x00});
        assertTrue(temperature[1].endsWith(",**"));
        String[] pressure = rows(0, new byte[]{0x00, 0x00, (byte) 0x80, 0x00},
                new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        // The all-0xFF packet ends the log without adding a row, leaving the header and one
        // record.
        assertEquals(2, pressure.length);
        assertTrue(pressure[1].endsWith(",**"));
    }
}
