/*
 * Stores watchlists and their sensors in a two-table SQLite database and maps rows to Watchlist
 * and WatchlistSensor objects. Create methods insert a row and write the generated row id back
 * into the passed object; creating a watchlist then stamps that id onto each sensor before
 * inserting it. Reads come in two depths: getWatchlists returns ids and names only, while
 * getWatchlist also loads the sensor list through getSensorsForWatchlist. Sensor rows link to
 * their watchlist only by the WatchlistId column, so deleting a watchlist clears its sensors
 * first.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class WatchlistDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Watchlists.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which here wipes
     * both tables.
     */
    public static final int DATABASE_VERSION = 1;

    public WatchlistDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WatchlistContract.SQL_CREATE_TABLE);
        // Sensor alarm flags are stored as INTEGER 1 or 0, and SQLite enforces this foreign key
        // only when foreign key support is switched on for the connection.
        db.execSQL("CREATE TABLE Sensors (_id INTEGER PRIMARY KEY AUTOINCREMENT,WatchlistId INTEGER,Name TEXT,Pressure REAL,Temperature REAL,BatteryLevel INTEGER,MacAddress TEXT,SortOrder INTEGER,DateUpdated TEXT,LowerAlarmEnabled INTEGER,LowerAlarmPressure REAL,UpperAlarmEnabled INTEGER,UpperAlarmPressure REAL,FOREIGN KEY (WatchlistId) REFERENCES Watchlists(_id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sensors is dropped before Watchlists, child table first; every stored watchlist and
        // sensor is lost on any version change.
        db.execSQL("DROP TABLE IF EXISTS Sensors");
        db.execSQL(WatchlistContract.SQL_DROP_TABLE);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so a lower version gets the same drop and
        // recreate.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Inserts the name, stores the new row id on the object, then inserts each sensor under that
     * id; a null sensor list inserts only the watchlist.
     */
    public void createWatchlist(Watchlist watchlist) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(WatchlistContract.WatchlistEntry.COLUMN_NAME_NAME, watchlist.getName());

        // SQLiteDatabase.insert returns -1 when the row is not added, and that value becomes the
        // id here.
        long watchlistId = db.insert(WatchlistContract.TABLE_NAME, null, values);
        watchlist.setId(watchlistId);

        if (watchlist.getSensors() != null) {
            for (WatchlistSensor sensor : watchlist.getSensors()) {
                // The id must be set before createSensor, which writes whatever WatchlistId the
                // sensor holds.
                sensor.setWatchlistId(watchlist.getId());
                createSensor(sensor);
            }
        }
    }

    /**
     * Writes every sensor field except the Bluetooth device into a new Sensors row and stores the
     * generated id on the sensor, so a later updateWatchlist treats it as existing.
     */
    public void createSensor(WatchlistSensor sensor) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("WatchlistId", sensor.getWatchlistId());
        values.put("Name", sensor.getName());
        values.put("Pressure", sensor.getPressure());
        values.put("Temperature", sensor.getTemperature());
        values.put("BatteryLevel", sensor.getBatteryLevel());
        values.put("MacAddress", sensor.getMacAddress());
        values.put("SortOrder", sensor.getSortOrder());
        values.put("DateUpdated", sensor.getDateUpdated());
        // Flags become 1 or 0; the read methods turn only 1 back into true.
        values.put("LowerAlarmEnabled", sensor.isLowerAlarmEnabled() ? 1 : 0);
        values.put("LowerAlarmPressure", sensor.getLowerAlarmPressure());
        values.put("UpperAlarmEnabled", sensor.isUpperAlarmEnabled() ? 1 : 0);
        values.put("UpperAlarmPressure", sensor.getUpperAlarmPressure());

        long sensorId = db.insert("Sensors", null, values);
        sensor.setId(sensorId);
    }

    /**
     * Loads each watchlist with id and name only, leaving sensor lists unset; no ORDER BY is
     * given, so row order is up to SQLite, and an empty table gives an empty list.
     */
    public ArrayList<Watchlist> getWatchlists() {
        ArrayList<Watchlist> watchlists = new ArrayList<Watchlist>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                WatchlistContract.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null
        );

        while (cursor.moveToNext()) {
            Watchlist watchlist = new Watchlist();

            watchlist.setId(cursor.getLong(cursor.getColumnIndex(WatchlistContract.WatchlistEntry._ID)));
            watchlist.setName(cursor.getString(cursor.getColumnIndex(WatchlistContract.WatchlistEntry.COLUMN_NAME_NAME)));

            watchlists.add(watchlist);
        }

        cursor.close();

        return watchlists;
    }

    /**
     * Expects a row with this id to exist, since the result of moveToNext is not checked before
     * columns are read. Sensors are fetched after the cursor is closed.
     */
    public Watchlist getWatchlist(long id) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                WatchlistContract.TABLE_NAME,
                null,
                WatchlistContract.WatchlistEntry._ID + "=?",
                new String[] { String.valueOf(id) },
                null,
                null,
                null
        );

        cursor.moveToNext();

        Watchlist watchlist = new Watchlist();
        watchlist.setId(cursor.getLong(cursor.getColumnIndex(WatchlistContract.WatchlistEntry._ID)));
        watchlist.setName(cursor.getString(cursor.getColumnIndex(WatchlistContract.WatchlistEntry.COLUMN_NAME_NAME)));

        cursor.close();

        watchlist.setSensors(getSensorsForWatchlist(watchlist.getId()));
        return watchlist;
    }

    /**
     * Same precondition as getWatchlist: the id must match a Sensors row. The Bluetooth device is
     * not stored, so it stays null on the result.
     */
    public WatchlistSensor getSensor(long id) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "Sensors",
                null,
                "_id=?",
                new String[] { String.valueOf(id) },
                null,
                null,
                null
        );

        cursor.moveToNext();

        WatchlistSensor sensor = new WatchlistSensor();

        sensor.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        sensor.setWatchlistId(cursor.getLong(cursor.getColumnIndex("WatchlistId")));
        sensor.setName(cursor.getString(cursor.getColumnIndex("Name")));
        sensor.setPressure(cursor.getDouble(cursor.getColumnIndex("Pressure")));
        sensor.setTemperature(cursor.getDouble(cursor.getColumnIndex("Temperature")));
        sensor.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("BatteryLevel")));
        sensor.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
        sensor.setSortOrder(cursor.getInt(cursor.getColumnIndex("SortOrder")));
        sensor.setDateUpdated(cursor.getString(cursor.getColumnIndex("DateUpdated")));
        sensor.setLowerAlarmEnabled(cursor.getInt(cursor.getColumnIndex("LowerAlarmEnabled")) == 1);
        sensor.setLowerAlarmPressure(cursor.getDouble(cursor.getColumnIndex("LowerAlarmPressure")));
        sensor.setUpperAlarmEnabled(cursor.getInt(cursor.getColumnIndex("UpperAlarmEnabled")) == 1);
        sensor.setUpperAlarmPressure(cursor.getDouble(cursor.getColumnIndex("UpperAlarmPressure")));

        cursor.close();

        return sensor;
    }

    /**
     * Sensors come back ordered by _id, that is creation order, not by SortOrder; a watchlist with
     * no sensor rows gives an empty list.
     */
    public ArrayList<WatchlistSensor> getSensorsForWatchlist(long watchlistId) {
        ArrayList<WatchlistSensor> sensors = new ArrayList<WatchlistSensor>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "Sensors",
                null,
                "WatchlistId=?",
                new String[] { String.valueOf(watchlistId) },
                null,
                null,
                "_id"
        );

        while (cursor.moveToNext()) {
            WatchlistSensor sensor = new WatchlistSensor();

            sensor.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            sensor.setWatchlistId(cursor.getLong(cursor.getColumnIndex("WatchlistId")));
            sensor.setName(cursor.getString(cursor.getColumnIndex("Name")));
            sensor.setPressure(cursor.getDouble(cursor.getColumnIndex("Pressure")));
            sensor.setTemperature(cursor.getDouble(cursor.getColumnIndex("Temperature")));
            sensor.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("BatteryLevel")));
            sensor.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
            sensor.setSortOrder(cursor.getInt(cursor.getColumnIndex("SortOrder")));
            sensor.setDateUpdated(cursor.getString(cursor.getColumnIndex("DateUpdated")));
            sensor.setLowerAlarmEnabled(cursor.getInt(cursor.getColumnIndex("LowerAlarmEnabled")) == 1);
            sensor.setLowerAlarmPressure(cursor.getDouble(cursor.getColumnIndex("LowerAlarmPressure")));
            sensor.setUpperAlarmEnabled(cursor.getInt(cursor.getColumnIndex("UpperAlarmEnabled")) == 1);
            sensor.setUpperAlarmPressure(cursor.getDouble(cursor.getColumnIndex("UpperAlarmPressure")));

            sensors.add(sensor);
        }

        cursor.close();

        return sensors;
    }

    /**
     * Renames the watchlist row, then saves each sensor in its list, which must not be null here,
     * unlike in createWatchlist. Rows for sensors no longer in the list stay in the table;
     * deleteSensor removes them.
     */
    public void updateWatchlist(Watchlist watchlist) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(WatchlistContract.WatchlistEntry.COLUMN_NAME_NAME, watchlist.getName());

        db.update(
                WatchlistContract.TABLE_NAME,
                values,
                WatchlistContract.WatchlistEntry._ID + "=?",
                new String[]{ String.valueOf(watchlist.getId()) }
        );

        // Sensors that already have a row id are updated, new ones are inserted
        for (WatchlistSensor sensor : watchlist.getSensors()) {
            // Ids come from insert, so a positive id marks a stored row and 0 from a fresh object
            // marks a new one: a sensor with id 12 is updated, one with id 0 is inserted and then
            // gets its new id.
            if (sensor.getId() > 0) {
                updateSensor(sensor);
            } else {
                createSensor(sensor);
            }
        }
    }

    /**
     * Overwrites all columns of the row matching the sensor's id, WatchlistId included, so this
     * can move a sensor to another watchlist; an id with no row changes nothing.
     */
    public void updateSensor(WatchlistSensor sensor) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("WatchlistId", sensor.getWatchlistId());
        values.put("Name", sensor.getName());
        values.put("Pressure", sensor.getPressure());
        values.put("Temperature", sensor.getTemperature());
        values.put("BatteryLevel", sensor.getBatteryLevel());
        values.put("MacAddress", sensor.getMacAddress());
        values.put("SortOrder", sensor.getSortOrder());
        values.put("DateUpdated", sensor.getDateUpdated());
        values.put("LowerAlarmEnabled", sensor.isLowerAlarmEnabled() ? 1 : 0);
        values.put("LowerAlarmPressure", sensor.getLowerAlarmPressure());
        values.put("UpperAlarmEnabled", sensor.isUpperAlarmEnabled() ? 1 : 0);
        values.put("UpperAlarmPressure", sensor.getUpperAlarmPressure());

        db.update(
                "Sensors",
                values,
                "_id=?",
                new String[]{ String.valueOf(sensor.getId()) }
        );
    }

    /**
     * Sensors go first so no rows are left pointing at the removed watchlist id, since the schema
     * has no cascading delete.
     */
    public void deleteWatchlist(long watchlistId) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(
                "Sensors",
                "WatchlistId=?",
                new String[]{ String.valueOf(watchlistId) }
        );

        db.delete(
                WatchlistContract.TABLE_NAME,
                WatchlistContract.WatchlistEntry._ID + "=?",
                new String[]{ String.valueOf(watchlistId) }
        );
    }

    /**
     * Removes one sensor row; an unknown id deletes nothing.
     */
    public void deleteSensor(long sensorId) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(
                "Sensors",
                "_id=?",
                new String[]{ String.valueOf(sensorId) }
        );
    }
}
