/*
 * Edits the pressure range, alarm limits, coolant, precision mode and update rate of
 * SensorManager.sensor. onCreate fills the controls from the sensor, sets up the update-rate
 * spinner, and binds to BluetoothLeService only for sensors with a watchlist. Saving checks for
 * required fields, then checks that minimum ≤ lower alarm ≤ upper alarm ≤ maximum. It writes the
 * values back into the sensor and persists them with saveSettings, sends a changed update rate
 * through the service, and closes the screen. Any exception while saving shows a toast and leaves
 * the screen open, and onDestroy unbinds only when bindService reported success.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SensorSettingsActivity extends AppCompatActivity {
    public EditText txtMinimumPressure, txtMaximumPressure, txtLowerAlarmPressure, txtUpperAlarmPressure;
    public ToggleButton chkIsLowerAlarmEnabled, chkIsUpperAlarmEnabled, chkHighPrecisionMode;
    public Spinner spnCoolant, spnUpdateRate;
    /**
     * Static, so every instance shares it. It is set by the connection callbacks and is null until
     * binding completes or when no binding was made.
     */
    public static BluetoothLeService bluetoothLeService;
    /**
     * Holds the result of bindService. It stays false for sensors without a watchlist, so
     * onDestroy skips unbinding.
     */
    boolean isBound = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_settings);
        this.setTitle("Sensor Setup: " + SensorManager.sensor.name);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        // Uses the default locale's format. The save action parses the fields with the same kind
        // of formatter, so the text round-trips with the locale's decimal and grouping separators.
        DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getInstance();

        txtMinimumPressure = (EditText) findViewById(R.id.txtMinimumPressure);
        txtMinimumPressure.setText(decimalFormatter.format(SensorManager.sensor.minimumPressure));

        txtMaximumPressure = (EditText) findViewById(R.id.txtMaximumPressure);
        txtMaximumPressure.setText(decimalFormatter.format(SensorManager.sensor.maximumPressure));

        chkIsLowerAlarmEnabled = (ToggleButton) findViewById(R.id.chkIsLowerAlarmEnabled);
        chkIsLowerAlarmEnabled.setChecked(SensorManager.sensor.hasLowerAlarm);

        txtLowerAlarmPressure = (EditText) findViewById(R.id.txtLowerAlarmPressure);
        txtLowerAlarmPressure.setText(decimalFormatter.format(SensorManager.sensor.lowerAlarmPressure));

        chkIsUpperAlarmEnabled = (ToggleButton) findViewById(R.id.chkIsUpperAlarmEnabled);
        chkIsUpperAlarmEnabled.setChecked(SensorManager.sensor.hasUpperAlarm);

        txtUpperAlarmPressure = (EditText) findViewById(R.id.txtUpperAlarmPressure);
        txtUpperAlarmPressure.setText(decimalFormatter.format(SensorManager.sensor.upperAlarmPressure));

        spnCoolant = (Spinner) findViewById(R.id.spnCoolant);
        // Selects the spinner entry whose text equals the stored coolant string.
        spnCoolant.setSelection(((ArrayAdapter) spnCoolant.getAdapter()).getPosition(String.valueOf(SensorManager.sensor.coolant)));

        chkHighPrecisionMode = (ToggleButton) findViewById(R.id.chkHighPrecisionMode);
        chkHighPrecisionMode.setChecked(SensorManager.sensor.highPrecisionMode);

        spnUpdateRate = (Spinner) findViewById(R.id.spnUpdateRate);

        if (SensorManager.sensor.hasWatchlist) {
            // For these models the spinner is replaced by a single "5 seconds" entry and disabled,
            // so the user cannot choose a rate.
            if (SensorManager.sensor.modelNumber.contains("TDWLM") || SensorManager.sensor.modelNumber.contains("TDWPG")) {
                spnUpdateRate.setAdapter(null);
                String[] updateDescriptions = {
                        "5 seconds"
                };
                ArrayAdapter<String> updateRateAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_dropdown_item_1line, updateDescriptions);
                spnUpdateRate.setAdapter(updateRateAdapter);
                updateRateAdapter.notifyDataSetChanged();
                spnUpdateRate.setEnabled(false);
            }

            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // Binding is attempted only for watchlist sensors, because only they can send an
            // update rate.
            isBound = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // Maps the stored rate in seconds to a spinner position by its upper bound. For
            // example, 45 falls in the 30 to 60 bucket and selects position 2, while 0, a negative
            // value or anything over 1800 selects position 0.
            if (SensorManager.sensor.updateRate > 0 && SensorManager.sensor.updateRate <= 30)
                spnUpdateRate.setSelection(1);
            else if (SensorManager.sensor.updateRate > 30 && SensorManager.sensor.updateRate <= 60)
                spnUpdateRate.setSelection(2);
            else if (SensorManager.sensor.updateRate > 60 && SensorManager.sensor.updateRate <= 300)
                spnUpdateRate.setSelection(3);
            else if (SensorManager.sensor.updateRate > 300 && SensorManager.sensor.updateRate <= 600)
                spnUpdateRate.setSelection(4);
            else if (SensorManager.sensor.updateRate > 600 && SensorManager.sensor.updateRate <= 1800)
                spnUpdateRate.setSelection(5);
            else
                spnUpdateRate.setSelection(0);
        } else
            spnUpdateRate.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_set_up_sensor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        try {
            int id = item.getItemId();

            if (id == R.id.action_settings_save) {
                // The flag gathers every failure, so all empty required fields get their error in
                // one pass rather than one at a time.
                boolean saveEnabled = true;
                if (txtMinimumPressure.getText().toString().length() == 0) {
                    saveEnabled = false;
                    txtMinimumPressure.setError("Minimum pressure is required.");
                }
                if (txtMaximumPressure.getText().toString().length() == 0) {
                    saveEnabled = false;
                    txtMaximumPressure.setError("Maximum pressure is required.");
                }

                boolean hasLowerAlarm = chkIsLowerAlarmEnabled.isChecked();
                boolean hasUpperAlarm = chkIsUpperAlarmEnabled.isChecked();

                // An alarm value is required only when its toggle is on.
                if (hasLowerAlarm && txtLowerAlarmPressure.getText().toString().length() == 0) {
                    saveEnabled = false;
                    txtLowerAlarmPressure.setError("Lower alarm pressure is required.");
                }
                if (hasUpperAlarm && txtUpperAlarmPressure.getText().toString().length() == 0) {
                    saveEnabled = false;
                    txtUpperAlarmPressure.setError("Upper alarm pressure is required.");
                }

                if (saveEnabled) {
                    DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getInstance();
                    // parse throws on text that is not a number, and the catch at the end handles
                    // it.
                    double minimumPressure = decimalFormatter.parse(txtMinimumPressure.getText().toString()).doubleValue();
                    double maximumPressure = decimalFormatter.parse(txtMaximumPressure.getText().toString()).doubleValue();
                    // Both alarm fields are parsed even when their alarms are off. An empty field,
                    // allowed only for an alarm that is off, takes the range's bound. Text that
                    // does not parse throws, the catch below says so, and nothing is saved or
                    // closed.
                    double lowerAlarmPressure = txtLowerAlarmPressure.getText().toString().length() == 0 ? minimumPressure : decimalFormatter.parse(txtLowerAlarmPressure.getText().toString()).doubleValue();
                    double upperAlarmPressure = txtUpperAlarmPressure.getText().toString().length() == 0 ? maximumPressure : decimalFormatter.parse(txtUpperAlarmPressure.getText().toString()).doubleValue();

                    // Focus moves only to the first failing field, because saveEnabled is still
                    // true only for that one; later failures just get their error. For example, a
                    // minimum of 10 with a maximum of 5 focuses the minimum field.
                    if (minimumPressure > maximumPressure) {
                        if (saveEnabled)
                            txtMinimumPressure.getParent().requestChildFocus(txtMinimumPressure, txtMinimumPressure);
                        saveEnabled = false;
                        txtMinimumPressure.setError("Minimum pressure must be less than maximum pressure.");
                    }
                    if (lowerAlarmPressure > upperAlarmPressure) {
                        if (saveEnabled)
                            txtLowerAlarmPressure.getParent().requestChildFocus(txtLowerAlarmPressure, txtLowerAlarmPressure);
                        saveEnabled = false;
                        txtLowerAlarmPressure.setError("Lower alarm pressure must be less than upper alarm pressure.");
                    }
                    // Equal values pass these strict comparisons. With a minimum of 0, a maximum
                    // of 100 and both alarms off with empty fields, the alarms take the values 0
                    // and 100 and every check passes.
                    if (minimumPressure > lowerAlarmPressure) {
                        if (saveEnabled)
                            txtLowerAlarmPressure.getParent().requestChildFocus(txtLowerAlarmPressure, txtLowerAlarmPressure);
                        saveEnabled = false;
                        txtLowerAlarmPressure.setError("Lower alarm pressure must be greater than minimum pressure.");
                    }
                    if (maximumPressure < upperAlarmPressure) {
                        if (saveEnabled)
                            txtUpperAlarmPressure.getParent().requestChildFocus(txtUpperAlarmPressure, txtUpperAlarmPressure);
                        saveEnabled = false;
                        txtUpperAlarmPressure.setError("Upper alarm pressure must be less than maximum pressure.");
                    }

                    if (saveEnabled) {
                        SensorManager.sensor.minimumPressure = minimumPressure;
                        SensorManager.sensor.maximumPressure = maximumPressure;
                        SensorManager.sensor.lowerAlarmPressure = lowerAlarmPressure;
                        SensorManager.sensor.upperAlarmPressure = upperAlarmPressure;
                        SensorManager.sensor.coolant = spnCoolant.getSelectedItem().toString();
                        SensorManager.sensor.hasLowerAlarm = hasLowerAlarm;
                        SensorManager.sensor.hasUpperAlarm = hasUpperAlarm;
                        // Switching precision mode either way empties noChangeWindowPressures
                        // before the new mode is stored.
                        if (SensorManager.sensor.highPrecisionMode != chkHighPrecisionMode.isChecked())
                            SensorManager.sensor.noChangeWindowPressures.clear();
                        SensorManager.sensor.highPrecisionMode = chkHighPrecisionMode.isChecked();
                        // Settings are persisted before the update rate is handled, so they are
                        // kept even when no rate is sent.
                        SensorManager.sensor.saveSettings(getApplicationContext());
                        // Any label not matched below, such as "5 seconds" or the entry at
                        // position 0, leaves the rate at 0.
                        short updateRate = 0;
                        String selected = spnUpdateRate.getSelectedItem().toString();
                        if (selected.equals("30 seconds"))
                            updateRate = 30;
                        else if (selected.equals("1 minute"))
                            updateRate = 60;
                        else if (selected.equals("5 minutes"))
                            updateRate = 300;
                        else if (selected.equals("10 minutes"))
                            updateRate = 600;
                        else if (selected.equals("30 minutes"))
                            updateRate = 1800;

                        // The rate is sent to the sensor only when it changed and the spinner was
                        // editable; a disabled spinner, as for TDWLM/TDWPG models or sensors
                        // without a watchlist, never sends one. Before the service is bound the
                        // stored rate stays, so a later save still sees the change.
                        if (spnUpdateRate.isEnabled() && SensorManager.sensor.hasWatchlist && SensorManager.sensor.updateRate != updateRate && bluetoothLeService != null) {
                            SensorManager.sensor.updateRate = updateRate;
                            // The stored rate is changed before this call, so the service reads
                            // the new value from the sensor it is given.
                            bluetoothLeService.SetUpdateRate(SensorManager.sensor);
                        }

                        finish();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, from parsing or elsewhere in the save, ends up here. The screen stays
            // open, but sensor fields already assigned before the failure keep their new values.
            Toast.makeText(getApplicationContext(), "Settings could not be saved.", Toast.LENGTH_SHORT).show();
        }

        // Reached for every item, including after finish(), so the base class can still handle
        // Home/Up.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when onCreate's bindService returned true.
        if (isBound)
            unbindService(mServiceConnection);
        bluetoothLeService = null;
    }
}
