/*
 * Checks Sensor and its helpers without any screen: settings kept per serial number, the no-change
 * window that smooths small pressure changes, and superheat and subcool from the coolant tables in
 * °F and °C. The last test swaps the static SensorManager.settings and restores it in finally,
 * because other tests read the same field.
 */
package com.evdafen.rongjau_lin.blwdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.model.Settings;
import com.evdafen.rongjau_lin.blwdt.utilities.TemperatureUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a sensor's readings and settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {

    @Test
    public void settingsSurviveSaveAndLoadBySerial() {
        Context context = RuntimeEnvironment.getApplication();
        Sensor saved = new Sensor();
        saved.serialNumber = "B7777";
        saved.hasUpperAlarm = true;
        saved.highPrecisionMode = true;
        saved.minimumPressure = -14.7;
        saved.maximumPressure = 500;
        saved.lowerAlarmPressure = 12.5;
        saved.upperAlarmPressure = 300;
        saved.coolant = "R-410a";
        saved.saveSettings(context);

        Sensor loaded = new Sensor();
        loaded.serialNumber = "B7777";
        loaded.loadSettings(context);
        // hasLowerAlarm was never set, so false shows that the save keeps it off.
        assertFalse(loaded.hasLowerAlarm);
        assertTrue(loaded.hasUpperAlarm && loaded.highPrecisionMode);
        // -14.7 × 256 = -3763.2 is stored as -3763 steps of 1/256 psi, so it loads as
        // -14.69921875.
        assertEquals(-3763 / 256.0, loaded.minimumPressure, 0); // kept to 1/256 psi
        assertEquals(500, loaded.maximumPressure, 0);
        assertEquals(12.5, loaded.lowerAlarmPressure, 0);
        assertEquals(300, loaded.upperAlarmPressure, 0);
        assertEquals("R-410a", loaded.coolant);

        Sensor other = new Sensor();
        other.serialNumber = "C0000";
        other.loadSettings(context);
        // C0000 has nothing saved, so the default maximum of 100 comes back. This shows that
        // settings are keyed by serial.
        assertEquals(100.0, other.maximumPressure, 0);
    }

    @Test
    public void windowAveragesSmallChangesAndRestartsOnARealOne() {
        Sensor s = new Sensor(); // range 0..100: window 0.2 psi, or 0.1 in high precision
        s.lastUpdatedPressure = 50;
        // Each reading is 0.1 psi from the last updated 50, inside the 0.2 psi window, so it joins
        // the window.
        for (int i = 0; i < 10; i++) {
            s.lastPrecisePressure = (i % 2 == 0) ? 50.1 : 49.9;
            Globals.updateWindowHits(s, false);
        }
        assertEquals(8, s.noChangeWindowPressures.size());
        // Any eight consecutive readings of the alternating series hold four of 50.1 and four of
        // 49.9, which average to 50.0.
        assertEquals(50.0, s.windowAverage(), 1e-9);

        s.lastPrecisePressure = 50.15; // outside the high-precision window
        // 50.15 is 0.15 from 50, beyond the 0.1 psi high-precision window. So the raw reading is
        // returned, and the window restarts with that reading alone.
        assertEquals(50.15, Globals.updateWindowHits(s, true), 1e-9);
        assertEquals(1, s.noChangeWindowPressures.size());

        s.configMinPressure = -14.7; // widens the range by 15: window 0.23 psi
        s.lastUpdatedPressure = 50.15;
        s.lastPrecisePressure = 50.37;
        // The window is now 114.7 × 0.2 / 100 ≈ 0.229 psi. 50.37 − 50.15 = 0.22 fits, though it
        // would not fit the plain 0.2 window, so the two readings are averaged to 50.26.
        assertEquals((50.15 + 50.37) / 2, Globals.updateWindowHits(s, false), 1e-9);
    }

    @Test
    public void superheatAndSubcoolLookUpTheCoolantsTable() {
        assertEquals(45.0f, TemperatureUtility.getSuperheat(50.0f, 10.0f, "R-410a"), 0.001f);
        // The temperature argument is in °C: 35 °C is 95 °F. With R-22 condensing at 100 °F at 196
        // psi, the subcool is 100 − 95 = 5.
        assertEquals(5.0f, TemperatureUtility.getSubcool(196.0f, 35.0f, "R-22"), 0.001f);
    }

    @Test
    public void superheatAndSubcoolInCelsiusConvertTheDifferenceOnly() {
        Settings kept = SensorManager.settings;
        SensorManager.settings = new Settings();
        SensorManager.settings.setUnits("kPa");
        Sensor sensor = new Sensor();
        sensor.pressure = 196.0; // R-22 condenses at 100 °F
        sensor.temperature = 35.0; // 95 °F, 5 °F (2.78 °C) apart
        sensor.coolant = "R-22";
        try {
            // Only the 5 °F difference is converted, 5 × 5/9 ≈ 2.78 °C, with no 32° offset.
            // Superheat is the same gap with the opposite sign.
            assertEquals("subcool: 2.78 °C", sensor.getSubcoolString());
            assertEquals("superheat: -2.78 °C", sensor.getSuperheatString());
        } finally {
            SensorManager.settings = kept;
        }
    }
}
