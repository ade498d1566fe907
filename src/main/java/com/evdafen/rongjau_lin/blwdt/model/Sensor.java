/*
 * Holds the state of one Bluetooth pressure and temperature sensor: device and GATT handles,
 * latest readings, connection and load flags, device information strings, range and alarm
 * settings, and data-logging characteristics and values. Fields are public and are read and
 * written directly; the methods here reset flags, average a pressure window, persist settings and
 * format readings. Settings live in the default SharedPreferences under the sensor's serial number
 * as one packed string, and readings are formatted in the units held by SensorManager.settings.
 * Two sensors are equal when their addresses match.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evdafen.rongjau_lin.blwdt.Globals;
import com.evdafen.rongjau_lin.blwdt.SensorManager;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.TemperatureUtility;

import java.util.ArrayList;
import java.util.Date;

public class Sensor {
    public String name;
    public String address;
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public double pressure;
    public double temperature;
    public BluetoothGattCharacteristic timestampCharacteristic;
    public BluetoothGattCharacteristic pressureCharacteristic;
    public BluetoothGattCharacteristic temperatureCharacteristic;
    public BluetoothGattCharacteristic intervalCharacteristic;
    public double lastPrecisePressure;
    public double lastUpdatedPressure;
    /**
     * Pressures averaged by windowAverage.
     */
    public ArrayList<Double> noChangeWindowPressures = new ArrayList<>();
    public boolean hasReconnectMessage = false;
    public boolean hasConnected = false;
    public boolean isConnected = false;
    public boolean callingConnect = false;
    public boolean isSelected = false;
    public boolean isLoaded = false;
    public boolean isLowerAlarmOn = false;
    public boolean isUpperAlarmOn = false;
    public boolean reloadView = false;
    public Date latestTimestampDate;
    public int latestTimestamp;
    public int writtenStartTime = 0;
    public int writtenEndTime = 0;
    public String userDescription;
    public String modelNumber;
    public String serialNumber;
    public String firmware;
    public String manufacturer;
    public BluetoothGattDescriptor descriptorPrsUser;
    public boolean pressureRead = false;
    public boolean temperatureRead = false;
    public boolean firstTemperatureRead = true;
    public boolean firstPressureRead = true;
    public int reconnectAttempts = 0;
    public BluetoothGattCharacteristic batteryCharacteristic;
    public int batteryLevel;
    public boolean hasLowerAlarm = false;
    public boolean hasUpperAlarm = false;
    public boolean highPrecisionMode = false;
    public int pressureExponent;
    public BluetoothGattCharacteristic modelCharacteristic;
    public BluetoothGattCharacteristic serialNumberCharacteristic;
    public BluetoothGattCharacteristic firmwareCharacteristic;
    public BluetoothGattDescriptor pressureFormatDescriptor;
    public BluetoothGattCharacteristic manufacturerCharacteristic;
    /**
     * Defaults used until loadSettings finds a stored string; configMaxPressure and
     * configMinPressure are not part of the saved settings.
     */
    public double configMaxPressure = 100.0;
    public double configMinPressure = 0.0;
    public double minimumPressure = 0.0;
    public double maximumPressure = 100.0;
    public double lowerAlarmPressure = 0.0;
    public double upperAlarmPressure = 100.0;
    /**
     * Refrigerant name passed to TemperatureUtility for subcool and superheat, saved as the tail
     * of the settings string.
     */
    public String coolant = "R-22";
    public boolean hasWatchlist = false;
    public short updateRate = 0;
    public BluetoothGattCharacteristic updateRateCharacteristic;

    public BluetoothGattCharacteristic dataLogEnabledChar;
    public BluetoothGattCharacteristic dataLogStartTimeChar;
    public BluetoothGattCharacteristic dataLogEndTimeChar;
    public BluetoothGattCharacteristic dataLogNumberLogsChar;
    public BluetoothGattCharacteristic dataLogRecordModeChar;
    public BluetoothGattCharacteristic dataLogGetDataChar;
    public BluetoothGattCharacteristic dataLogEraseDataChar;
    public BluetoothGattCharacteristic dataLogHasExtTempChar;
    public BluetoothGattCharacteristic dataLogIntervalChar;
    public BluetoothGattCharacteristic dataLogPwChar;
    public BluetoothGattCharacteristic dataLogStorageStrategyChar;

    public boolean dataloggingServRead = false;
    public boolean hasDataLogging = false;
    public boolean dataLoggingIsLoaded = false;
    public Globals.SessionStatus dataLogEnabledVal;
    public long dataLogStartTimeVal;
    public long dataLogEndTimeVal;
    public int dataLogNumberLogsVal;
    public int dataLogRecordModeVal;
    public int dataLogHasExtTempVal;
    public int dataLogIntervalVal;
    public short dataLogPwVal;
    public int dataLogStorageStrategyVal;
    public ArrayList<DataLog> dataLogs = new ArrayList<>();

    /**
     * Clears the load and connection flags so the next connection reads everything again;
     * pressureRead, temperatureRead, hasConnected and the readings are left unchanged.
     */
    public void resetConnectedStatus(){
        isLoaded = false;
        firstPressureRead = true;
        firstTemperatureRead = true;
        pressureExponent = -65536;

        dataLoggingIsLoaded = false;

        isConnected = false;
        dataloggingServRead = false;
    }

    /**
     * Sets isLoaded once both values have been read; this method never clears it,
     * resetConnectedStatus does.
     */
    public void checkIfHasLoaded(){
        if (pressureRead && temperatureRead){
            isLoaded = true;
        }
    }

    public Sensor(){
        Init();
    }

    /**
     * The device must be non-null; its name and address are copied at construction.
     */
    public Sensor(BluetoothDevice bluetoothDevice){
        Init();
        device = bluetoothDevice;
        name = device.getName();
        address = device.getAddress();
    }

    /**
     * Sensors match on address alone; a sensor whose address is null equals nothing, not even
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Sensor) {
            Sensor otherSensor = (Sensor) obj;

            if (this.address != null && this.address.equals(otherSensor.address)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * -65535 in pressure or temperature is what getPressureString and getTemperatureString treat
     * as no reading and show as an empty string; batteryLevel starts at -1.
     */
    private void Init(){
        pressure = -65535;
        temperature = -65535;
        isSelected = false;
        isConnected = false;
        gatt = null;
        userDescription = "";
        modelNumber = "";
        serialNumber = "";
        firmware = "";
        manufacturer = "";
        pressureExponent = -65536;
        batteryLevel = -1;
        dataLogs = new ArrayList<>();
    }

    /**
     * Returns the arithmetic mean of the window, or 0 when it is empty; for example 10.0 and 12.0
     * give 11.0.
     */
    public double windowAverage(){
        double sum = 0;
        if (!noChangeWindowPressures.isEmpty()){
            for(Double pres: noChangeWindowPressures){
                sum += pres;
            }
            sum = sum/(double)noChangeWindowPressures.size();
        }
        return sum;
    }

    /**
     * Decodes the string saveSettings writes: char 0 holds flag bits (1 lower alarm, 2 upper
     * alarm, 4 high precision), chars 1-16 hold four 4-char little-endian ints that are pressures
     * times 256, and anything after char 16 is the coolant. Strings of 16 chars or fewer, a
     * missing key included, leave every field as it was. Flags are only set here, never cleared,
     * and on an exception the fields already decoded keep their new values.
     */
    public void loadSettings(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String settings = sharedPref.getString(serialNumber, "");
            if (settings.length() > 16) {
                byte b = (byte) settings.charAt(0);
                if ((b & 1) == 1)
                    hasLowerAlarm = true;
                if ((b & 2) == 2)
                    hasUpperAlarm = true;
                if ((b & 4) == 4)
                    highPrecisionMode = true;

                // For example chars 0x00 0x64 0x00 0x00 decode to 25600, which gives 100.0.
                minimumPressure = stringToInt(settings.substring(1,5)) / 256.0;
                maximumPressure = stringToInt(settings.substring(5,9)) / 256.0;
                lowerAlarmPressure = stringToInt(settings.substring(9,13)) / 256.0;
                upperAlarmPressure = stringToInt(settings.substring(13,17)) / 256.0;


                if(settings.length() > 17) {
                    coolant = settings.substring(17);
                }
            }
        }catch(Exception e){
            Log.e(Globals.APP_TAG, "Error Getting Settings", e);
        }
    }

    /**
     * Packs the flags, the four pressures and the coolant into one string in the layout
     * loadSettings reads, and commits it synchronously under serialNumber.
     */
    public void saveSettings(Context context){
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            String settings = "";
            byte b = 0;
            if (hasLowerAlarm)
                b = 1;
            if (hasUpperAlarm)
                b |= 2;
            if (highPrecisionMode)
                b |= 4;
            settings += (char)b;

            // The cast truncates toward zero, so 12.345 * 256 = 3160.32 is stored as 3160 and
            // reads back as 12.34375.
            int tempval = (int)(minimumPressure * 256.0);
            settings += intToString(tempval);
            tempval = (int)(maximumPressure * 256.0);
            settings += intToString(tempval);
            tempval = (int)(lowerAlarmPressure * 256.0);
            settings += intToString(tempval);
            tempval = (int)(upperAlarmPressure * 256.0);
            settings += intToString(tempval);
            settings += coolant;

            editor.putString(serialNumber, settings);
            editor.commit();
        }catch(Exception e){
            Log.e(Globals.APP_TAG, "Error Saving Settings", e);
        }
    }

    /**
     * Formats pressure in the unit chosen in SensorManager.settings; PressureUtility also receives
     * this sensor.
     */
    public String getPressureString(){
        if (pressure == -65535){
            return "";
        }
        return PressureUtility.ConvertAndFormat(SensorManager.settings.getPressureUnits(), pressure, this);
    }

    public String getTemperatureString(){
        if (temperature == -65535){
            return "";
        }
        return TemperatureUtility.ConvertAndFormat(SensorManager.settings.getTemperatureUnits(), temperature);
    }

    /**
     * The value from TemperatureUtility is divided by 1.8 when the units are C, with no 32-degree
     * offset, so 9.0 becomes 5.00.
     */
    public String getSubcoolString(){
        float subcool = TemperatureUtility.getSubcool((float)pressure,(float) temperature, coolant);
        if (SensorManager.settings.getTemperatureUnits().equals("C")){
            subcool = subcool / 1.8f;
        }
        return "subcool: " + String.format("%.2f", subcool) + " °" + SensorManager.settings.getTemperatureUnits();
    }

    /**
     * Same conversion as getSubcoolString, applied to the superheat value.
     */
    public String getSuperheatString(){
        float superheat = TemperatureUtility.getSuperheat((float)pressure,(float) temperature, coolant);
        if (SensorManager.settings.getTemperatureUnits().equals("C")){
            superheat = superheat / 1.8f;
        }
        return "superheat: " + String.format("%.2f", superheat) + " °" + SensorManager.settings.getTemperatureUnits();
    }

    /**
     * Rebuilds an int from four chars, least significant first; each char is expected to hold
     * 0-255, as intToString writes.
     */
    public int stringToInt(String s){
        return (int)(s.charAt(0)) + (s.charAt(1)<<8) +(s.charAt(2)<<16) +(s.charAt(3)<<24);
    }

    /**
     * Splits the int into four chars, low byte first, each in 0-255; negative values survive the
     * round trip because the top byte carries the sign bits, so -256 becomes 0x00 0xFF 0xFF 0xFF
     * and decodes back to -256.
     */
    public String intToString(int i){
        String s="";
        s += (char)(i&0xFF);
        s += (char)(i>>8&0xFF);
        s += (char)(i>>16&0xFF);
        s += (char)(i>>24&0xFF);
        return s;
    }

    /**
     * Stores the given timestamp and records the current time beside it in latestTimestampDate.
     */
    public void setLatestTimestamp(int i){
        latestTimestamp = i;
        latestTimestampDate = new Date();
    }
}
