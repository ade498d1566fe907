package com.evdafen.rongjau_lin.blwdt;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.IntentFilter;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;

/**
 * Contains all App-specific Global variables and constants
 */
public class Globals
{
    /// Tag for logging
    public static final String APP_TAG = "TDWLB";

    /// Static reference to Application context
    public static Context mainContext;

    /// Whether the instructions should be shown
    public static boolean ShowInstructions = true;


    /**
     * Returns an intent filter for monitoring changes to the BLE device
     */
    public static IntentFilter getGattUpdateIntentFilter()
    {
        // Only broadcasts whose action equals one of these strings exactly reach a receiver
        // registered with this filter. The reconnect action uses a different prefix from the rest.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_CLOSED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.blwdt.ACTION_ATTEMPTING_RECONNECT");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CHAR_UPDATE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_CONNECT_SENSOR");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DISCONNECT_SENSOR");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DISCONNECT_ALL");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_STARTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_STOPPED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_NUM_LOGS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_PW");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_INTERVAL");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_STORAGE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_RECORD_MODE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_ENABLED");
        intentFilter.addAction("com.example.bluetooth.le.DONE_WRITING_CHARACTERISTICS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_GET_DATA");
        intentFilter.addAction("com.example.bluetooth.le.DONE_PARSING_DATALOG_FILE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_ERASED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATALOG_COMPLETED");

        return intentFilter;
    }

    /**
     * True if we should validate the company and product codes of a found sensor so that we only
     * find our own sensors, false otherwise. A sensor is valid if its company code is
     * 0C01 (unswapped) or 010C (swapped). Its product code must represent a valid sensor of those
     * that are supported by this app.
     */
    public static boolean shouldValidateCompanyProductCode = true;

    // Other product code constants
    static int[] NON_TD_PRODUCT_CODES = {Globals.PC_NASON_GEN2, Globals.PC_NASON_GEN2_DL, Globals.PC_LOOXR_GEN2, Globals.PC_LOOXR_GEN2_DL, Globals.PC_CIPP_GEN2, Globals.PC_CIPP_GEN2_DL, Globals.PC_MANITOWOC_GEN2_DL};
    /**
     * These arrays name constants declared further down. They still get the right values because
     * those are compile-time constants. Dropping final or computing them would leave zeros.
     */
    static int[] DL_PRODUCT_CODES = {Globals.PC_TD_GEN2_DL, Globals.PC_NASON_GEN2_DL, Globals.PC_LOOXR_GEN2_DL, Globals.PC_CIPP_GEN2_DL, Globals.PC_MANITOWOC_GEN2_DL};

    /// Log file name for saving to device
    public static String activeDataLogFileName = "";

    // Globals for keeping track of settings between pages
    public static int lastCurrentRecordMode = -1; // 0(pressure), 1(temp), or 2(both)
    public static boolean graphWasShowing = false;


    // Record modes
    public enum DataLog_RecordMode { Pressure, Temperature, Both };
    public static final int PC_TD_GEN2_DL = 6;
    static final int PC_NASON_GEN2 = 7;
    static final int PC_NASON_GEN2_DL = 13;
    static final int PC_LOOXR_GEN2 = 14;
    static final int PC_LOOXR_GEN2_DL = 15;
    static final int PC_CIPP_GEN2 = 16;
    static final int PC_CIPP_GEN2_DL = 17;
    static final int PC_MANITOWOC_GEN2_DL = 18;

    // Standard company code constants
    public static final int TD_COMPANY_CODE = 0x010C;
    /**
     * Must stay the hex text of TD_COMPANY_CODE. The REV pair is the same code with its bytes
     * swapped.
     */
    public static final String TD_COMPANY_CODE_FULL_STRING = "010C";
    public static final int TD_COMPANY_CODE_REV = 0x0C01;
    public static final String TD_COMPANY_CODE_REV_STRING = "0C01";

    // Session status constants
    public enum SessionStatus { INACTIVE, ACTIVE, STOPPED, COMPLETED, LOST_POWER };

    // Reconnection Attempts constants
    public static final int MAX_RECONNECT_ATTEMPTS = 10;

    // Data log constants
    public static final int MAX_DATA_LOG_FILES_SAVED = 3;
    public static final String DATA_LOG_SUBFOLDER = "/DLFiles";
    public static final String DATE_TIME_FORMAT_DATA_LOG = "MM/dd/yyyy HH:mm:ss.SSS";

    // Change in window constants
    static final int CHANGE_WINDOW_AVG_COUNT = 8;
    /// Fraction of the pressure range treated as no change (high precision)
    static final double CHANGE_WINDOW_COEFF_MORE_PRECISE = 0.001;
    /// Rougher fraction of the pressure range treated as no change
    static final double CHANGE_WINDOW_COEFF_LESS_PRECISE = 0.002;



    /**
     * -1 marks a disabled password, so it must not be used as a real value.
     */
    static short PW_DISABLED_VAL = -1;

