/*
 * Screen that runs a Bluetooth LE sensor's data-logging session. It starts, stops and erases
 * sessions and downloads logs by writing characteristics through the selected sensor's GATT
 * connection, and it reads the log count. It also lists the saved log files, which can be viewed,
 * emailed, deleted or renamed. Control flows from a button touch to a characteristic write with up
 * to five attempts and a timeout timer. A broadcast from the bound service then reaches
 * mGattUpdateReceiver, which moves to the next step or re-renders through populateUI. State is
 * shared through the static SensorManager.sensor, Globals and the static queues of
 * CharacteristicReadManager and CharacteristicUpdateManager.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicReadManager;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicUpdateManager;
import com.evdafen.rongjau_lin.blwdt.utilities.SwipeDetector;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Nearly every handler reads or writes the static SensorManager.sensor, so the class assumes a
 * sensor is selected for its whole life. onResume and updateUi finish the activity as soon as
 * SensorManager.sensors is empty.
 */
public class DataLogActivity extends AppCompatActivity {

    /**
     * Overlay shown over the screen while logs are retrieved; progressText inside it shows
     * "received/total logs received." while packets are parsed.
     */
    View progressOverlay;
    TextView progressText;
    /**
     * The table has three fixed file rows plus one row that shows a message when no file is saved;
     * file rows are filled in list order.
     */
    TableRow datalogFile1, datalogFile2, datalogFile3, datalogEmptyRow;
    LinearLayout dataLogTable;
    private TextView sessionStatusValue;
    private TextView logsRecordedValue;
    private TextView timeUntilFullValue;
    private TextView timeStartedValue;
    private TextView timeDoneValue;
    private Button startStopButton;
    private Button refreshDataButton;
    private Button getLogsButton;
    private DonutProgress progressCircle;
    private ProgressBar startStopProgress;
    private ProgressBar refreshDataProgress;
    /**
     * Unix times in seconds from the last start-time and end-time writes; tempStopTime is copied
     * into the sensor's dataLogEndTimeVal once the stop is confirmed.
     */
    int tempStartTime;
    int tempStopTime;
    private DataLogManager dataLogManager;
    /**
     * Seven-second watchdog for a log download; the receiver cancels and recreates it on every
     * data packet, so it only fires after seven seconds with no packet.
     */
    private Timer logReceiveTimer;
    /**
     * File count from the last updateTable scan; getLogsButtonTouched compares it with
     * Globals.MAX_DATA_LOG_FILES_SAVED before allowing another download.
     */
    int savedDatalogFilesCount = 0;

