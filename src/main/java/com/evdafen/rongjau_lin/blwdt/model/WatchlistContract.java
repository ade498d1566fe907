/*
 * Holds the Watchlists table name, its column name and the SQL that creates and drops that table.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import android.provider.BaseColumns;

public final class WatchlistContract {

    public static final String TABLE_NAME = "Watchlists";

    public WatchlistContract() {}

    public static abstract class WatchlistEntry implements BaseColumns {
        public static final String COLUMN_NAME_NAME = "Name";
    }

    /**
     * _ID comes from BaseColumns as "_id"; AUTOINCREMENT stops ids of deleted rows being reused.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                WatchlistEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                WatchlistEntry.COLUMN_NAME_NAME + " TEXT" +
            ");";

    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
