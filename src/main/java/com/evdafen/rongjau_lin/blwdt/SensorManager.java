package com.evdafen.rongjau_lin.blwdt;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.model.Settings;
import com.evdafen.rongjau_lin.blwdt.model.Watchlist;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistSensor;

import java.util.ArrayList;

/**
 * State shared by every screen: the connected sensors, the one being shown, the two being
 * compared, the open watchlist and its chosen sensor, and the app settings.
 */
public class SensorManager {
    public static ArrayList<Sensor> sensors = new ArrayList<>();
    public static Sensor sensor;
    public static Sensor leftSensor;
    public static Sensor rightSensor;
    public static Watchlist watchlist;
    public static WatchlistSensor watchlistSensor;
    public static Settings settings;
}
