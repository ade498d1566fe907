package com.evdafen.rongjau_lin.blwdt.utilities;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;

/**
 * Pressure conversion and formatting. Pressure is kept in psi inside the app; the units strings
 * are those Settings.getPressureUnits gives: "psi", "Bar" or "kPa".
 */
public class PressureUtility {

    private static final double BAR_PER_PSI = 0.0689476;
    private static final double KPA_PER_PSI = 6.89476;

    /**
     * Converts psi to the given units. Any units other than "Bar" or "kPa" leave the value in psi.
     * For example, "Bar" with 100 psi gives 6.89476.
     */
    public static double Convert(String units, double psi) {
        if ("Bar".equals(units))
            return psi * BAR_PER_PSI;
        if ("kPa".equals(units))
            return psi * KPA_PER_PSI;
        return psi;
    }

    /**
     * Converts and formats with the unit label, to a resolution that suits the units: psi one
     * decimal, Bar three, kPa none. For example, "psi" with 12.34 gives "12.3 psi".
     */
    public static String ConvertAndFormat(String units, double psi) {
        return format(units, psi, decimals(units));
    }

    /**
     * As ConvertAndFormat(units, psi), with one more decimal when the sensor is in high precision
     * mode.
     */
    public static String ConvertAndFormat(String units, double psi, Sensor sensor) {
        int decimals = decimals(units);
        if (sensor.highPrecisionMode)
            decimals++;
        return format(units, psi, decimals);
    }

    /**
     * Pressure in psi from a watchlist sensor's advertisement: bytes 11-13, a signed 24-bit
     * little-endian value of psi * 256. For example, 0x00,0x19,0x00 gives 6400 / 256 = 25.0. A
     * record shorter than 14 bytes throws ArrayIndexOutOfBoundsException.
     */
    public static double FromWatchlistScanRecord(byte[] scanRecord) {
        // The top byte keeps its sign when widened, so negative pressures come out negative.
        int raw = (scanRecord[11] & 0xFF) | ((scanRecord[12] & 0xFF) << 8) | (scanRecord[13] << 16);
        return raw / 256.0;
    }

    private static int decimals(String units) {
        if ("Bar".equals(units))
            return 3;
        if ("kPa".equals(units))
            return 0;
        return 1;
    }

    // Uses the default locale, as TemperatureUtility.ConvertAndFormat does.
    private static String format(String units, double psi, int decimals) {
        return String.format("%." + decimals + "f", Convert(units, psi)) + " " + units;
    }
}
