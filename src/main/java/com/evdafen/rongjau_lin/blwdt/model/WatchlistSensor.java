/*
 * Plain data holder for one sensor in a watchlist: its row ids, latest pressure, temperature and
 * battery readings, display order, lower and upper pressure alarm settings, plus an in-memory
 * Bluetooth device. WatchlistDbHelper fills and persists every field except the device, which
 * lives only in the object.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import android.bluetooth.BluetoothDevice;

public class WatchlistSensor {
    /**
     * Row id in Sensors; 0 on a new object until createSensor stores the generated id, and
     * updateWatchlist uses that to choose insert or update.
     */
    private long Id;
    public long getId() {
        return Id;
    }
    public void setId(long id) { Id = id; }

    /**
     * Id of the owning Watchlists row, written to the WatchlistId column; createWatchlist sets it
     * before inserting.
     */
    private long WatchlistId;
    public long getWatchlistId() { return WatchlistId; }
    public void setWatchlistId(long watchlistId) { WatchlistId = watchlistId; }

    private String Name;
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }

    private double Pressure;
    public double getPressure() {
        return Pressure;
    }
    public void setPressure(double pressure) {
        Pressure = pressure;
    }

    private double Temperature;
    public double getTemperature() {
        return Temperature;
    }
    public void setTemperature(double temperature) {
        Temperature = temperature;
    }

    private int BatteryLevel;
    public int getBatteryLevel() {
        return BatteryLevel;
    }
    public void setBatteryLevel(int batteryLevel) {
        BatteryLevel = batteryLevel;
    }

    private String MacAddress;
    public String getMacAddress() {
        return MacAddress;
    }
    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    /**
     * Persisted as is; WatchlistDbHelper orders loaded sensors by _id, not by this value.
     */
    private int SortOrder;
    public int getSortOrder() {
        return SortOrder;
    }
    public void setSortOrder(int sortOrder) {
        SortOrder = sortOrder;
    }

    /**
     * Kept as free text; the helper stores and returns the string unchanged.
     */
    private String DateUpdated;
    public String getDateUpdated() {
        return DateUpdated;
    }
    public void setDateUpdated(String dateUpdated) {
        DateUpdated = dateUpdated;
    }

    /**
     * Saved as 1 or 0 in LowerAlarmEnabled; the threshold below is stored even while the alarm is
     * off.
     */
    private boolean LowerAlarmEnabled;
    public boolean isLowerAlarmEnabled() { return LowerAlarmEnabled; }
    public void setLowerAlarmEnabled(boolean lowerAlarmEnabled) { LowerAlarmEnabled = lowerAlarmEnabled; }

    private double LowerAlarmPressure;
    public double getLowerAlarmPressure() { return LowerAlarmPressure; }
    public void setLowerAlarmPressure(double lowerAlarmPressure) { LowerAlarmPressure = lowerAlarmPressure; }

    private boolean UpperAlarmEnabled;
    public boolean isUpperAlarmEnabled() { return UpperAlarmEnabled; }
    public void setUpperAlarmEnabled(boolean upperAlarmEnabled) { UpperAlarmEnabled = upperAlarmEnabled; }

    private double UpperAlarmPressure;
    public double getUpperAlarmPressure() { return UpperAlarmPressure; }
    public void setUpperAlarmPressure(double upperAlarmPressure) { UpperAlarmPressure = upperAlarmPressure; }

    /**
     * Not persisted: objects read from the database have a null device until one is set.
     */
    private BluetoothDevice Device;
    public BluetoothDevice getBluetoothDevice() {
        return Device;
    }
    public void setBluetoothDevice(BluetoothDevice device) {
        Device = device;
    }

    /**
     * Initializes a new instance of the WatchlistSensor class.
     */
    public WatchlistSensor() {

    }
}
