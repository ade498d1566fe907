/*
 * Holds a watchlist's database id, name and sensors; WatchlistsActivity lists by name and deletes
 * or loads by id.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import java.util.ArrayList;

/**
 * One row of the Watchlists table and its sensors.
 */
public class Watchlist {
    private long Id;
    public long getId() { return Id; }
    public void setId(long id) { Id = id; }

    private String Name;
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }

    /**
     * Starts as an empty list, never null until setSensors stores a given list.
     */
    private ArrayList<WatchlistSensor> Sensors = new ArrayList<>();
    public ArrayList<WatchlistSensor> getSensors() { return Sensors; }
    public void setSensors(ArrayList<WatchlistSensor> sensors) { Sensors = sensors; }
}