    /**
     * Checks if the found scanResult has the Company Code and one of the Product Codes
     * of supported sensors in its manufacturer specific data.
     * @param scanResult
     * @return true if the codes match
     */
    public static boolean checkScanResultIsValid(ScanResult scanResult)
    {
        boolean isValid = false;

        // The product code strings must be hex without a prefix, or parseInt throws.
        int prodCodeGen2 = Integer.parseInt(mainContext.getString(R.string.prod_code_gen2_str), 16);
        int prodCodeGen2_dl = Integer.parseInt(mainContext.getString(R.string.prod_code_gen2_dl_str), 16);

        // Only the 0x010C key is looked up here, and only the first byte of its payload is
        // checked.
        if(scanResult.getScanRecord().getManufacturerSpecificData(TD_COMPANY_CODE) != null)
        {// Company Code matches, check product code
            byte[] compData = scanResult.getScanRecord().getManufacturerSpecificData(TD_COMPANY_CODE);
            // compData[0] is a signed byte, so only product codes from 0x00 to 0x7F can compare
            // equal. The length check keeps an empty payload from throwing.
            if(compData.length > 0 && (compData[0] == prodCodeGen2 || compData[0] == prodCodeGen2_dl))
            {// Found compatible product code
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Determines how much the pressure update must change relative to the
     * MinPressure - MaxPressure range to count as a change. Readings within the
     * window are kept in a list of up to CHANGE_WINDOW_AVG_COUNT values; a reading
     * outside the window clears the list.
     * @param s
     * @param isHighPrecision
     * @return The average of the pressures currently held in the window
     */
    public static double updateWindowHits(Sensor s, boolean isHighPrecision)
    {
        // Example: max 100 with min -14.7 gives a range of 115, so the window is 0.115 (high
        // precision) or 0.23; with min 0 it is 0.1 or 0.2. Only an exact -14.7 takes the widened
        // path.
        double pressureRange = s.configMaxPressure;
        if(s.configMinPressure == -14.7) // Negative minimum range, widen by 15
            pressureRange += 15.0;

        double noChangeWindow;
        if (isHighPrecision)
            noChangeWindow = pressureRange * CHANGE_WINDOW_COEFF_MORE_PRECISE;
        else
            noChangeWindow = pressureRange * CHANGE_WINDOW_COEFF_LESS_PRECISE;

        // A reading within the window drops the oldest entry once the list is full, so after the
        // add below it never holds more than CHANGE_WINDOW_AVG_COUNT values.
        if (Math.abs(s.lastPrecisePressure - s.lastUpdatedPressure) <= noChangeWindow)
        {// no meaningful change, keep list at its maximum size
            if (s.noChangeWindowPressures.size() == CHANGE_WINDOW_AVG_COUNT)
                s.noChangeWindowPressures.remove(0);
        }
        else
        {
            // A real change restarts the window, so the next average equals the new reading alone.
            s.noChangeWindowPressures.clear();
        }
        // Added after the trim or clear so the size limit holds and the list is never empty here.
        s.noChangeWindowPressures.add(s.lastPrecisePressure);

        // average of the pressures currently in the window
        return s.windowAverage();
    }

    /**
     * Checks whether the hex string holds a supported company and product code
     * at one of the expected positions.
     */
    public static boolean validateCompanyProductCode(String deviceUUID)
    {
        // Four patterns: each byte order of the company code, joined with the Gen2 or Gen2 DL
        // product code.
        boolean validDeviceFound = false;

        // Company codes
        String compProdCodes = TD_COMPANY_CODE_FULL_STRING + mainContext.getString(R.string.prod_code_gen2_str);
        // indexOf reports only the first match, so a pattern that also appears before index 10 or
        // 50 fails the check.
        String compProdCodes_DL = TD_COMPANY_CODE_FULL_STRING + mainContext.getString(R.string.prod_code_gen2_dl_str);
        String compProdCodesRev = TD_COMPANY_CODE_REV_STRING + mainContext.getString(R.string.prod_code_gen2_str);
        String compProdCodesRev_DL = TD_COMPANY_CODE_REV_STRING + mainContext.getString(R.string.prod_code_gen2_dl_str);

        // Check if sensor is valid. Its UUID will contain either company and product codes
        if(deviceUUID.indexOf(compProdCodes) == 10 ||
                deviceUUID.indexOf(compProdCodes) == 50 ||
                deviceUUID.indexOf(compProdCodes_DL) == 10 ||
                deviceUUID.indexOf(compProdCodes_DL) == 50 ||
                deviceUUID.indexOf(compProdCodesRev) == 10 ||
                deviceUUID.indexOf(compProdCodesRev) == 50||
                deviceUUID.indexOf(compProdCodesRev_DL) == 10 ||
                deviceUUID.indexOf(compProdCodesRev_DL) == 50)
            validDeviceFound = true;

        return validDeviceFound;
    }
}