    // The bound BluetoothLeService
    public static BluetoothLeService bluetoothLeService;
    /**
     * Each show method rebuilds its builder from scratch, so these fields hold only the most
     * recently shown dialog.
     */
    AlertDialog.Builder pwCheckDialog;
    EditText pwInput;
    AlertDialog.Builder verifyStopDialog;
    AlertDialog.Builder verifyEraseDialog;
    AlertDialog.Builder deleteFileDialog;
    AlertDialog.Builder fileRenameDialog;
    AlertDialog.Builder emailFileDialog;
    EditText fileRenameInput;
    EditText emailFileInput;
    /**
     * True from the moment the rename dialog opens until a Save succeeds; while true, a repeated
     * DONE_PARSING broadcast neither auto-saves again nor opens a second dialog.
     */
    boolean fileRenameShowing = false;
    /**
     * Binding is asynchronous, so the static service field stays null until onServiceConnected
     * runs; getNumLogs checks for null before calling into the service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder)iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };
    /**
     * Set to true whenever any permission result comes back, whether or not the permission was
     * granted.
     */
    boolean haveAskedForFilePermission = false;
    /**
     * Inside the anonymous receiver `this` is the receiver, so the outer activity is captured here
     * for Utilities.checkIntent.
     */
    final Activity thisActivity = this;
    /**
     * Each action continues one step of a multi-step exchange with the sensor. For example, an
     * erase write leads to ERASED, which writes the start time, which leads to STARTED.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action, including ones not handled below, passes through Utilities.checkIntent
            // first, together with the current sensor.
            Utilities.checkIntent(action, getApplicationContext(), thisActivity, SensorManager.sensor);

            // If just erased, get the current time and save it to be written
            if ("com.example.bluetooth.le.ACTION_DATALOG_ERASED".equals(action)) {
                writeStartTime();

                // Logging has started, update the UI
            } else if ("com.example.bluetooth.le.ACTION_DATALOG_STARTED".equals(action)) {
                didStartLogging();
            } else if ("com.example.bluetooth.le.ACTION_DATALOG_STOPPED".equals(action)) {
                didStopLogging();
                refreshDataButtonTouched();
            } else if ("com.example.bluetooth.le.ACTION_DATALOG_NUM_LOGS".equals(action)) {
                // The log-count read has answered, so the spinner is swapped back for the Refresh
                // button and the whole screen is re-rendered from the updated sensor values.
                refreshDataButton.setVisibility(View.VISIBLE);
                refreshDataProgress.setVisibility(View.INVISIBLE);
                updateUi();
            }
            else if ("com.example.bluetooth.le.ACTION_DATALOG_GET_DATA".equals(action)) {
                // The watchdog is restarted only if a download has started one; each packet gives
                // another seven seconds. Packets arriving every two seconds keep pushing the
                // timeout forward indefinitely.
                if (logReceiveTimer != null) {
                    logReceiveTimer.cancel();
                    startReceiveTimer();
                }

                // The progress denominator uses the same clamping as setNumLogsText. With storage
                // strategy 1, a reported count of 12000 and getMaxLogs of 10000, the text reads
                // ".../10,000 logs received."
                int totalLogs = SensorManager.sensor.dataLogNumberLogsVal;

                if (SensorManager.sensor.dataLogStorageStrategyVal == 1 &&
                        totalLogs > Utilities.getMaxLogs(SensorManager.sensor.dataLogStorageStrategyVal, SensorManager.sensor.dataLogRecordModeVal)) {
                    totalLogs = Utilities.getMaxLogs(SensorManager.sensor.dataLogStorageStrategyVal, SensorManager.sensor.dataLogRecordModeVal);
                }

                byte [] byteArray = intent.getByteArrayExtra("dataArrayBytes");
                // Both the manager and the payload must be present; a packet without
                // "dataArrayBytes" is ignored apart from the watchdog restart above.
                if (dataLogManager != null && byteArray != null) {
                    dataLogManager.parseDataArray(byteArray);

                    NumberFormat nf = NumberFormat.getInstance();
                    progressText.setText(nf.format(dataLogManager.activeDataLogFile.totalLogsWritten) + "/" + nf.format(totalLogs) + " logs received.");
                }
            }
            else if ("com.example.bluetooth.le.DONE_PARSING_DATALOG_FILE".equals(action)) {
                // Parsing has finished: the watchdog is stopped and touches are allowed again. The
                // overlay stays up until the rename dialog's Save succeeds.
                if (logReceiveTimer != null)
                    logReceiveTimer.cancel();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                if (!fileRenameShowing) {
                    // The file is saved under an automatic name first, and the dialog then offers
                    // to rename it using that name.
                    dataLogManager.autoSaveFile();
                    showDataLogFileRenameDialog();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATALOG_COMPLETED".equals(action)) {
                // A completed session stops any running download watchdog before the UI is updated
                // and the log count is re-read.
                if (logReceiveTimer != null)
                    logReceiveTimer.cancel();

                didCompleteLogging();
                refreshDataButtonTouched();
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_icon, menu);
        // Builds a gear icon from the Iconify font, filled, tinted with R.color.ab_icon and sized
        // for the action bar.
        IconDrawable settingsIcon = new IconDrawable(this, Iconify.IconValue.fa_cog);
        settingsIcon.setStyle(Paint.Style.FILL);

        menu.findItem(R.id.action_settings).setIcon(settingsIcon.colorRes(R.color.ab_icon).actionBarSize());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean handled;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item opens DataLogSettingsActivity; every other item falls back to the
            // default handling.
            Intent intent = new Intent(this, DataLogSettingsActivity.class);
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_log);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        // Create the GATT Service
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // bindService returns before the connection exists, so code that runs soon after onCreate
        // can still see a null bluetoothLeService.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // The layout must be set and the views drawn before trying to access their properties
        // Execute this runnable just after the view has been drawn in order to access its properties
        runJustBeforeBeingDrawn(findViewById(R.id.dataLogTable), new Runnable() {
            @Override
            public void run() {
                // The pre-draw callback runs after getElementsUI has set dataLogTable. Only a
                // fixed positive height is used; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
                // negative and skipped.
                if (dataLogTable.getLayoutParams().height > 0)
                    resizeTableRows(dataLogTable.getLayoutParams().height);
            }
        });

        // Order matters: getElementsUI must fill the view fields before setButtonActions and
        // populateUI dereference them.
        getElementsUI();
        setButtonActions();
        populateUI();
        // The receiver is registered last, so any broadcast it handles finds the views already
        // looked up.
        registerReceiver(mGattUpdateReceiver, Globals.getGattUpdateIntentFilter());
    }

    // Run whatever is in runnable just before view is drawn (used here to get
    // the correct height of the view)
    public static void runJustBeforeBeingDrawn(final View view, final Runnable runnable) {
        // The listener removes itself before running the task, so the runnable runs once;
        // returning true lets that first draw go ahead.
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                return true;
            }
        };

        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is created on the first resume and kept, so a download in progress survives
        // a pause. If no sensors remain, the activity closes.
        if (dataLogManager == null)
            dataLogManager = new DataLogManager(getApplicationContext());
        if (SensorManager.sensors.size() == 0) {
            finish();
        } else {
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The disconnection check is posted to the UI thread on every resume; its
                    // third argument is passed as true.
                    Utilities.checkForDisconnection(getApplicationContext(), activity, true);
                }
            });
            updateUi();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These calls undo the registerReceiver and bindService in onCreate; the static service
        // reference is cleared as well, because onServiceDisconnected is not called on an explicit
        // unbind.
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    private void updateUi() {
        // Can be called from timer or receiver code: it finishes when no sensors remain, otherwise
        // it posts populateUI to the UI thread.
        if (SensorManager.sensors.size() == 0)
            finish();
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateUI();
                }
            });
    }

    /**
     * Re-renders every section from the current SensorManager.sensor fields; the final step,
     * updateTable, rescans the file directory each time.
     */
    public void populateUI() {
        setSessionStatus();
        setStartStopButtonLabel();
        setNumLogsText();
        setRefreshButton();
        setStartTime();
        setEndTime();
        updateProgress();
        updateTable();
    }

    private void getElementsUI() {
        sessionStatusValue = (TextView) findViewById(R.id.sessionStatusValue);
        startStopButton = (Button) findViewById(R.id.startStopButton);
        refreshDataButton = (Button) findViewById(R.id.refreshDataButton);
        getLogsButton = (Button) findViewById(R.id.getLogsButton);
        progressCircle = (DonutProgress) findViewById(R.id.progressCircle);
        logsRecordedValue = (TextView) findViewById(R.id.logsRecordedValue);
        timeUntilFullValue = (TextView) findViewById(R.id.timeUntilFullValue);
        timeStartedValue = (TextView) findViewById(R.id.timeStartedValue);
        timeDoneValue = (TextView) findViewById(R.id.timeDoneValue);
        startStopProgress = (ProgressBar) findViewById(R.id.startStopProgress);
        refreshDataProgress = (ProgressBar) findViewById(R.id.refreshDataProgress);

        progressOverlay = findViewById(R.id.progress_overlay);
        // The status text is looked up inside the overlay view rather than the whole layout.
        progressText = (TextView) progressOverlay.findViewById(R.id.textStatus);

        datalogFile1 = (TableRow) findViewById(R.id.datalogRow1);
        datalogFile2 = (TableRow) findViewById(R.id.datalogRow2);
        datalogFile3 = (TableRow) findViewById(R.id.datalogRow3);
        datalogEmptyRow = (TableRow) findViewById(R.id.datalogRowEmpty);
        dataLogTable = (LinearLayout) findViewById(R.id.dataLogTable);
    }

