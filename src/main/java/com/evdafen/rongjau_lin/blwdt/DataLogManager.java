/*
 * Owns the one data log being received and writes it to storage. setActiveDataLog starts a new
 * DataLogFile for a sensor using the context given to the constructor; parseDataArray hands each
 * notification array to it, and autoSaveFile writes its accumulated CSV text to the app's files
 * directory. Both need setActiveDataLog to have been called since the last reset, because reset
 * drops the file.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.content.Context;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataLogManager
{
    DataLogFile activeDataLogFile;
    Context context;
    public void setActiveDataLog(Sensor sensor)
    {
        activeDataLogFile = new DataLogFile(sensor, context);
    }

    public void reset()
    {
        if(activeDataLogFile != null)
        {
            activeDataLogFile.reset();
            activeDataLogFile = null;
        }
    }

    public DataLogManager(Context context)
    {
        this.context = context;
    }

    public void parseDataArray(byte[] dataArray)
    {
        activeDataLogFile.parseNewNotifArray(dataArray);
    }

    public void autoSaveFile()
    {
        //Create filename
        //Ex. <sensorSerial>_<time> - time format = MM_dd_yyyy_HH_mm_ss
        String timeStamp = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss").format(Calendar.getInstance().getTime());
        // The file name joins the sensor serial and the current time, while the time alone is
        // stored as the display name on the data log file.
        String filename = activeDataLogFile.sensorSerial + "_" + timeStamp + ".csv";

        activeDataLogFile.autoSavedFileName = filename;
        activeDataLogFile.autoSavedDisplayName = timeStamp;

        //Create folder (if not created yet) in the app's files directory
        File root = context.getFilesDir();
        // The subfolder constant is joined by plain string concatenation, so any path separator
        // has to come from the constant; mkdirs creates the folder only when missing and its
        // result is not checked.
        File dir = new File(root.getAbsolutePath() + Globals.DATA_LOG_SUBFOLDER);
        dir.mkdirs();
        File file = new File(dir, filename);
        FileOutputStream f = null;
        try {
            //Create file
            f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.print(activeDataLogFile.logText);
            pw.flush();
            pw.close();
            f.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
