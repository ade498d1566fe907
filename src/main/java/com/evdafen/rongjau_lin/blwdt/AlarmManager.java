/*
 * Plays one shared sound when any connected sensor's pressure goes past its limits. setupAlarm
 * must run first, because it builds the static MediaPlayer from the sound name stored in the
 * settings. checkAlarms then walks SensorManager.sensors, sets each sensor's upper and lower alarm
 * flags, and starts or pauses that player; screens read those flags afterwards to colour their
 * views.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;

public class AlarmManager
{

    static MediaPlayer mediaPlayer;

    /**
     * Maps a stored sound name to a raw resource: any name other than "alarm" or "alert" falls
     * back to R.raw.fme, and a null name throws NullPointerException.
     */
    public static int getAlarmId(String fileName) {
        if (fileName.equals("alarm"))
            return R.raw.alarm;
        else if (fileName.equals("alert"))
            return R.raw.alert;
        else
            return R.raw.fme;
    }

    public static void setupAlarm(Context context)
    {
        mediaPlayer = MediaPlayer.create(context, getAlarmId(SensorManager.settings.getAlarmSoundFile()));
    }


    public static void testAlarm() {
        mediaPlayer.start();
    }

    public static void startAlarm()
    {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.start();
    }

    public static void stopAlarm()
    {
        // Pausing keeps the prepared player, so the next start resumes it; the null check covers
        // calls made before setupAlarm.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public static void checkAlarms()
    {
        boolean shouldAlarm = false;

        if (SensorManager.settings.isAlarmOn() == false)
        {
            stopAlarm();
        }
        else
        {

            for (Sensor sensor : SensorManager.sensors)
            {
                if (sensor == null)
                    continue;
                if (sensor.isConnected == false)
                    continue;

                // Both flags are worked out again on every pass, so a reading back inside its
                // limits clears its flag; null or disconnected sensors are skipped and keep the
                // flags they last had.
                if (sensor.hasUpperAlarm && sensor.pressure > sensor.upperAlarmPressure)
                {
                    sensor.isUpperAlarmOn = true;
                    shouldAlarm = true;
                }
                else
                {
                    sensor.isUpperAlarmOn = false;
                }

                if (sensor.hasLowerAlarm && sensor.pressure < sensor.lowerAlarmPressure && sensor.pressure > -65535)
                {
                    sensor.isLowerAlarmOn = true;
                    shouldAlarm = true;
                }
                else
                {
                    sensor.isLowerAlarmOn = false;
                }
            }



            if (shouldAlarm)
                startAlarm();
            else
                stopAlarm();
        }
    }
}
