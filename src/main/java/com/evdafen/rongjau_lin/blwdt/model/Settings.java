/*
 * Builds a snapshot of the general preferences from the default SharedPreferences, normalizes the
 * unit choice and writes the values back, so the keys exist after any load. Callers use load
 * rather than the constructor, then read the unit helpers, which derive pressure and temperature
 * labels from the one stored units string.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evdafen.rongjau_lin.blwdt.R;

public class Settings {
    /**
     * Reads four preferences with defaults (alarm and superheat/subcool off, units "US", alarm
     * sound "fme"), adjusts units, persists all four and copies them into a new instance, so
     * calling it also changes stored preferences.
     */
    public static Settings load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        boolean isAlarmOn = prefs.getBoolean("pref_key_general_alarm", false);
        boolean isSuperheatSubcoolEnabled = prefs.getBoolean("pref_key_general_hvac", false);
        String units = prefs.getString("pref_key_general_unitP", "US");
        Log.i("OK","COOL");
        // Runs only while the firstLoad key is absent; the marker is applied with the other values
        // below, so later loads skip this branch.
        if (!prefs.contains("firstLoad")) {
            editor.putBoolean("firstLoad", true);
            if(context.getString(R.string.custom_unit).equals("Bar")) {
                units ="Bar";
            }
        }
        // A stored "psi" is folded into "US", so both give "psi" and "F" from the helpers below.
        if(units.equals("psi"))
        {
            units = "US";
        }
        String alarmSoundFile = prefs.getString("pref_key_general_alarmname", "fme");

        //So that if any values are blank, it will load defaults it
        editor.putBoolean("pref_key_general_alarm", isAlarmOn);
        editor.putBoolean("pref_key_general_hvac", isSuperheatSubcoolEnabled);
        editor.putString("pref_key_general_unitP", units);
        editor.putString("pref_key_general_alarmname", alarmSoundFile);
        editor.apply();

        Settings settings = new Settings();
        settings.setUnits(units);
        settings.setAlarmSoundFile(alarmSoundFile);
        settings.setAlarmOn(isAlarmOn);
        settings.setSuperheatSubcoolEnabled(isSuperheatSubcoolEnabled);

        return settings;
    }

    private String Units;
    public String getUnits() {
        return Units;
    }
    public void setUnits(String units) {
        Units = units;
    }

    private boolean IsAlarmOn;
    public boolean isAlarmOn() {
        return IsAlarmOn;
    }
    public void setAlarmOn(boolean isAlarmOn) {
        IsAlarmOn = isAlarmOn;
    }

    private boolean IsSuperheatSubcoolEnabled;
    public boolean isSuperheatSubcoolEnabled() {
        return IsSuperheatSubcoolEnabled;
    }
    public void setSuperheatSubcoolEnabled(boolean isSuperheatSubcoolEnabled) {
        IsSuperheatSubcoolEnabled = isSuperheatSubcoolEnabled;
    }

    private String AlarmSoundFile;
    public String getAlarmSoundFile() { return AlarmSoundFile; }
    public void setAlarmSoundFile(String alarmSoundFile) { AlarmSoundFile = alarmSoundFile; }

    /**
     * "Bar" and "kPa" pass through; anything else, "US" included, becomes "psi".
     */
    public String getPressureUnits(){
        return Units.equals("Bar") ? "Bar" :
                Units.equals("kPa")? "kPa" : "psi";
    }

    /**
     * Only "US" gives "F"; "Bar" or "kPa" give "C". Both helpers throw if units is null, so load
     * or setUnits must run first.
     */
    public String getTemperatureUnits() {
        return Units.equals("US") ? "F" : "C";
    }
}
