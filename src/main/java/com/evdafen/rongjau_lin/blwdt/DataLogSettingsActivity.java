/*
 * Lets the user view and change a sensor's data-logging settings (what is measured, storage mode,
 * measurement interval and a four-digit password) and writes the changed ones to the device over
 * Bluetooth LE. setupItems fills the spinners from SensorManager.sensor and records those values
 * as a baseline. Every spinner or password change compares the screen against that baseline to
 * decide whether Save is enabled. Save queues one characteristic write per changed setting in
 * CharacteristicUpdateManager, blocks touch behind a progress overlay, then waits for a
 * done-writing broadcast or a 15-second timeout; both end by calling setupItems again. Enabling or
 * disabling the password runs through chained dialogs that leave their result in shared fields
 * read by the change checks.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicUpdateManager;
import com.evdafen.rongjau_lin.blwdt.utilities.Obfuscate;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DataLogSettingsActivity extends AppCompatActivity {

    private TextView maxLogsValue, timeUntilFullValue;
    private Spinner intervalSpinner;
    private Spinner dataMeasuredSpinner;
    private Spinner pwProtectedSpinner;
    private Spinner storageModeSpinner;
    private BluetoothLeService bluetoothLeService;

    /**
     * Interval labels mapped to milliseconds, one map per storage mode. LinkedHashMap keeps
     * insertion order, and that order is also the interval spinner's item order, so a spinner
     * position indexes straight into the values list. The Fifo map, used when the storage position
     * is not 0, has no "50ms" entry.
     */
    private Map<String, Integer> intervalValsFifo = new LinkedHashMap<String, Integer>();
    private Map<String, Integer> intervalValsFill = new LinkedHashMap<String, Integer>();

    ArrayAdapter<String> intervalSpinnerAdapter;

    /**
     * Baseline copied from the sensor by recordStartingValues; didMakeChange, checkForChanges and
     * pwOnlySettingChanged compare the current selections with these. The interval is kept in
     * milliseconds rather than as a position because the two interval lists put the same duration
     * at different positions.
     */
    private int startingIndexDataMeasured;
    private int startingValueInterval;
    private int startingIndexStorageMode;
    private int startingPwVal;

    View infoOverlay;
    View progressOverlay;

    /**
     * Set partway through setupItems; while false, the listeners skip the stats update, change
     * detection and password dialogs.
     */
    private boolean interfaceSetUp = false;

    Menu topMenu;
    MenuItem saveItem;

    /**
     * Interval in milliseconds chosen before the last storage-mode change, used to reselect the
     * same duration after the interval list is rebuilt for the other mode.
     */
    int prevIntervalValue = 0;

    /**
     * Timeout for a pending save: created in checkForChanges, cancelled by the done-writing
     * broadcast or in onDestroy.
     */
    private Timer updateTimer;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_datalog_settings, menu);

        // The menu and Save item are kept so onResume and the listeners can toggle Save later; it
        // starts disabled and is enabled only through didMakeChange once a selection differs from
        // the baseline.
        topMenu = menu;
        saveItem = topMenu.findItem(R.id.action_settings_save);
        saveItem.setEnabled(false);

        MenuItem infoItem = menu.findItem(R.id.action_settings_info);
        IconDrawable infoIcon = new IconDrawable(this, Iconify.IconValue.fa_info_circle)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        infoIcon.setStyle(Paint.Style.FILL);
        infoItem.setIcon(infoIcon);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_log_settings);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding completes asynchronously, so bluetoothLeService stays null until
        // onServiceConnected; checkForChanges skips starting the write queue while it is null.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        setupItems();

        // Every broadcast matching the filter reaches mGattUpdateReceiver, which also handles the
        // done-writing action that ends a save.
        registerReceiver(mGattUpdateReceiver, Globals.getGattUpdateIntentFilter());
    }

    /**
     * Builds or rebuilds the screen from SensorManager.sensor. It runs on create and again after
     * every successful or timed-out save, so each step tolerates repetition: the interval maps are
     * re-put with the same keys, which keeps their original order, the interval adapter is cleared
     * before being refilled, and listeners are replaced rather than added.
     */
    void setupItems() {
        // Drops a confirmed password disable left over from before the save that led to this
        // rebuild.
        disabledPassword = false;

        infoOverlay = findViewById(R.id.datalogSettingsInfoView);

        progressOverlay = findViewById(R.id.progress_overlay);
        TextView statusText = (TextView)progressOverlay.findViewById(R.id.textStatus);
        statusText.setText("Updating settings...");

        maxLogsValue = (TextView)findViewById(R.id.maxLogsValue);
        timeUntilFullValue = (TextView)findViewById(R.id.timeUntilFullValue);

        setUpHiddenPwAction();
        setUpMeasurementIntervals();
        setUpIntervalSpinner();
        setUpStorageSpinner();
        setUpPwSpinner();
        setUpDataMeasuredSpinner();

        // First fill gives the interval spinner items before any selection is made; the storage
        // mode has not yet been set from the sensor here.
        updateIntervalSpinnerValues();

        // Turns on the listener work guarded by this flag before the stored mode selections below
        // are applied.
        interfaceSetUp = true;

        dataMeasuredSpinner.setSelection(SensorManager.sensor.dataLogRecordModeVal);
        storageModeSpinner.setSelection(SensorManager.sensor.dataLogStorageStrategyVal);

        // Second fill, after the storage mode is selected, so the interval list matches the
        // device's mode before setInitialMeasurementInterval looks up the device's interval in it.
        updateIntervalSpinnerValues();
        setInitialMeasurementInterval();
        // The baseline comes from the sensor values, not from the spinners, so a device interval
        // missing from the list shows up as a change against whatever position is selected.
        recordStartingValues();

        // While a session is active only the password spinner stays editable.
        if (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.ACTIVE) {
            dataMeasuredSpinner.setEnabled(false);
            intervalSpinner.setEnabled(false);
            storageModeSpinner.setEnabled(false);
        }
    }

    /**
     * Holds the bound service while connected; null before the connection, after a disconnect and
     * after onDestroy.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver and binding made in onCreate, and a pending write timeout.
        if (updateTimer != null)
            updateTimer.cancel();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // topMenu is null until onCreateOptionsMenu has run; on later resumes Save is re-evaluated
        // against the baseline.
        if (topMenu != null) { saveItem.setEnabled(didMakeChange()); }

        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.checkForDisconnection(getApplicationContext(), activity, true);
            }
        });
    }

    /**
     * Spinner position matching the sensor's password state when the spinner was set up: 0 when
     * disabled, 1 when a password is set. pwSpinnerChanged treats a selection equal to it as no
     * request.
     */
    private int lastPwIndex = 0;

    void setUpPwSpinner() {
        pwProtectedSpinner = (Spinner)findViewById(R.id.pwProtectedSpinner);

        // If pw not set, select the first entry.
        if (SensorManager.sensor.dataLogPwVal == Globals.PW_DISABLED_VAL) {
            lastPwIndex = 0;
            pwProtectedSpinner.setSelection(0, false);
        } else {
            lastPwIndex = 1;
            pwProtectedSpinner.setSelection(1, false);
        }

        pwProtectedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                pwSpinnerChanged(position);
                // Runs right after a password dialog opens, before its result exists; the dialogs'
                // OK handlers call didMakeChange again once newPassword or disabledPassword is
                // set.
                saveItem.setEnabled(didMakeChange());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    void setUpIntervalSpinner() {
        // Starts empty; updateIntervalSpinnerValues fills it with the keys of whichever interval
        // map matches the storage mode.
        intervalSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, android.R.id.text1);
        intervalSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        intervalSpinner = (Spinner)findViewById(R.id.measurementIntervalSpinner);
        intervalSpinner.setAdapter(intervalSpinnerAdapter);

        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                updateSessionStats();
                saveItem.setEnabled(didMakeChange());
                // Recorded after the stats and Save state so a later storage-mode switch can keep
                // this duration.
                updatePrevIntervalValue();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    void setUpStorageSpinner() {
        storageModeSpinner = (Spinner)findViewById(R.id.storageModeSpinner);
        storageModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Order matters: the list is rebuilt and the old duration reselected using
                // prevIntervalValue from before the mode change, and only then is
                // prevIntervalValue refreshed. Example: "1s" is position 2 in the fill list and
                // position 1 in the Fifo list, so switching mode finds value 1000 and reselects
                // position 1.
                updateIntervalSpinnerValues();
                updateSessionStats();
                updatePrevIntervalValue();
                saveItem.setEnabled(didMakeChange());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Looks up the selected label in the current mode's map; both maps give the same milliseconds
     * for each label they share.
     */
    void updatePrevIntervalValue() {
        if (storageModeSpinner.getSelectedItemPosition() == 0)
            prevIntervalValue = intervalValsFill.get(intervalSpinner.getSelectedItem());
        else
            prevIntervalValue = intervalValsFifo.get(intervalSpinner.getSelectedItem());
    }

    void setUpDataMeasuredSpinner() {
        dataMeasuredSpinner = (Spinner)findViewById(R.id.dataMeasuredSpinner);

        // When the sensor reports dataLogHasExtTempVal as 0, the adapter is replaced by one
        // holding only "Pressure", so position 0 is the only choice; otherwise the spinner keeps
        // whatever adapter it already has.
        if (SensorManager.sensor.dataLogHasExtTempVal == 0) {
            ArrayAdapter<String> dataMeasuredAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, android.R.id.text1);
            dataMeasuredAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataMeasuredSpinner.setAdapter(dataMeasuredAdapter);

            dataMeasuredAdapter.add("Pressure");
        }

        dataMeasuredSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                updateSessionStats();
                saveItem.setEnabled(didMakeChange());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Insertion order here is the spinner order, and both indexOf on values() and
     * getCurrentIntervalValue depend on it. Each label maps to milliseconds, e.g. "5m" to 300000.
     */
    void setUpMeasurementIntervals() {
        intervalValsFill.put("50ms", 50);
        intervalValsFill.put("500ms", 500);
        intervalValsFill.put("1s", 1000);
        intervalValsFill.put("5s", 5000);
        intervalValsFill.put("10s", 10000);
        intervalValsFill.put("30s", 30000);
        intervalValsFill.put("1m", 60000);
        intervalValsFill.put("5m", 300000);
        intervalValsFill.put("10m", 600000);
        intervalValsFill.put("20m", 1200000);
        intervalValsFill.put("30m", 1800000);
        intervalValsFill.put("1h", 3600000);
        intervalValsFill.put("1d", 86400000);

        intervalValsFifo.put("500ms", 500);
        intervalValsFifo.put("1s", 1000);
        intervalValsFifo.put("5s", 5000);
        intervalValsFifo.put("10s", 10000);
        intervalValsFifo.put("30s", 30000);
        intervalValsFifo.put("1m", 60000);
        intervalValsFifo.put("5m", 300000);
        intervalValsFifo.put("10m", 600000);
        intervalValsFifo.put("20m", 1200000);
        intervalValsFifo.put("30m", 1800000);
        intervalValsFifo.put("1h", 3600000);
        intervalValsFifo.put("1d", 86400000);
    }

    /**
     * Selects the device's stored interval in the list for the current mode; when the value is not
     * in that map the selection is left as it is.
     */
    private void setInitialMeasurementInterval() {
        if (storageModeSpinner.getSelectedItemPosition() == 0) {
            if (intervalValsFill.containsValue(SensorManager.sensor.dataLogIntervalVal)) {
                int pos = new ArrayList<Integer>(intervalValsFill.values()).indexOf(SensorManager.sensor.dataLogIntervalVal);
                intervalSpinner.setSelection(pos);
            }
        } else {
            if (intervalValsFifo.containsValue(SensorManager.sensor.dataLogIntervalVal)) {
                int pos = new ArrayList<Integer>(intervalValsFifo.values()).indexOf(SensorManager.sensor.dataLogIntervalVal);
                intervalSpinner.setSelection(pos);
            }
        }
    }

    /**
     * Read from the sensor object, so after a save these become the new baseline once setupItems
     * runs again.
     */
    void recordStartingValues() {
        startingIndexDataMeasured = SensorManager.sensor.dataLogRecordModeVal;
        startingValueInterval = SensorManager.sensor.dataLogIntervalVal;
        startingIndexStorageMode = SensorManager.sensor.dataLogStorageStrategyVal;
        startingPwVal = SensorManager.sensor.dataLogPwVal;
    }

    /**
     * Message for the long-press dialog: a string derived from the stored password value by a
     * utility method when a password is set, otherwise a fixed N/A text.
     */
    String obfuscatedPwMessage() {
        if (SensorManager.sensor.dataLogPwVal != Globals.PW_DISABLED_VAL)
            return Obfuscate.obfuscate(SensorManager.sensor.dataLogPwVal);
        else
            return "System info: N/A";
    }


    TextView hiddenPwText;
    AlertDialog.Builder hiddenPwDialog;
    /**
     * Shown on a long press of the password label; the OK button only closes it, and an empty
     * centred TextView is set as the dialog's view.
     */
    void showHiddenPwDialog() {
        hiddenPwDialog = new AlertDialog.Builder(this)
                .setTitle("System Info")
                .setMessage(obfuscatedPwMessage())
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {  }
                });

        hiddenPwText = new TextView(this);
        hiddenPwText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        hiddenPwText.setLayoutParams(lp);

        hiddenPwDialog.setView(hiddenPwText);
        hiddenPwDialog.show();
    }

    TextView pwProtectedLabel;

    void setUpHiddenPwAction() {
        pwProtectedLabel = (TextView)findViewById(R.id.pwProtectedLabel);
        // Returning false leaves the long click unconsumed by this listener.
        pwProtectedLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showHiddenPwDialog();
                return false;
            }
        });
    }

    private void turnOffPwProtection() {
        showDisablePasswordDialog();
    }

    private void turnOnPwProtection() {
        showEnablePasswordDialog();
    }

    /**
     * Confirmation before saving on a finished session. OK saves with resetStatus true, which
     * queues a zero byte to the enabled characteristic ahead of the settings; Cancel leaves the
     * edits and Save as they are. Not cancelable, so only a button closes it.
     */
    private void verifyResetDialog() {
        resetSessionDialog = new AlertDialog.Builder(this)
                .setTitle("Reset Session")
                .setMessage("Changing settings will start a new data logging session, clearing logged data from the current session. Continue?")
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkForChanges(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        resetSessionDialog.setCancelable(false);
        resetSessionDialog.show();
    }

    AlertDialog.Builder resetSessionDialog;

    private boolean verifiedDisabledPasswordMatches() {
        short verifyPassword = Short.valueOf(disablePwInput.getText().toString());
        return (verifyPassword == tempPassword);
    }

    /**
     * Called only after the caller has checked for exactly four digits, so the value is at most
     * 9999 and fits a short. Leading zeros drop out, e.g. "0042" parses to 42.
     */
    private boolean verifiedEnabledPasswordMatches() {
        short verifyPassword = Short.valueOf(verifyPwInput.getText().toString());
        return (verifyPassword == tempPassword);
    }

    AlertDialog.Builder verifyPwDialog;
    EditText verifyPwInput;

    /**
     * Second step of enabling: the re-entry must be four digits and equal tempPassword, and any
     * failure shows a toast and opens a fresh dialog. On success newPassword is parsed from
     * enablePwInput, the field of the most recent enable dialog.
     */
    private void showVerifyPasswordDialog() {
        verifyPwDialog = new AlertDialog.Builder(this)
                .setTitle("Verify Password")
                .setMessage("Please re-enter the password.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isNumbersOnly(verifyPwInput.getText().toString()) && verifyPwInput.getText().toString().length() == 4) {
                            if (verifiedEnabledPasswordMatches() == false) {
                                Toast.makeText(getApplicationContext(), "Passwords do not match.", Toast.LENGTH_LONG).show();
                                showVerifyPasswordDialog();
                            } else {
                                newPassword = Short.valueOf(enablePwInput.getText().toString());
                                saveItem.setEnabled(didMakeChange());
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Password must be four digits long.", Toast.LENGTH_LONG).show();
                            showVerifyPasswordDialog();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Cancel puts the spinner back on position 0 and forgets the first entry;
                        // newPassword keeps whatever it held.
                        pwProtectedSpinner.setSelection(0, false);
                        tempPassword = -1;
                    }
                });

        verifyPwInput = new EditText(this);
        verifyPwInput.setGravity(Gravity.CENTER_HORIZONTAL);
        // Caps input at four characters; the input type asks for a numeric keypad with masked
        // digits.
        verifyPwInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        // Not cancelable, so a back press or outside tap cannot close it without going through OK
        // or Cancel.
        verifyPwDialog.setCancelable(false);
        verifyPwInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        verifyPwInput.setLayoutParams(lp);

        verifyPwDialog.setView(verifyPwInput);
        verifyPwDialog.show();
    }

    private boolean isNumbersOnly(String string) {
        // One or more digits; empty text fails.
        return string.matches("[0-9]+");
    }

    AlertDialog.Builder enablePwDialog;
    EditText enablePwInput;

    /**
     * First step of enabling: a four-digit numeric entry is stored in tempPassword and the verify
     * dialog opens; anything else shows a toast and reopens this dialog. Cancel returns the
     * spinner to position 0.
     */
    private void showEnablePasswordDialog()
    {
        enablePwDialog = new AlertDialog.Builder(this)
            .setTitle("Enable Password Protection")
            .setMessage("Please enter a password that all users must enter to start/stop sessions for this sensor.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (isNumbersOnly(enablePwInput.getText().toString()) && enablePwInput.getText().toString().length() == 4) {
                        tempPassword = Short.valueOf(enablePwInput.getText().toString());
                        showVerifyPasswordDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), "Password must be four digits long.", Toast.LENGTH_LONG).show();
                        showEnablePasswordDialog();
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    pwProtectedSpinner.setSelection(0, false);
                }
            });

        enablePwInput = new EditText(this);
        enablePwInput.setGravity(Gravity.CENTER_HORIZONTAL);
        enablePwInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        enablePwDialog.setCancelable(false);
        enablePwInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        enablePwInput.setLayoutParams(lp);

        enablePwDialog.setView(enablePwInput);
        enablePwDialog.show();
    }

    AlertDialog.Builder disablePwDialog;
    EditText disablePwInput;

    /**
     * Asks for the current password; OK hands off to disablePassword, which reopens this dialog on
     * a mismatch. Cancel returns the spinner to position 1, the enabled state.
     */
    private void showDisablePasswordDialog() {
        disablePwDialog = new AlertDialog.Builder(this)
                .setTitle("Disable Password Protection")
                .setMessage("Enter the current password to disable.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        disablePassword();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        pwProtectedSpinner.setSelection(1, false);
                    }
                });

        disablePwDialog.setCancelable(false);

        disablePwInput = new EditText(this);
        disablePwInput.setGravity(Gravity.CENTER_HORIZONTAL);
        disablePwInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        disablePwInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        disablePwInput.setLayoutParams(lp);

        disablePwDialog.setView(disablePwInput);
        disablePwDialog.show();
    }

    /**
     * tempPassword holds the first entry while the verify dialog is open; newPassword holds a
     * confirmed new password. -1 in either means none.
     */
    short tempPassword = -1;
    short newPassword = -1;

    /**
     * Set when the correct current password was entered in the disable dialog; read by the change
     * checks and cleared by setupItems and by returning to the original spinner position.
     */
    private boolean disabledPassword = false;

    /**
     * The checks short-circuit, so Short.valueOf runs only on non-empty all-digit text of at most
     * four characters (at most 9999). The entry is compared as a number, so "0123" and "123" both
     * match a stored 123. On success newPassword becomes -1, which checkForChanges later writes as
     * 0.
     */
    private void disablePassword() {
        if (disablePwInput.length() > 0 && isNumbersOnly(disablePwInput.getText().toString()) && Short.valueOf(disablePwInput.getText().toString()) == SensorManager.sensor.dataLogPwVal) {
            newPassword = -1;
            disabledPassword = true;
            saveItem.setEnabled(didMakeChange());
        } else {
            Toast.makeText(getApplicationContext(), "Incorrect password. Please try again.", Toast.LENGTH_LONG).show();
            showDisablePasswordDialog();
        }
    }

    /**
     * Kept so the broadcast receiver can pass the activity; inside the receiver, this refers to
     * the receiver.
     */
    final Activity thisActivity = this;

    private void pwSpinnerChanged(int position)
    {
        if (interfaceSetUp) {
            // A dialog opens only when the selection differs from the index recorded in
            // setUpPwSpinner. Position 0 asks to disable, 1 to enable. Going back to that index
            // drops a pending enable or disable.
            if (position != lastPwIndex) {
                if (position == 0)
                    turnOffPwProtection();
                else
                    turnOnPwProtection();
            } else {
                newPassword = -1;
                disabledPassword = false;
            }
        }
    }

    /**
     * Rebuilds the interval list for the current storage mode and reselects the duration in
     * prevIntervalValue when the new list has it. If not, as with 50 ms after switching to the
     * list without "50ms", indexOf gives -1 and no selection is set here.
     */
    private void updateIntervalSpinnerValues()
    {
        int indexOfPrevValue;
        // Cleared first so repeated calls do not pile up duplicate labels.
        intervalSpinnerAdapter.clear();

        if (storageModeSpinner.getSelectedItemPosition() == 0) {
            for (String key : intervalValsFill.keySet()) {
                intervalSpinnerAdapter.add(key);
            }
            indexOfPrevValue = new ArrayList<Integer>(intervalValsFill.values()).indexOf(prevIntervalValue);
        } else {
            for (String key : intervalValsFifo.keySet()) {
               intervalSpinnerAdapter.add(key);
            }
            indexOfPrevValue = new ArrayList<Integer>(intervalValsFifo.values()).indexOf(prevIntervalValue);
        }

        intervalSpinnerAdapter.notifyDataSetChanged();

        if (indexOfPrevValue >= 0) {
            intervalSpinner.setSelection(indexOfPrevValue);
        }
    }

    /**
     * Guarded so nothing is shown before setupItems finishes. setMaxLogsText must run first,
     * because setTimeUntilFull parses the text it writes.
     */
    private void updateSessionStats()
    {
        if (interfaceSetUp) {
            setMaxLogsText();
            setTimeUntilFull();
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every received action goes to Utilities.checkIntent first; only the done-writing
            // action is handled here.
            Utilities.checkIntent(action, getApplicationContext(), thisActivity, SensorManager.sensor);

            // Writes finished: the timeout is cancelled, touch and overlay are restored, and
            // setupItems reloads the screen and baseline from the sensor values.
            if ("com.example.bluetooth.le.DONE_WRITING_CHARACTERISTICS".equals(action)) {
                if (updateTimer != null) {
                    updateTimer.cancel();
                    updateTimer = null;
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Toast.makeText(getApplicationContext(), "Session settings updated!", Toast.LENGTH_SHORT).show();
                Utilities.animateView(progressOverlay, View.GONE, 0, 200);
                saveItem.setEnabled(false);
                setupItems();
            }
        }
    };

    /**
     * Derives how long storage lasts: parses the max-log count back from its label with the same
     * locale format that wrote it, multiplies by the interval in milliseconds, and shows days,
     * hours, minutes and seconds, leaving out zero parts.
     */
    private void setTimeUntilFull() {
        NumberFormat nf = NumberFormat.getInstance();
        long maxLogs = 0;
        try {
            maxLogs = nf.parse(maxLogsValue.getText().toString()).longValue();
        } catch (Exception e) {

        }

        long interval;
        // Looked up in the fill map in either storage mode; every Fifo label is also a fill key
        // with the same milliseconds.
        interval = intervalValsFill.get(intervalSpinner.getSelectedItem());

        String timeText = "";

        // Example: 32768 logs at "1s" gives 32768 s, shown as "9h,6m,8s". The product fits a long
        // even for 32768 logs at one day each.
        long totalTime = (maxLogs*interval/1000);
        long days = TimeUnit.SECONDS.toDays(totalTime);
        long hours = TimeUnit.SECONDS.toHours(totalTime) - TimeUnit.DAYS.toHours(days);
        // Each unit subtracts the next larger unit's whole count from its own total, e.g. 32768 s
        // is 546 total minutes minus 9 h × 60, leaving 6 minutes.
        long minutes = TimeUnit.SECONDS.toMinutes(totalTime) - TimeUnit.SECONDS.toHours(totalTime)*60;
        long seconds = TimeUnit.SECONDS.toSeconds(totalTime) - TimeUnit.SECONDS.toMinutes(totalTime)*60;

        if (days > 0) {
            timeText += nf.format(days) + "d,";
        }
        if (hours > 0) {
            timeText += nf.format(hours) + "h,";
        }
        if (minutes > 0) {
            timeText += nf.format(minutes) + "m,";
        }
        if (seconds > 0) {
            timeText += nf.format(seconds) + "s";
        }

        // Drops the trailing comma left when the seconds part is zero: 16384 logs at "5m" is
        // 4,915,200 s, built as "56d,21h,20m," and shown as "56d,21h,20m".
        if (timeText.lastIndexOf(",") == timeText.length() - 1) {
            timeText = timeText.substring(0, timeText.length() -1);
        }

        timeUntilFullValue.setText(timeText);
    }

    /**
     * Same comparisons as checkForChanges, but without side effects, and always false before
     * setupItems has finished; drives Save's enabled state.
     */
    boolean didMakeChange() {
        boolean changed = false;

        if (interfaceSetUp) {
            boolean dataRecordedChanged = false;
            boolean storageChanged = false;
            boolean intervalChanged = false;
            boolean pwChanged = false;

            // The password counts as changed when a disable was confirmed, or when a confirmed new
            // password differs from the baseline value.
            if (disabledPassword == true || (newPassword != -1 && newPassword != startingPwVal)) {
                pwChanged = true;
            }

            if (dataMeasuredSpinner.getSelectedItemPosition() != startingIndexDataMeasured) {
                dataRecordedChanged = true;
            }

            if (storageModeSpinner.getSelectedItemPosition() != startingIndexStorageMode) {
                storageChanged = true;
            }

            if (getCurrentIntervalValue() != startingValueInterval) {
                intervalChanged = true;
            }

            if (dataRecordedChanged || storageChanged || intervalChanged || pwChanged) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns true without writing when nothing differs from the baseline. Otherwise it shows the
     * overlay and queues, in order, an optional zero byte for the enabled characteristic, then
     * each changed setting. Each characteristic is added to the queue before its new value is set;
     * the timeout restores the queued characteristics by position from
     * CharacteristicUpdateManager.previousValues.
     */
    private boolean checkForChanges(boolean resetStatus)
    {
        boolean dataRecordedChanged = false;
        boolean storageChanged = false;
        boolean intervalChanged = false;
        boolean pwChanged = false;

        if (disabledPassword == true || (newPassword != -1 && newPassword != startingPwVal)) {
            pwChanged = true;
        }

        if (dataMeasuredSpinner.getSelectedItemPosition() != startingIndexDataMeasured) {
            dataRecordedChanged = true;
        }

        if (storageModeSpinner.getSelectedItemPosition() != startingIndexStorageMode) {
            storageChanged = true;
        }

        if (getCurrentIntervalValue() != startingValueInterval) {
            intervalChanged = true;
        }

        if (dataRecordedChanged || storageChanged || intervalChanged || pwChanged) {
            Utilities.animateView(progressOverlay, View.VISIBLE, 1, 200);
        } else {
            return true;
        }

        if (resetStatus) {
            // With resetStatus the enabled characteristic is queued first, with a single zero
            // byte.
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put((byte) 0);
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogEnabledChar);
            SensorManager.sensor.dataLogEnabledChar.setValue(buffer.array());
            SensorManager.sensor.dataLogEnabledChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        if (dataRecordedChanged) {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            // Spinner positions are written as a single byte.
            buffer.put((byte) dataMeasuredSpinner.getSelectedItemPosition());
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogRecordModeChar);
            SensorManager.sensor.dataLogRecordModeChar.setValue(buffer.array());
            SensorManager.sensor.dataLogRecordModeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        if (storageChanged) {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put((byte) storageModeSpinner.getSelectedItemPosition());
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogStorageStrategyChar);
            SensorManager.sensor.dataLogStorageStrategyChar.setValue(buffer.array());
            SensorManager.sensor.dataLogStorageStrategyChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        if (intervalChanged) {
            // The interval is sent as a 4-byte little-endian int of milliseconds, e.g. 1000
            // becomes E8 03 00 00.
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(getCurrentIntervalValue());
            SensorManager.sensor.dataLogIntervalChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogIntervalChar);
            SensorManager.sensor.dataLogIntervalChar.setValue(buffer.array());
        }

        if (pwChanged) {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The written value is the password plus one, so 1234 is sent as 1235 (D3 04
            // little-endian), and a disable, where newPassword is -1, is sent as 0.
            short savedPassword = (short) (newPassword + 1);
            buffer.putShort(savedPassword);
            CharacteristicUpdateManager.addToQueue(SensorManager.sensor.dataLogPwChar);
            SensorManager.sensor.dataLogPwChar.setValue(buffer.array());
            SensorManager.sensor.dataLogPwChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        // Touch stays blocked until the done broadcast or the 15 s timer clears it. Before the
        // service is bound nothing is written, and the timer rolls the values back.
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // This only starts the queue; completion arrives as the done-writing broadcast handled in
        // mGattUpdateReceiver.
        if (bluetoothLeService != null)
            bluetoothLeService.checkQueueForWrite();

        // Roll back the queued values if the writes have not finished in time.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread because the Timer runs its task on its own
                        // thread. A non-empty queue after 15 s means the writes did not all
                        // finish: the window is unblocked, each queued characteristic gets its
                        // previous value back, the queue is emptied and setupItems reloads the
                        // screen.
                        if (CharacteristicUpdateManager.targetCharacteristics.size() != 0) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Utilities.animateView(progressOverlay, View.GONE, 0, 200);
                            Toast.makeText(getApplicationContext(), "Error updating settings. Please try again.", Toast.LENGTH_SHORT).show();

                            for (int i = 0; i < CharacteristicUpdateManager.targetCharacteristics.size(); i++) {
                                CharacteristicUpdateManager.targetCharacteristics.get(i).setValue(CharacteristicUpdateManager.previousValues.get(i));
                            }

                            CharacteristicUpdateManager.removeAll();

                            saveItem.setEnabled(false);
                            setupItems();
                        }
                    }
                });
            }
        }, 15000);

        return true;
    }


    /**
     * Uses the spinner position as an index into the current mode's values list, relying on the
     * adapter holding that map's keys in the same order.
     */
    int getCurrentIntervalValue()
    {
        if (storageModeSpinner.getSelectedItemPosition() == 0) {
            return new ArrayList<Integer>(intervalValsFill.values()).get(intervalSpinner.getSelectedItemPosition());
        } else {
            return new ArrayList<Integer>(intervalValsFifo.values()).get(intervalSpinner.getSelectedItemPosition());
        }
    }

    /**
     * True for COMPLETED, STOPPED and LOST_POWER; only in these states does saving ask to confirm
     * a session reset.
     */
    public boolean sessionCompletedOrStopped() {
        return (SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.COMPLETED || SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.STOPPED || SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.LOST_POWER);
    }

    /**
     * True only when the password is the one change; saving on a finished session then skips the
     * reset confirmation. With no change at all it returns false.
     */
    public boolean pwOnlySettingChanged() {
        boolean dataRecordedChanged = false;
        boolean storageChanged = false;
        boolean intervalChanged = false;
        boolean pwChanged = false;

        if (disabledPassword == true || (newPassword != -1 && newPassword != startingPwVal)) {
            pwChanged = true;
        }

        if (dataMeasuredSpinner.getSelectedItemPosition() != startingIndexDataMeasured) {
            dataRecordedChanged = true;
        }

        if (storageModeSpinner.getSelectedItemPosition() != startingIndexStorageMode) {
            storageChanged = true;
        }

        if (getCurrentIntervalValue() != startingValueInterval) {
            intervalChanged = true;
        }

        if (pwChanged && !dataRecordedChanged && !storageChanged && !intervalChanged) {
            return true;
        }

        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.action_settings_save) {
            // On a finished session, any change other than the password goes through the reset
            // confirmation, which calls checkForChanges(true); otherwise the settings are saved
            // without writing the enabled characteristic.
            if (sessionCompletedOrStopped() && (pwOnlySettingChanged() == false)) {
                verifyResetDialog();
            } else {
                checkForChanges(false);
            }
        } else if (id == R.id.action_settings_info) {
            Intent intent = new Intent(this, DataLogInfoActivity.class);
            startActivity(intent);
        } else {
            handled =  super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Capacity chosen from the data-measured position (below 2 or not) and the storage position (0
     * or other): 32768, 31744, 16384 or 15872. It is formatted with the locale's grouping, which
     * setTimeUntilFull parses back.
     */
    private void setMaxLogsText() {
        int maxLogs;
        if (dataMeasuredSpinner.getSelectedItemPosition() < 2) {
            if (storageModeSpinner.getSelectedItemPosition() == 0) {
                maxLogs = 32768;
            } else {
                maxLogs = 31744;
            }
        } else {
            if (storageModeSpinner.getSelectedItemPosition() == 0) {
                maxLogs = 16384;
            } else {
                maxLogs = 15872;
            }
        }

        NumberFormat nf = NumberFormat.getInstance();
        maxLogsValue.setText(nf.format(maxLogs));
    }

}
