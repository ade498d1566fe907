/*
 * Defines the Sensors SQLite table: its column names, the statement that creates it and the one
 * that drops it.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import android.provider.BaseColumns;

public final class SensorContract {
    public static final String TABLE_NAME = "Sensors";
    /**
     * Each row is one sensor of a watchlist, linked through WatchlistId to the _id of the
     * Watchlists table; the alarm-enabled flags are INTEGER columns and DateUpdated is TEXT.
     * SQLite checks the foreign key only when foreign-key enforcement is on for the connection.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    SensorEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    SensorEntry.COLUMN_NAME_WATCHLIST_ID + " INTEGER," +
                    SensorEntry.COLUMN_NAME_NAME + " TEXT," +
                    SensorEntry.COLUMN_NAME_PRESSURE + " REAL," +
                    SensorEntry.COLUMN_NAME_TEMPERATURE + " REAL," +
                    SensorEntry.COLUMN_NAME_BATTERY_LEVEL + " INTEGER," +
                    SensorEntry.COLUMN_NAME_MAC_ADDRESS + " TEXT," +
                    SensorEntry.COLUMN_NAME_SORT_ORDER + " INTEGER," +
                    SensorEntry.COLUMN_NAME_DATE_UPDATED + " TEXT," +
                    SensorEntry.COLUMN_NAME_LOWER_ALARM_ENABLED + " INTEGER," +
                    SensorEntry.COLUMN_NAME_LOWER_ALARM_PRESSURE + " REAL," +
                    SensorEntry.COLUMN_NAME_UPPER_ALARM_ENABLED + " INTEGER," +
                    SensorEntry.COLUMN_NAME_UPPER_ALARM_PRESSURE + " REAL," +
                    "FOREIGN KEY (" + SensorEntry.COLUMN_NAME_WATCHLIST_ID + ") REFERENCES Watchlists(_id)" + ");";

    public SensorContract() {}

    /**
     * Column names for the table; _ID comes from BaseColumns and is the autoincrement primary key,
     * and the class is abstract so it cannot be instantiated.
     */
    public static abstract class SensorEntry implements BaseColumns {
        public static final String COLUMN_NAME_WATCHLIST_ID = "WatchlistId";
        public static final String COLUMN_NAME_NAME = "Name";
        public static final String COLUMN_NAME_PRESSURE = "Pressure";
        public static final String COLUMN_NAME_TEMPERATURE = "Temperature";
        public static final String COLUMN_NAME_BATTERY_LEVEL = "BatteryLevel";
        public static final String COLUMN_NAME_MAC_ADDRESS = "MacAddress";
        public static final String COLUMN_NAME_SORT_ORDER = "SortOrder";
        public static final String COLUMN_NAME_DATE_UPDATED = "DateUpdated";
        public static final String COLUMN_NAME_LOWER_ALARM_ENABLED = "LowerAlarmEnabled";
        public static final String COLUMN_NAME_LOWER_ALARM_PRESSURE = "LowerAlarmPressure";
        public static final String COLUMN_NAME_UPPER_ALARM_ENABLED = "UpperAlarmEnabled";
        public static final String COLUMN_NAME_UPPER_ALARM_PRESSURE = "UpperAlarmPressure";
    }

    /**
     * IF EXISTS lets this run on a database that has no Sensors table without an error.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
