/*
 * Turns the byte stream of a sensor's data log into CSV text held in memory. The constructor reads
 * the session settings from the sensor, fixes the record size from its record mode and writes the
 * header row. Each notification array then goes to parseNewNotifArray, which either sees the
 * all-0xFF end marker and broadcasts that parsing is done, or cuts the array into records for
 * addRecord. addRecord numbers each record, derives its time from the session start and interval,
 * decodes pressure and temperature, converts them to the chosen units and appends one line to
 * logText, which only grows until reset clears it.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.content.Context;
import android.content.Intent;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.TemperatureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class DataLogFile
{
    String sensorSerial = "";
    long sessionStartTime = 0;
    long sessionEndTime = 0;
    /**
     * Compared in storage mode 1 against the sensor's maximum log count to decide whether row
     * times are counted back from the session end.
     */
    double sessionTotalLogs = 0;
    int sessionInterval = 0;

    int sessionStorageMode = 0;
    /**
     * 1-based row counter, incremented before each row is built, so it is both the '#' column and
     * one more than the number of intervals after the start.
     */
    int totalLogsWritten = 0;

    String logText = "";
    String autoSavedFileName = "";
    String autoSavedDisplayName = "";

    /**
     * Bytes per record: 4 for record modes below 2, otherwise 8 (3 pressure bytes at offset 0,
     * then 2 temperature bytes at offset 3).
     */
    int logSize = 0; //either 4 or 8
    Sensor activeSensor;
    Context context;

    public DataLogFile(Sensor activeSensor, Context context)
    {
        sensorSerial = activeSensor.serialNumber;
        // Sensor times are multiplied by 1000 so they share the millisecond unit of the interval
        // and of Calendar.setTimeInMillis in addRecord.
        sessionStartTime = activeSensor.dataLogStartTimeVal * 1000L;
        sessionEndTime = activeSensor.dataLogEndTimeVal * 1000L;
        sessionInterval = activeSensor.dataLogIntervalVal; //in ms
        sessionTotalLogs = activeSensor.dataLogNumberLogsVal;
        sessionStorageMode = activeSensor.dataLogStorageStrategyVal;

        this.activeSensor = activeSensor;
        if(this.activeSensor.dataLogRecordModeVal < 2)
        {
            logSize = 4;
        }
        else
        {
            logSize = 8;
        }
        this.context = context;
        // The header row is written last, after activeSensor is set, because setFirstLine reads
        // its record mode.
        setFirstLine();
    }

    private void setFirstLine()
    {
        String tempHeader = "T " + "(" + SensorManager.settings.getTemperatureUnits() + ")";
        String pressureHeader = "P " + "(" + SensorManager.settings.getPressureUnits() + ")";

        // Columns follow the record mode: 2 gives pressure then temperature, 1 temperature only, 0
        // pressure only; any other mode leaves the header ending at Date with a trailing comma.
        String headerLine = "#" + "," + "Date" + "," ;
        if (activeSensor.dataLogRecordModeVal == 2)
        {
            headerLine = headerLine + pressureHeader + "," + tempHeader;
        }
        else if(activeSensor.dataLogRecordModeVal == 1)
        {
            headerLine = headerLine + tempHeader;
        }
        else if(activeSensor.dataLogRecordModeVal == 0)
        {
            headerLine = headerLine + pressureHeader;
        }
        logText = logText + headerLine + "\n";
    }

    /**
     * Clears the session fields and logText, header row included, which is not written again;
     * logSize, the storage mode, the sensor and the context keep their values.
     */
    public void reset()
    {
        autoSavedDisplayName = "";
        autoSavedFileName = "";
        sensorSerial = "";
        sessionStartTime = 0;
        sessionEndTime = 0;
        sessionInterval = 0;
        sessionTotalLogs = 0;
        totalLogsWritten = 0;
        logText = "";
    }

    private void doneParsingFile()
    {
        // Sent once the end marker has been seen; logText is not saved here.
        Intent intent = new Intent("com.example.bluetooth.le.DONE_PARSING_DATALOG_FILE");
        context.sendBroadcast(intent);
    }

    /**
     * Builds "FF" repeated logSize times, e.g. FFFFFFFF for 4-byte records, to match the
     * upper-case hex that isEndNotif builds.
     */
    private String getEndNotifVal() //'1s'
    {
        String endNotif = "";
        for(int i = 0; i < logSize; i ++)
        {
            endNotif = endNotif + "FF";
        }
        return endNotif;
    }

    /**
     * Only the first logSize bytes are checked, so dataArray must hold at least that many; it
     * counts as the end marker when every one of them is 0xFF, and finding it also sends the done
     * broadcast.
     */
    private boolean isEndNotif(byte[] dataArray)
    {
        boolean isEnd = true;
        String totalHex = "";
        for(int i = 0; i < logSize; i ++)
        {
            String curByteHex = String.format("%02X", dataArray[i]).toUpperCase();
            totalHex = totalHex + curByteHex;
        }
        String endNotif = getEndNotifVal();
        if(totalHex.equals(endNotif))
        {
            //done parsing file
            doneParsingFile();
        }
        else
        {
            isEnd = false;
        }
        return isEnd;
    }

    public void parseNewNotifArray(byte[] dataArray)
    {
        if(!isEndNotif(dataArray))
        {
            // The array is cut into consecutive logSize-byte records, so its length is expected to
            // be a multiple of logSize; a 20-byte array in 4-byte mode gives 5 records. Nothing in
            // an array is parsed when its first record is the end marker.
            for(int i = 0; i < dataArray.length; i = i + logSize)
            {
                String totalHex = "";
                for(int j = 0; j < logSize; j ++)
                {
                    String curByteHex = String.format("%02X", dataArray[i + j]).toUpperCase();
                    totalHex = totalHex + curByteHex;
                }
                addRecord(Arrays.copyOfRange(dataArray, i, i + logSize));
            }
        }
    }

    public void addRecord(byte[] recordArray) //either 4 or 8 bytes
    {
        totalLogsWritten++;
        long sessionStartTimeAdj = sessionStartTime;

        // In storage mode 1, when the session holds more logs than the maximum for its storage
        // strategy and record mode, rows are timed back from the session end: with an end of
        // 1,000,000 ms, a maximum of 100 and a 1000 ms interval, row 1 falls at 900,000 ms.
        if(sessionStorageMode == 1)
        {
            if (sessionTotalLogs > Utilities.getMaxLogs(activeSensor.dataLogStorageStrategyVal, activeSensor.dataLogRecordModeVal))
            {
                //adjust starttime for first line
                sessionStartTimeAdj = sessionEndTime - (long) Utilities.getMaxLogs(activeSensor.dataLogStorageStrategyVal, activeSensor.dataLogRecordModeVal) * sessionInterval;
            }
        }

        // Row n is stamped at the start plus (n - 1) intervals; the long cast keeps the product
        // from overflowing int.
        long curMs = sessionStartTimeAdj + (long) sessionInterval * (totalLogsWritten - 1);

        SimpleDateFormat formatter = new SimpleDateFormat(Globals.DATE_TIME_FORMAT_DATA_LOG);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curMs);
        String dateString = formatter.format(calendar.getTime());
        dateString = "'" + dateString + "'";


        String recordText = "" + totalLogsWritten + "," + dateString + ",";
        //formatting
        NumberFormat nf = NumberFormat.getInstance();
        // The default-locale format keeps at most 2 fraction digits, and its decimal separator
        // decides below whether a value is quoted (comma locales) or has grouping commas stripped.
        DecimalFormat df = (DecimalFormat) nf;
        df.setMaximumFractionDigits(2);
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        char sep = symbols.getDecimalSeparator();

        if (activeSensor.dataLogRecordModeVal == 2)
        {
            //if error
            float pressure = pressureFromRecordArray(recordArray, 0);
            // This is the error value. Record bytes 00 00 80 read as 0x80000000, and 0x80000000 /
            // 65536 = -32768. A temperature marked invalid (00 80) marks the record the same way.
            if(pressure == -32768.0f || tempFromRecordArray(recordArray, 3) < -127)
            {
                // An invalid reading still gets its row number and time, with ** in each value
                // column instead of numbers.
                logText = logText + recordText + "**,**\n";
                return;
            }

            //convert
            pressure = (float)PressureUtility.Convert(SensorManager.settings.getPressureUnits(), pressure);
            double totalTemp = tempFromRecordArray(recordArray, 3);
            totalTemp = TemperatureUtility.ConvertDouble(SensorManager.settings.getTemperatureUnits(), totalTemp);

            //truncate to 2 decimal digits
            pressure = (int)(pressure * 100) / 100f;
            // The int cast truncates toward zero: 12.349 becomes 12.34 and -5.678 becomes -5.67.
            totalTemp = (int)(totalTemp * 100) / 100f;
            if(sep == ',')
            {
                //Pad to two decimal digits and add quotes
                String formattedTemp = df.format(totalTemp);
                // With a comma separator, a value showing one fraction digit such as 25,5 is
                // padded to 25,50 before Utilities.quoteIt; whole values such as 25 stay without
                // fraction digits.
                if (formattedTemp.contains(",") && formattedTemp.indexOf(",") == formattedTemp.length() - 2) { formattedTemp = formattedTemp + "0"; }
                formattedTemp = Utilities.quoteIt(formattedTemp);

                String formattedPres = df.format(pressure);
                if (formattedPres.contains(",") && formattedPres.indexOf(",") == formattedPres.length() - 2) { formattedPres = formattedPres + "0"; }
                formattedPres = Utilities.quoteIt(formattedPres);

                recordText = recordText + formattedPres + "," + formattedTemp;
            }
            else
            {
                // Otherwise grouping commas are removed so they are not read as column breaks,
                // e.g. 1,234.5 becomes 1234.5.
                recordText = recordText + df.format(pressure).replaceAll(",", "") + "," + df.format(totalTemp).replaceAll(",", "");
            }

        }
        else if(activeSensor.dataLogRecordModeVal == 1)
        {
            //one with temp
            double totalTemp = tempFromRecordArray(recordArray, 0);
            //if error
            if(totalTemp < -127) {
                // Every temperature whose second byte is 0x80 reads below -127 (00 80 through the
                // -128 sentinel) and is written as **.
                logText = logText + recordText + "**\n";
                return;
            }

            //convert
            totalTemp = TemperatureUtility.ConvertDouble(SensorManager.settings.getTemperatureUnits(), totalTemp);
            //truncate to 2 decimal digits
            totalTemp = (int)(totalTemp * 100) / 100f;
            if(sep == ',')
            {
                //Pad to two decimal digits and add quotes
                String formatted = df.format(totalTemp);
                if (formatted.contains(",") && formatted.indexOf(",") == formatted.length() - 2) { formatted = formatted + "0"; } //if only 1 decimal digit
                formatted = Utilities.quoteIt(formatted);

                recordText = recordText + formatted;
            }
            else
            {
                recordText = recordText + df.format(totalTemp).replaceAll(",", "");
            }
        }
        else if(activeSensor.dataLogRecordModeVal == 0)
        {
            //one with just pressure
            float pressure = pressureFromRecordArray(recordArray, 0);
            //if error
            if(pressure == -32768.0f) {
                // Only the exact -32768 decoded from record bytes 00 00 80 marks a pressure record
                // as invalid.
                logText = logText + recordText + "**\n";
                return;
            }

            //convert
            pressure = (float)PressureUtility.Convert(SensorManager.settings.getPressureUnits(), pressure);
            //truncate to 2 decimal digits
            pressure = (int)(pressure * 100) / 100f;
            if(sep == ',')
            {
                //Pad to two decimal digits and add quotes
                String formatted = df.format(pressure);
                if (formatted.contains(",") && formatted.indexOf(",") == formatted.length() - 2) { formatted = formatted + "0"; }
                formatted = Utilities.quoteIt(formatted);

                recordText = recordText + formatted;
            }
            else
            {
                recordText = recordText + df.format(pressure).replaceAll(",", "");
            }
        }
        // Modes other than 0, 1 and 2 reach here with only the number and date columns and a
        // trailing comma.
        recordText = recordText + "\n";
        logText = logText + recordText;
    }

    private float pressureFromRecordArray(byte[] recordArray, int startIndex)
    {
        byte[] bytes = new byte[4];
        bytes[0] = 0x00;
        bytes[1] = recordArray[startIndex + 0];
        bytes[2] = recordArray[startIndex + 1];
        bytes[3] = recordArray[startIndex + 2];
        // A zero low byte shifts the 3 little-endian record bytes into the top of an int, so the
        // sign of the 24-bit value is kept; dividing by 65536 then leaves value/256, e.g. 00 01 00
        // gives 1.0 and 00 80 00 00 inside the int (record 80 00 00) gives 0.5.
        int value = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        //Little endian
        return (value / 256f) / 256f;
    }

    private double tempFromRecordArray(byte[] recordArray, int startIndex)
    {
        double finalVal;
        // Bytes 00 80 are the invalid marker and map to -128 without decoding; callers treat any
        // result below -127 as an error.
        if(recordArray[startIndex + 1] == (byte)0x80 && recordArray[startIndex + 0] == (byte)0x00)
        {
            finalVal = -128;
        }
        else
        {
            byte[] bytes = new byte[4];
            bytes[0] = recordArray[startIndex + 0];
            bytes[1] = recordArray[startIndex + 1];
            bytes[2] = 0x00;
            bytes[3] = 0x00;
            // The 2 bytes are a signed little-endian value. For example, 80 19 gives
            // 6528/256 = 25.5, and 00 FB gives -1280/256 = -5.
            int value = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
            //Little endian
            finalVal = (value / 256.0);
        }
        return finalVal;
    }

}