    /**
     * getNumLogs changes views, so it is posted to the UI thread; the Refresh touch, the STOPPED
     * and COMPLETED broadcasts and didCompleteLogging all come through here.
     */
    private void refreshDataButtonTouched() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getNumLogs();
            }
        });
    }

    private void getLogsButtonTouched() {
        // An equality check against the saved-file limit taken from the last updateTable scan; at
        // the limit only a toast is shown and nothing is written.
        if (savedDatalogFilesCount == Globals.MAX_DATA_LOG_FILES_SAVED)
            Toast.makeText(getApplicationContext(),
                    "A max of three log files is permitted. Please delete one before continuing " +
                    "(swipe left on the file row).", Toast.LENGTH_LONG).show();
        else {
            // The manager is cleared and tied to the current sensor before the request, so
            // incoming packets are parsed into a fresh file.
            dataLogManager.reset();
            dataLogManager.setActiveDataLog(SensorManager.sensor);
            writeToGetLogs();
        }
    }

    /**
     * Asks the sensor to send its logs by writing a single 0xFF byte to the get-data
     * characteristic; byte order has no effect on one byte.
     */
    private void writeToGetLogs() {
        boolean characteristicWritten = false;
        ByteBuffer dataBuffer = ByteBuffer.allocate(1);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        dataBuffer.put((byte)0xFF);

        SensorManager.sensor.dataLogGetDataChar.setValue(dataBuffer.array());
        SensorManager.sensor.dataLogGetDataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // Up to five immediate attempts with no delay; writeCharacteristic returns false when the
        // write could not be started. The watchdog starts only after a write is accepted.
        for (int i=0; i<5; i++) {
            if (SensorManager.sensor.gatt.writeCharacteristic(SensorManager.sensor.dataLogGetDataChar)) {
                startReceiveTimer();
                characteristicWritten = true;
                break;
            }
        }

        if (!characteristicWritten)
            Toast.makeText(getApplicationContext(), "Get logs failed. Please try again", Toast.LENGTH_LONG).show();
        else
            // If a successful write, block touches and show progress while the ACTION_DATALOG_GET_DATA
            // responses arrive
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Touches stay blocked until DONE_PARSING_DATALOG_FILE arrives or the receive
                    // watchdog fires; both clear this flag.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Utilities.animateView(progressOverlay, View.VISIBLE, 1f, 200);
                    progressText.setText("Retrieving logs...");
                }
            });
    }

    /**
     * Shows the spinner in place of Refresh, starts a read of the log-count characteristic and
     * arms a seven-second timeout. A successful read arrives as ACTION_DATALOG_NUM_LOGS.
     */
    private void getNumLogs() {
        refreshDataButton.setVisibility(View.INVISIBLE);
        refreshDataProgress.setVisibility(View.VISIBLE);

        // The timeout below treats a non-empty targetCharacteristics queue as failure, so the
        // characteristic is queued before the read is issued.
        CharacteristicReadManager.addToQueue(SensorManager.sensor.dataLogNumberLogsChar);
        // Get the number of logs saved (when read completes, will receive an ACTION_DATALOG_NUM_LOGS response).
        // Before the service is bound the read stays queued and the timeout below reports it.
        if (bluetoothLeService != null)
            bluetoothLeService.ReadCharacteristic(SensorManager.sensor, SensorManager.sensor.dataLogNumberLogsChar);
        // The previous refresh's timeout is cancelled so only the latest one runs; any exception
        // from the cancel is ignored.
        try {
            if (CharacteristicReadManager.readTimer != null)
                CharacteristicReadManager.readTimer.cancel();
        } catch (Exception e) {}

        // After seven seconds the timeout checks the queue. If anything is still queued, it shows
        // a toast, empties the whole read queue and restores the Refresh button.
        CharacteristicReadManager.readTimer = new Timer();
        CharacteristicReadManager.readTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CharacteristicReadManager.targetCharacteristics.size() != 0) {
                            Toast.makeText(getApplicationContext(),
                                    "Unable to refresh data. Please try again.", Toast.LENGTH_SHORT).show();
                            CharacteristicReadManager.removeAll();
                            refreshDataButton.setVisibility(View.VISIBLE);
                            refreshDataProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }, 7000L);
    }

    private void displayStoppingState() {
        startStopButton.setVisibility(View.INVISIBLE);
        startStopProgress.setVisibility(View.VISIBLE);
        sessionStatusValue.setText(getResources().getText(R.string.session_status_stopping));
    }

    /**
     * The stopping state is shown first; the STOPPED broadcast later restores the button, or
     * writeFailed does on error or timeout.
     */
    private void stopLogging() {
        displayStoppingState();
        writeEndTime();
    }

    private void writeEndTime() {
        boolean characteristicWritten = false;
        // Use current system time
        tempStopTime = (int)(System.currentTimeMillis()/1000);
        // Stored on the sensor before the write is confirmed; the int cast keeps seconds since the
        // epoch as a 32-bit value.
        SensorManager.sensor.writtenEndTime = tempStopTime;

        // Four bytes, little-endian: the value 0x12345678 goes out as 78 56 34 12.
        ByteBuffer dataBuffer = ByteBuffer.allocate(4);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        dataBuffer.putInt(tempStopTime);

        SensorManager.sensor.dataLogEndTimeChar.setValue(dataBuffer.array());
        SensorManager.sensor.dataLogEndTimeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        for (int i=0; i<5; i++) {
            characteristicWritten = SensorManager.sensor.gatt.writeCharacteristic(SensorManager.sensor.dataLogEndTimeChar);
            if (characteristicWritten)
                break;
        }
        if (characteristicWritten) {
            // Queuing lets runUpdateTimer detect a missing response and lets writeFailed restore
            // values. As with every write here, a rejected write after five tries goes straight to
            // writeFailed.
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogEndTimeChar);
            // If a successful write, wait for an ACTION_DATALOG_STOPPED response (otherwise no response
            // occurs and need to wait for timeout (15 seconds for START/STOP))
            runUpdateTimer(SensorManager.sensor.dataLogEndTimeChar);
        } else
            writeFailed();
    }


    /**
     * Mirrors writeEndTime for the start-time characteristic. startLogging calls it directly, or
     * the ERASED broadcast calls it after an erase.
     */
    private void writeStartTime() {
        boolean characteristicWritten = false;
        // Use current system time
        tempStartTime = (int)(System.currentTimeMillis()/1000);
        SensorManager.sensor.writtenStartTime = tempStartTime;

        ByteBuffer dataBuffer = ByteBuffer.allocate(4);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        dataBuffer.putInt(tempStartTime);

        SensorManager.sensor.dataLogStartTimeChar.setValue(dataBuffer.array());
        SensorManager.sensor.dataLogStartTimeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        for (int i=0; i<5; i++) {
            characteristicWritten = SensorManager.sensor.gatt.writeCharacteristic(SensorManager.sensor.dataLogStartTimeChar);
            if (characteristicWritten)
                break;
        }
        if (characteristicWritten) {
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogStartTimeChar);
            // If a successful write, wait for an ACTION_DATALOG_STARTED response (otherwise no response
            // occurs and need to wait for timeout (15 seconds for START/STOP))
            runUpdateTimer(SensorManager.sensor.dataLogStartTimeChar);
        } else
            writeFailed();
    }

    /**
     * Creates a new Timer on each call; the receiver cancels the old one first. On firing it only
     * unblocks touches, hides the overlay and shows a toast; dataLogManager is left as is.
     */
    private void startReceiveTimer() {
        logReceiveTimer = new Timer();
        logReceiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Utilities.animateView(progressOverlay, View.GONE, 0f, 200);
                        progressText.setText("");

                        Toast.makeText(getApplicationContext(),
                                "Error receiving logs. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, 7000L);
    }

    /**
     * Each call uses its own Timer that is never cancelled. After 15 seconds it calls writeFailed
     * only if the characteristic is still in CharacteristicUpdateManager.targetCharacteristics.
     */
    private void runUpdateTimer(final BluetoothGattCharacteristic characteristic) {
        Timer timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CharacteristicUpdateManager.targetCharacteristics.contains(characteristic))
                            writeFailed();
                    }
                });
            }
        }, 15000L);
    }

    /**
     * Copying tempStopTime into dataLogEndTimeVal is what lets setEndTime show the stop time
     * before the sensor is read again.
     */
    private void didStopLogging() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sessionStatusValue.setText(getResources().getText(R.string.session_status_stopped));
                startStopButton.setText("Start");
                startStopButton.setVisibility(View.VISIBLE);
                startStopProgress.setVisibility(View.INVISIBLE);
                SensorManager.sensor.dataLogEndTimeVal = tempStopTime;
            }
        });
        refreshDataButtonTouched();
    }

    // If a write failed, let the user know, set things back to what they were, and update the UI
    private void writeFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Error updating session. Please try again.", Toast.LENGTH_SHORT).show();
                // Restores by index, so the i-th target gets the i-th previous value; the two
                // lists must stay aligned. The queue is then emptied and the screen re-rendered
                // from the restored values.
                for (int i=0; i<CharacteristicUpdateManager.targetCharacteristics.size(); i++)
                    CharacteristicUpdateManager.targetCharacteristics.get(i).setValue(CharacteristicUpdateManager.previousValues.get(i));

                CharacteristicUpdateManager.removeAll();
                updateUi();
            }
        });
    }

    /**
     * Sets the completed text, then setSessionStatus re-applies the label and the Get Logs button
     * state from the sensor's stored status, which can overwrite that text.
     */
    private void didCompleteLogging() {
        final DataLogActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sessionStatusValue.setText(getResources().getText(R.string.session_status_completed));
                startStopButton.setVisibility(View.VISIBLE);
                startStopProgress.setVisibility(View.INVISIBLE);
                activity.setSessionStatus();
                refreshDataButtonTouched();
            }
        });
    }

    /**
     * Runs directly in onReceive rather than through runOnUiThread, and then re-renders everything
     * through updateUi.
     */
    private void didStartLogging() {
        sessionStatusValue.setText(getResources().getText(R.string.session_status_active));
        startStopButton.setVisibility(View.VISIBLE);
        startStopButton.setText("Stop");
        startStopProgress.setVisibility(View.INVISIBLE);
        updateUi();
    }

    private void clearSessionInfo() {
        logsRecordedValue.setText("");
        timeUntilFullValue.setText("");
        timeStartedValue.setText("");
        timeDoneValue.setText("");
        progressCircle.setProgress(0);
        progressCircle.setText("");
    }

    /**
     * Hides Start/Stop behind a spinner and blanks the counts, times and progress circle until the
     * start is confirmed or fails.
     */
    private void enterSessionStartingState() {
        startStopButton.setVisibility(View.INVISIBLE);
        startStopProgress.setVisibility(View.VISIBLE);
        sessionStatusValue.setText(getResources().getText(R.string.session_status_starting));
        clearSessionInfo();
    }

    /**
     * The interval is in milliseconds, as updateProgress divides it by 1000. An interval of 250
     * erases first; 1000 writes the start time directly.
     */
    private boolean needToEraseDataBeforeStarting() {
        return SensorManager.sensor.dataLogIntervalVal < 500;
    }

    /**
     * Same one-byte 0xFF, five-attempt and 15-second timeout pattern as the other writes, aimed at
     * the erase characteristic.
     */
    private void eraseData() {
        boolean characteristicWritten = false;
        ByteBuffer dataBuffer = ByteBuffer.allocate(1);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.put((byte)0xFF);

        SensorManager.sensor.dataLogEraseDataChar.setValue(dataBuffer.array());
        SensorManager.sensor.dataLogEraseDataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        for (int i=0; i<5; i++) {
            characteristicWritten = SensorManager.sensor.gatt.writeCharacteristic(SensorManager.sensor.dataLogEraseDataChar);
            if (characteristicWritten)
                break;
        }
        if (characteristicWritten) {
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogEraseDataChar);
            // If a successful write, wait for an ACTION_DATALOG_ERASED response (otherwise no response
            // occurs and need to wait for timeout (15 seconds for START/STOP))
            runUpdateTimer(SensorManager.sensor.dataLogEraseDataChar);
        } else
            writeFailed();
    }

    private void startLogging() {
        enterSessionStartingState();
        // If the interval is < 500, erase data and allow the sensor to return the ACTION_DATALOG_ERASED
        // action to actually start the logging
        if (needToEraseDataBeforeStarting())
            eraseData();
            // If the interval is >= 500, no erase command needed, simply start the logging
        else
            writeStartTime();
    }

    /**
     * A numeric, masked, non-cancelable prompt: OK runs checkPassword and Cancel just closes it.
     */
    private void showPasswordDialog() {
        pwCheckDialog = new AlertDialog.Builder(this)
        .setTitle("Enter password")
        .setMessage("Please enter the password to continue.")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    checkPassword();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                /* On cancel, dismiss the dialog and do nothing */
            }
        });

        pwInput = new EditText(this);
        pwCheckDialog.setCancelable(false);
        pwInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        pwInput.setLayoutParams(lp);
        pwCheckDialog.setView(pwInput);
        pwCheckDialog.show();
    }

    /**
     * OK calls startLogging directly instead of going back through changeLoggingStatus, so the
     * stored status is not checked again.
     */
    private void showVerifyEraseDialog() {
        verifyEraseDialog = new AlertDialog.Builder(this)
                .setTitle("Reset Session")
                .setMessage("Starting a new session will clear the data of the current session. Continue?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            startLogging();
                    }
                })
                .setNegativeButton("Cancel", null);

        verifyEraseDialog.setCancelable(false);
        verifyEraseDialog.show();
    }

    /**
     * Confirming stops the session, as the dialog's message warns.
     */
    private void showVerifyStopDialog() {
        verifyStopDialog = new AlertDialog.Builder(this)
                .setTitle("Stop Session")
                .setMessage("Sessions cannot be resumed after stopping. Continue?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            stopLogging();
                    }
                })
                .setNegativeButton("Cancel", null);

        verifyStopDialog.setCancelable(false);
        verifyStopDialog.show();
    }

    /**
     * LOST_POWER counts as finished here as well, so restarting from it also asks before clearing
     * data.
     */
    private boolean sessionIsStoppedOrCompleted() {
        return SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.COMPLETED ||
                SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.STOPPED ||
                SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.LOST_POWER;
    }

    /**
     * The password prompt appears only when the sensor's password value differs from
     * Globals.PW_DISABLED_VAL.
     */
    private void startStopButtonTouched() {
        if (SensorManager.sensor.dataLogPwVal != Globals.PW_DISABLED_VAL)
            showPasswordDialog();
        else
            changeLoggingStatus(false);
    }

    private void checkPassword() {
        boolean correct;
        try {
            // The length check short-circuits before Short.valueOf, so empty input is simply
            // wrong. "1234" is compared as the short 1234, and "99999" overflows a short and lands
            // in the catch.
            correct = pwInput.getText().length() > 0 && (Short.valueOf(pwInput.getText().toString()) == SensorManager.sensor.dataLogPwVal);
        } catch (NumberFormatException e) {
            // Input out of the short range cannot match the password
            correct = false;
        }
        if (correct)
            changeLoggingStatus(false);
        else {
            Toast.makeText(getApplicationContext(), "Incorrect password. Please try again.", Toast.LENGTH_LONG).show();
            // A wrong entry reopens the prompt, so it loops until the right value is entered or
            // Cancel is pressed.
            showPasswordDialog();
        }
    }

    /**
     * Any non-ACTIVE status other than the stopped group starts logging at once, and ACTIVE asks
     * to stop. The stopped group asks before erasing unless proceed is true; the shown callers
     * always pass false.
     */
    private void changeLoggingStatus(boolean proceed) {
        if (SensorManager.sensor.dataLogEnabledVal != Globals.SessionStatus.ACTIVE) {
            if (!sessionIsStoppedOrCompleted() || proceed)
                startLogging();
            else
                showVerifyEraseDialog();
        }
        else
            showVerifyStopDialog();
    }

    private void setButtonActions() {
        refreshDataButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on ACTION_DOWN only, so one press issues a single read.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    refreshDataButtonTouched();
                // Every event is consumed, not only ACTION_DOWN, so the button's own click
                // handling never runs.
                return true;
            }
        });

        startStopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN acts and is consumed; other events return false and fall
                // through to the default handling.
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startStopButtonTouched();
                    handled = true;
                }
                return handled;
            }
        });

        getLogsButton.setOnTouchListener(new View.OnTouchListener() {
           @Override
            public boolean onTouch(View v, MotionEvent event) {
               boolean handled = false;
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   getLogsButtonTouched();
                   handled = true;
               }
               return handled;
           }
        });
    }

    /**
     * The file path and viewer state are handed over through Globals before the viewer starts;
     * lastCurrentRecordMode is reset to -1 and graphWasShowing to false.
     */
    private void viewFile(String fileName) {
        Intent intent = new Intent(this, DataLogFileViewActivity.class);
        Globals.activeDataLogFileName = fileName;
        Globals.lastCurrentRecordMode = -1;
        Globals.graphWasShowing = false;
        startActivity(intent);
    }

    /**
     * Rows 1 and 2 become INVISIBLE and keep their space, while row 3 becomes GONE, so the
     * empty-message row takes its place.
     */
    private void showEmptyDataLogTable() {
        datalogFile1.setVisibility(View.INVISIBLE);
        datalogFile2.setVisibility(View.INVISIBLE);
        datalogFile3.setVisibility(View.GONE);
        datalogFile3.requestLayout();
        datalogEmptyRow.setVisibility(View.VISIBLE);
        datalogEmptyRow.requestLayout();
        dataLogTable.requestLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.haveAskedForFilePermission = true;
    }

    /**
     * Creates the folder if needed, then lists only this sensor's files. With serial "A1",
     * "A1_run" is kept while "tmpA1_x" and "B2_x" are skipped; File.list returns null on an I/O
     * error.
     */
    private void updateTable() {
        File root = getFilesDir();
        File dir = new File (root.getAbsolutePath() + Globals.DATA_LOG_SUBFOLDER);
        dir.mkdirs();

        String [] list = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                boolean accept = !name.startsWith("tmp");
                if (accept)
                    accept = name.startsWith(SensorManager.sensor.serialNumber);
                return accept;
            }
        });

        if (list == null) {
            Toast.makeText(getApplicationContext(), "Error retrieving files. Please try again.", Toast.LENGTH_LONG).show();
        } else {
            savedDatalogFilesCount = list.length;

            if (savedDatalogFilesCount == 0)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) datalogEmptyRow.findViewById(R.id.message)).setText("No saved data log files.");
                        showEmptyDataLogTable();
                        // A fixed height of 300 gives rows of 100, the cap in resizeTableRows.
                        resizeTableRows(300);
                    }
                });
            else
                populateDataLogTable(list, dir);
        }
    }

    /**
     * The recipient is read from emailFileInput at send time, and the mail is sent by an AsyncTask
     * off the UI thread.
     */
    private void emailFileAction(String fullFileName, String displayName) {
        String emailSubject = getString(R.string.app_name) + " Data Log";
        Utilities.SendEmailASyncTask task = new Utilities.SendEmailASyncTask(getApplicationContext(), fullFileName,
                displayName, emailFileInput.getText().toString(), emailSubject);
        task.execute();
    }

    private void showEmailFileDialog(final String fullFileName, final String displayName) {
        String title = "Send File";
        emailFileDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("Enter recipient e-mail address.")
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utilities.isValidEmail(emailFileInput.getText().toString()))
                            emailFileAction(fullFileName, displayName);
                        else {
                            // An invalid address opens a new dialog with a new empty input, so the
                            // rejected text is not kept.
                            showEmailFileDialog(fullFileName, displayName);
                            Toast.makeText(getApplicationContext(), "Invalid e-mail. Please try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /* Do nothing */
                    }
                });

        emailFileInput = new EditText(this);
        emailFileInput.setGravity(Gravity.CENTER_HORIZONTAL);
        emailFileInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        emailFileInput.setLayoutParams(lp);
        emailFileDialog.setView(emailFileInput);
        emailFileDialog.show();
    }

    /**
     * Each row gets a third of the table height, capped at 100, and all four rows, including the
     * empty-message row, get the same height. For example, 240 gives 80 and 600 gives 100.
     */
    private void resizeTableRows(int tableHeight) {
        int rowHeight = tableHeight / 3;

        if (rowHeight > 100) rowHeight = 100;

        ViewGroup.LayoutParams paramsEmpty = datalogEmptyRow.getLayoutParams();
        paramsEmpty.height = rowHeight;
        datalogEmptyRow.setLayoutParams(paramsEmpty);
        datalogEmptyRow.requestLayout();
        ViewGroup.LayoutParams params1 = datalogFile1.getLayoutParams();
        params1.height = rowHeight;
        datalogFile1.setLayoutParams(params1);
        datalogFile1.requestLayout();
        ViewGroup.LayoutParams params2 = datalogFile2.getLayoutParams();
        params2.height = rowHeight;
        datalogFile2.setLayoutParams(params2);
        datalogFile2.requestLayout();
        ViewGroup.LayoutParams params3 = datalogFile3.getLayoutParams();
        params3.height = rowHeight;
        datalogFile3.setLayoutParams(params3);
        datalogFile3.requestLayout();
    }

    private void populateDataLogTable(String [] fileList, File dir) {
        TableRow currentRow;
        datalogEmptyRow.setVisibility(View.GONE);

        for (int i=0; i<fileList.length; i++) {
            // At most MAX_DATA_LOG_FILES_SAVED files are shown; File.list gives no ordering, so
            // which files fill rows 1 to 3 is not fixed.
            if (i >= Globals.MAX_DATA_LOG_FILES_SAVED)
                break;
            // displayName removes every "serial_" occurrence, while the row label keeps only the
            // text after the first one. "A1_session" becomes "session" in both.
            final String displayName = fileList[i].replace(SensorManager.sensor.serialNumber + "_", "");
            final String fullFileName = dir.getAbsolutePath() + "/" + fileList[i];
            String fileName = fileList[i];

            String serialToFind = SensorManager.sensor.serialNumber + "_";

            fileName = fileName.substring(fileName.indexOf(serialToFind) + serialToFind.length(), fileName.length());

            if (i == 0)
                currentRow = datalogFile1;
            else if (i == 1)
                currentRow = datalogFile2;
            else
                currentRow = datalogFile3;


            currentRow.setVisibility(View.VISIBLE);
            // Each row gets its own SwipeDetector as its touch listener; the click that follows
            // checks it, so a swipe opens the delete dialog and a tap opens the viewer.
            final SwipeDetector sd = new SwipeDetector();
            currentRow.setOnTouchListener(sd);
            currentRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sd.swipeDetected())
                        showDeleteFileDialog(displayName, fullFileName);

                    else
                        viewFile(fullFileName);
                }
            });


            TextView tv = (TextView)currentRow.findViewById(R.id.fileName);
            tv.setText(fileName);

            ImageButton view = (ImageButton)currentRow.findViewById(R.id.viewButton);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewFile(fullFileName);
                }
            });

            // Emailing needs a connection; without one only a toast is shown.
            ImageButton share = (ImageButton)currentRow.findViewById(R.id.shareButton);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // See if internet connection available
                    if (!Utilities.hasInternetConnection(getApplicationContext()))
                        Toast.makeText(getApplicationContext(), R.string.INTERNET_CON_REQUIRED, Toast.LENGTH_SHORT).show();
                    else
                        showEmailFileDialog(fullFileName, displayName);
                }
            });

            // Rows beyond the file count are hidden but keep their space; with three files all
            // rows stay visible.
            if (fileList.length == 1) {
                datalogFile2.setVisibility(View.INVISIBLE);
                datalogFile3.setVisibility(View.INVISIBLE);
            } else if (fileList.length == 2)
                datalogFile3.setVisibility(View.INVISIBLE);

            resizeTableRows(300);
        }
    }

    /**
     * Get Logs is enabled only for STOPPED, COMPLETED and LOST_POWER and dimmed to half alpha
     * otherwise; any other status value leaves the text and button unchanged.
     */
    private void setSessionStatus() {
        final float disabledAlpha = 0.5f;
        final float enabledAlpha = 1.0f;

        if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.INACTIVE) {
            sessionStatusValue.setText(getResources().getText(R.string.session_status_inactive));
            getLogsButton.setEnabled(false);
            getLogsButton.setAlpha(disabledAlpha);
        } else if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.ACTIVE) {
            sessionStatusValue.setText(getResources().getText(R.string.session_status_active));
            getLogsButton.setEnabled(false);
            getLogsButton.setAlpha(disabledAlpha);
        } else if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.STOPPED) {
            sessionStatusValue.setText(getResources().getText(R.string.session_status_stopped));
            getLogsButton.setEnabled(true);
            getLogsButton.setAlpha(enabledAlpha);
        } else if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.COMPLETED) {
            sessionStatusValue.setText(getResources().getText(R.string.session_status_completed));
            getLogsButton.setEnabled(true);
            getLogsButton.setAlpha(enabledAlpha);
        } else if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.LOST_POWER) {
            sessionStatusValue.setText(getResources().getText(R.string.session_status_lost_power));
            getLogsButton.setEnabled(true);
            getLogsButton.setAlpha(enabledAlpha);
        }
    }

    private void setStartStopButtonLabel() {
        if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.ACTIVE)
            startStopButton.setText("Stop");
        else
            startStopButton.setText("Start");
    }

    /**
     * Delete removes the file and rescans the table, which also refreshes savedDatalogFilesCount
     * for the Get Logs limit.
     */
    private void showDeleteFileDialog(final String displayName, final String fileName) {
        deleteFileDialog = new AlertDialog.Builder(this)
                .setTitle("Delete file")
                .setMessage("Are you sure you want to delete file: " + displayName)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            Utilities.deleteFileName(fileName);
                            updateTable();
                    }
                })
                .setNegativeButton("Cancel", null);

        fileRenameInput = new EditText(this);
        deleteFileDialog.setCancelable(false);
        deleteFileDialog.show();
    }

    /**
     * There is only a Save button and the dialog is not cancelable. A failed rename reopens it,
     * and the overlay is hidden and the table refreshed only after a successful save.
     */
    private void showDataLogFileRenameDialog() {
        fileRenameDialog = new AlertDialog.Builder(this)
                .setTitle("Save file")
                .setMessage("Optionally change the file name.")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            if (renameDataLogFile()) {
                                fileRenameShowing = false;
                                updateTable();
                                Utilities.animateView(progressOverlay, View.GONE, 0f, 200);
                            }
                            else
                                showDataLogFileRenameDialog();
                    }
                });

        fileRenameShowing = true;
        fileRenameInput = new EditText(this);
        // Names are limited to 30 characters, and the field starts with the automatic display name
        // so saving unchanged keeps the auto-saved file.
        fileRenameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
        fileRenameInput.setText(dataLogManager.activeDataLogFile.autoSavedDisplayName);
        fileRenameDialog.setCancelable(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fileRenameInput.setLayoutParams(lp);
        fileRenameDialog.setView(fileRenameInput);
        fileRenameDialog.show();
    }

    /**
     * An unchanged name returns true with no file operation. Otherwise the display name is
     * replaced wherever it appears in the full path: with file "A1_log1", display "log1" and input
     * "trial", the target is ".../A1_trial".
     */
    private boolean renameDataLogFile() {
        boolean renamed = true;
        File root = getFilesDir();
        File dir = new File (root.getAbsolutePath() + Globals.DATA_LOG_SUBFOLDER);

        String prevName = dir.getAbsolutePath() + "/" + dataLogManager.activeDataLogFile.autoSavedFileName;

        // If the name has changed, rename
        if (!dataLogManager.activeDataLogFile.autoSavedDisplayName.equals(fileRenameInput.getText().toString())) {
            String newName = prevName.replace(dataLogManager.activeDataLogFile.autoSavedDisplayName, fileRenameInput.getText().toString());
            File oldFile = new File(prevName);
            File newFile = new File(newName);

            if (newFile.exists()) {
                Toast.makeText(getApplicationContext(), "File already exists. Please try again", Toast.LENGTH_LONG).show();
                // An existing target shows a toast and returns false, while a failed renameTo
                // returns false without a message; either way the dialog reopens.
                renamed = false;
            } else if (!oldFile.renameTo(newFile))
                renamed = false;
        }

        return renamed;
    }

    private void setNumLogsText() {
        if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.INACTIVE)
            logsRecordedValue.setText("");
        else {
            // The count is clamped to capacity and formatted with locale grouping: 12500 logs with
            // a maximum of 10000 shows "10,000/10,000".
            int maxLogs = Utilities.getMaxLogs(SensorManager.sensor.dataLogStorageStrategyVal, SensorManager.sensor.dataLogRecordModeVal);
            int totalLogs = SensorManager.sensor.dataLogNumberLogsVal;
            if (SensorManager.sensor.dataLogNumberLogsVal > maxLogs)
                totalLogs = maxLogs;

            NumberFormat nf = NumberFormat.getInstance();

            logsRecordedValue.setText(nf.format(totalLogs) + "/" + nf.format(Utilities.getMaxLogs(
                    SensorManager.sensor.dataLogStorageStrategyVal, SensorManager.sensor.dataLogRecordModeVal)));
        }
    }

    private void setRefreshButton() {
        refreshDataButton.setText("Refresh");
    }

    /**
     * The device's seconds are multiplied to milliseconds for Date and formatted as month-day-year
     * with a 24-hour clock in the default time zone.
     */
    private String dateStringFromLong(long s) {
        Date date = new Date(1000L * s);
        DateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * A stored value of 0 means no time has been recorded, so the field is blank, as it is for an
     * inactive session.
     */
    private void setStartTime() {
        if (SensorManager.sensor.dataLogStartTimeVal == 0 || SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.INACTIVE)
            timeStartedValue.setText("");
        else
            timeStartedValue.setText(dateStringFromLong(SensorManager.sensor.dataLogStartTimeVal));
    }

    private void setEndTime() {
        if (SensorManager.sensor.dataLogEndTimeVal == 0 || SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.INACTIVE )
            timeDoneValue.setText("");
        else
            timeDoneValue.setText(dateStringFromLong(SensorManager.sensor.dataLogEndTimeVal));
    }

    private void updateProgress() {
        // Sessions that are not ACTIVE show "N/A" for time remaining but still show the fill
        // percentage below.
        long maxLogs = Utilities.getMaxLogs(SensorManager.sensor.dataLogStorageStrategyVal, SensorManager.sensor.dataLogRecordModeVal);

        if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.INACTIVE) {
            timeUntilFullValue.setText("");
            progressCircle.setProgress(0);
            progressCircle.setText("");
        } else {
            if (SensorManager.sensor.dataLogEnabledVal != Globals.SessionStatus.ACTIVE)
                timeUntilFullValue.setText("N/A");
            else {
                // n logs span n-1 intervals, taking the first log at the start time. With maxLogs
                // 1000 and an interval of 60000 ms, the end is the start plus 999*60 = 59940
                // seconds.
                long estimatedEndTimeSeconds = SensorManager.sensor.dataLogStartTimeVal +
                        (((maxLogs-1)*SensorManager.sensor.dataLogIntervalVal)/1000);

                long nowSeconds = System.currentTimeMillis()/1000;
                long secondsUntilEnds = estimatedEndTimeSeconds - nowSeconds;

                String timeText = "";
                // Each unit is the total in that unit minus the larger unit's total. For 90061
                // seconds: 1 day, 25-24 = 1 hour, 1501-1500 = 1 minute and 90061-90060 = 1 second,
                // giving "1d, 1hr, 1min, 1sec".
                int days = (int)TimeUnit.SECONDS.toDays(secondsUntilEnds);
                long hours = TimeUnit.SECONDS.toHours(secondsUntilEnds) - (days *24);
                long minutes = TimeUnit.SECONDS.toMinutes(secondsUntilEnds) - (TimeUnit.SECONDS.toHours(secondsUntilEnds)*60);
                long seconds = TimeUnit.SECONDS.toSeconds(secondsUntilEnds) - (TimeUnit.SECONDS.toMinutes(secondsUntilEnds) *60);

                NumberFormat nf = NumberFormat.getInstance();

                // Zero parts are skipped, so 3600 seconds shows "1hr". A past end time makes every
                // part zero or negative, which leaves the text empty.
                if (days > 0)
                    timeText += nf.format(days) + "d, ";
                if (hours > 0)
                    timeText += nf.format(hours) + "hr, ";
                if (minutes > 0)
                    timeText += nf.format(minutes) + "min, ";
                if (seconds > 0)
                    timeText += nf.format(seconds) + "sec, ";

                // Drop the trailing ", "
                if (timeText.lastIndexOf(",") == timeText.length()-2)
                    timeText = timeText.substring(0, timeText.length()-2);

                timeUntilFullValue.setText(timeText);
            }

            int totalLogs = SensorManager.sensor.dataLogNumberLogsVal;
            if (SensorManager.sensor.dataLogNumberLogsVal > maxLogs)
                totalLogs = (int)maxLogs;
            // The percentage is truncated, not rounded, to two decimals: 1234 of 10000 gives
            // 12.34, and 1 of 3 gives 33.333..., which becomes 33.33.
            float progress = ((float)totalLogs/(float)maxLogs)*100;
            float progressDec = (int)(progress*100)/100f;
            progressCircle.setProgress(progressDec);
            NumberFormat nf  =  NumberFormat.getInstance();
            // The formatter shows at most two fraction digits with locale grouping, so 12.5 shows
            // as "12.5%".
            DecimalFormat df = (DecimalFormat)nf;
            df.setMaximumFractionDigits(2);
            progressCircle.setText(df.format(progressDec) + "%");
        }
    }
}
