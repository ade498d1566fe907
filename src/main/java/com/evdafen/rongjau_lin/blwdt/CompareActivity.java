/*
 * Shows two sensors side by side, each with a spinner, a gauge, a progress bar and pressure,
 * temperature and status text. Both spinners share one adapter of sensor names, and picking a name
 * stores the matching sensor in SensorManager.leftSensor or rightSensor and rebuilds that side's
 * gauge. Broadcasts from the Bluetooth service drop disconnected sensors, show reconnect toasts
 * and redraw the screen, which closes once SensorManager.sensors is empty. updateUi runs the alarm
 * check and then paints both sides from the sensors' fields, so the alarm colours follow the
 * latest readings.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class CompareActivity extends AppCompatActivity
{
    /**
     * Set when the binding completes and cleared on disconnect and in onDestroy; it is static, so
     * every instance of this screen shares it.
     */
    public static BluetoothLeService bluetoothLeService;

    //this adapter will be used to populate both sensor spinners
    private static ArrayAdapter sensorAdapter = null;
    /**
     * Names of the sensors that were connected or selected when the screen was created; the shared
     * adapter shows this list, so each removal must be followed by notifyDataSetChanged.
     */
    private ArrayList<String> sensorAdapterOptions;

    Spinner spnSensors1;
    Spinner spnSensors2;

    TextView tvPressure1;
    TextView tvPressure2;
    TextView tvTemperature1;
    TextView tvTemperature2;
    TextView tvStatus1;
    TextView tvStatus2;

    /**
     * Placeholders built without a sensor; each spinner selection replaces its gauge with one
     * bound to the chosen sensor.
     */
    private GaugeView gaugeView1 = null;
    private GaugeView gaugeView2 = null;

    /**
     * Shown in place of a gauge while its sensor is connecting or reconnecting, and hidden once
     * that sensor is connected and loaded.
     */
    private ProgressBar progressBar1 = null;
    private ProgressBar progressBar2 = null;

    /**
     * defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Any binder not of type BluetoothLeService.LocalBinder makes this cast throw
            // ClassCastException.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bluetoothLeService = null;
        }
    };

    // Handles disconnect and reconnect broadcasts

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A closed disconnection removes every sensor that is neither connected nor selected,
            // from SensorManager.sensors and from the spinner list, and blanks whichever side was
            // showing it.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_CLOSED".equals(action))
            {
                // Uses an explicit iterator so that iterator.remove can drop the current sensor
                // during the walk.
                for (Iterator<Sensor> iterator = SensorManager.sensors.iterator(); iterator.hasNext();)
                {
                    Sensor sensor = iterator.next();
                    if (sensor.isConnected == false && sensor.isSelected == false)
                    {
                        Toast.makeText(context, "Sensor "+sensor.name.trim()+" disconnected.", Toast.LENGTH_SHORT).show();

                        // The == check matches only the identical String object, which holds when
                        // this side points at the removed Sensor itself.
                        if (SensorManager.leftSensor != null && SensorManager.leftSensor.name == sensor.name)
                        {
                            // The side is blanked here because updateUi skips a null side and
                            // would leave its old text on screen.
                            SensorManager.leftSensor = null;
                            gaugeView1.setVisibility(View.INVISIBLE);
                            tvPressure1.setText("");
                            tvTemperature1.setText("");
                            tvStatus1.setText("");
                        }
                        if (SensorManager.rightSensor != null && SensorManager.rightSensor.name == sensor.name)
                        {
                            SensorManager.rightSensor = null;
                            gaugeView2.setVisibility(View.INVISIBLE);
                            tvPressure2.setText("");
                            tvTemperature2.setText("");
                            tvStatus2.setText("");
                        }
                        // Removed from the shared list and from the adapter's options, so it
                        // disappears from both spinners.
                        iterator.remove();
                        sensorAdapterOptions.remove(sensor.name);
                        // With no sensors left there is nothing to compare, so the screen finishes
                        // and the handler returns without redrawing.
                        if (SensorManager.sensors.size() == 0)
                        {
                            CompareActivity.this.finish();

                            sensorAdapter.notifyDataSetChanged();
                            return;
                        }
                        sensorAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.example.blwdt.ACTION_ATTEMPTING_RECONNECT".equals(action))
            {
                // Toasts once for each sensor that is selected but not connected;
                // hasReconnectMessage is cleared after the toast, so repeated broadcasts stay
                // quiet until something sets it again.
                for (Iterator<Sensor> iterator = SensorManager.sensors.iterator(); iterator.hasNext();)
                {
                    Sensor sensor = iterator.next();
                    if (sensor.isConnected == false && sensor.isSelected == true)
                    {
                        if (sensor.hasReconnectMessage == true)
                        {
                            sensor.hasReconnectMessage = false;
                            Toast.makeText(getApplicationContext(), "Sensor " + sensor.name.trim() + " disconnected.  Attempting to reconnect...", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
            }

            // Every action ends here, including data updates whose own branch is empty: an empty
            // sensor list closes the screen, and otherwise both sides are redrawn.
            if (SensorManager.sensors.size() == 0)
                CompareActivity.this.finish();
            else
                updateUi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.color.actionbar));

        setContentView(R.layout.activity_compare);

        // Each gauge area gets a placeholder gauge and a progress bar added in code; both start
        // invisible, and updateUi decides which one shows.
        ViewGroup rl = (ViewGroup)findViewById(R.id.rlGauge1);

        gaugeView1 = new GaugeView(this, null);
        gaugeView1.setVisibility(View.INVISIBLE);
        rl.addView(gaugeView1);

        progressBar1 = new ProgressBar(this);
        progressBar1.setVisibility(View.INVISIBLE);
        // The progress bar fills the gauge area and is pinned to its top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar1.setLayoutParams(params);

        rl.addView(progressBar1);

        spnSensors1 = (Spinner)findViewById(R.id.spnSensors1);
        tvPressure1 = (TextView)findViewById(R.id.tvPressure1);
        tvTemperature1 = (TextView)findViewById(R.id.tvTemperature1);
        tvStatus1 = (TextView)findViewById(R.id.tvStatus1);

        rl = (ViewGroup)findViewById(R.id.rlGauge2);

        gaugeView2 = new GaugeView(this, null);
        gaugeView2.setVisibility(View.INVISIBLE);
        rl.addView(gaugeView2);

        progressBar2 = new ProgressBar(this);
        progressBar2.setVisibility(View.INVISIBLE);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar2.setLayoutParams(params);

        rl.addView(progressBar2);

        spnSensors2 = (Spinner)findViewById(R.id.spnSensors2);
        tvPressure2 = (TextView)findViewById(R.id.tvPressure2);
        tvTemperature2 = (TextView)findViewById(R.id.tvTemperature2);
        tvStatus2 = (TextView)findViewById(R.id.tvStatus2);

        // Lists only the sensors connected or selected at this moment; this screen adds no sensors
        // that connect later.
        sensorAdapterOptions = new ArrayList<String>();

        for (Sensor sensor : SensorManager.sensors)
        {
            if (sensor.isConnected || sensor.isSelected)
            {
                sensorAdapterOptions.add(sensor.name);
            }
        }

        sensorAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, sensorAdapterOptions);
        sensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Spinners also call their listener for the first selection after layout, so each side is
        // filled without a tap.
        spnSensors1.setAdapter(sensorAdapter);
        spnSensors1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Looks the sensor up by exact name; if no name matches, leftSensor keeps its
                // previous value.
                String s = (String) parent.getItemAtPosition(pos);

                for (Sensor sensor : SensorManager.sensors)
                {
                    if (sensor.name.compareTo(s) == 0)
                    {
                        SensorManager.leftSensor = sensor;
                        break;
                    }
                }

                ViewGroup rl = (ViewGroup)findViewById(R.id.rlGauge1);

                // Swaps the old gauge for one bound to the chosen sensor; it stays invisible until
                // updateUi finds that sensor connected and loaded.
                if (SensorManager.leftSensor != null)
                {
                    if (gaugeView1 != null)
                        rl.removeView(gaugeView1);

                    gaugeView1 = new GaugeView(CompareActivity.this, SensorManager.leftSensor);
                    rl.addView(gaugeView1);
                    gaugeView1.setVisibility(View.INVISIBLE);
                }

                updateUi();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spnSensors2.setAdapter(sensorAdapter);
        spnSensors2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Mirrors the left spinner, but writes SensorManager.rightSensor and rebuilds the
                // right gauge.
                String s = (String) parent.getItemAtPosition(pos);

                for (Sensor sensor : SensorManager.sensors)
                {
                    if (sensor.name.compareTo(s) == 0)
                    {
                        SensorManager.rightSensor = sensor;
                        break;
                    }
                }

                ViewGroup rl = (ViewGroup)findViewById(R.id.rlGauge2);

                if (SensorManager.rightSensor != null)
                {
                    if (gaugeView2 != null)
                        rl.removeView(gaugeView2);

                    gaugeView2 = new GaugeView(CompareActivity.this, SensorManager.rightSensor);
                    rl.addView(gaugeView2);
                    gaugeView2.setVisibility(View.INVISIBLE);
                }

                updateUi();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // With two or more sensors the right spinner starts on the last one, so the sides begin on
        // different sensors; with one sensor both sides show the same one.
        int count = spnSensors2.getCount();

        if (count > 1)
            spnSensors2.setSelection(count - 1);

        // Bind to the BLE service and register to receive its updates
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback fills
        // bluetoothLeService later, not during this call.
        this.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, Globals.getGattUpdateIntentFilter());

        // Runs the alarm check and draws any sides already set, before any spinner callback
        // arrives.
        updateUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rebuilds the MediaPlayer from the current sound setting each time the screen returns, so
        // a changed sound takes effect.
        AlarmManager.setupAlarm(getApplicationContext());
        // onPause cleared both sides. The spinners keep their selections, so their handlers set
        // the sides again.
        if (spnSensors1.getSelectedItem() != null)
            spnSensors1.getOnItemSelectedListener().onItemSelected(spnSensors1, null, spnSensors1.getSelectedItemPosition(), 0);
        if (spnSensors2.getSelectedItem() != null)
            spnSensors2.getOnItemSelectedListener().onItemSelected(spnSensors2, null, spnSensors2.getSelectedItemPosition(), 0);
        // Held in a final local so the Runnable below can pass this activity to the disconnection
        // check.
        final Activity activity = this;

        // onResume already runs on the UI thread, so runOnUiThread runs this check at once instead
        // of queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // check if disconnected
                Utilities.checkForDisconnection(getApplicationContext(), activity, false);

            }
        });
        updateUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Silences the alarm when the screen leaves. Both sides are cleared and are set again from
        // the spinners' selections in onResume.
        AlarmManager.stopAlarm();

        SensorManager.leftSensor = null;
        SensorManager.rightSensor = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the receiver and the binding made in onCreate, and clears the static service
        // field so that no stale service is kept.
        unregisterReceiver(mGattUpdateReceiver);

        this.unbindService(mServiceConnection);

        bluetoothLeService = null;
    }

    /**
     * Can be called from broadcasts, listeners and lifecycle methods. The alarms are checked
     * first, so the Runnable draws the alarm colours from this check.
     */
    private void updateUi()
    {
        AlarmManager.checkAlarms();

        // All view changes go through runOnUiThread, which runs at once on the UI thread and
        // queues the work from any other thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null side is left untouched, so its views keep whatever was last drawn.
                if (SensorManager.leftSensor != null)
                {
                    // A side shows its gauge only when its sensor is both connected and loaded;
                    // otherwise it shows dashes with the unit names and the progress bar.
                    if (SensorManager.leftSensor.isConnected==true && SensorManager.leftSensor.isLoaded == true)
                    {
                        gaugeView1.setVisibility(View.VISIBLE);

                        // The gauge target is the raw pressure converted to the unit chosen in
                        // settings, then cast to float.
                        gaugeView1.setTargetValue((float)PressureUtility.Convert(SensorManager.settings.getPressureUnits(), SensorManager.leftSensor.pressure));

                        // When both flags are set, the upper alarm wins; either alarm turns the
                        // panel to the alarm colour and the pressure text red, and no alarm
                        // restores the normal background.
                        if (SensorManager.leftSensor.isUpperAlarmOn == true)
                        {
                            findViewById(R.id.rlLeft).setBackgroundColor(getResources().getColor(R.color.alarm));
                            tvPressure1.setTextColor(Color.RED);
                            tvPressure1.setText(SensorManager.leftSensor.getPressureString() + " UPPER ALARM");
                        }
                        else if (SensorManager.leftSensor.isLowerAlarmOn == true)
                        {
                            findViewById(R.id.rlLeft).setBackgroundColor(getResources().getColor(R.color.alarm));
                            tvPressure1.setTextColor(Color.RED);
                            tvPressure1.setText(SensorManager.leftSensor.getPressureString() + " LOWER ALARM");
                        }
                        else
                        {
                            findViewById(R.id.rlLeft).setBackgroundColor(getResources().getColor(R.color.background));
                            tvPressure1.setTextColor(Color.BLACK);
                            tvPressure1.setText(SensorManager.leftSensor.getPressureString());
                        }

                        // With superheat/subcool enabled, the line reads temperature, subcool and
                        // superheat, in that order.
                        if (SensorManager.settings.isSuperheatSubcoolEnabled()) {
                            tvTemperature1.setText(SensorManager.leftSensor.getTemperatureString() + ", " +
                                    SensorManager.leftSensor.getSubcoolString() + ", " + SensorManager.leftSensor.getSuperheatString());
                        } else {
                            tvTemperature1.setText(SensorManager.leftSensor.getTemperatureString());
                        }

                        // If a sensor string comes back empty, a loading text is shown instead of
                        // a blank field.
                        if (tvPressure1.getText().length() == 0)
                            tvPressure1.setText(getResources().getText(R.string.loadingStatusValue));
                        if (tvTemperature1.getText().length() == 0)
                            tvTemperature1.setText(getResources().getText(R.string.loadingStatusValue));

                        tvStatus1.setTextColor(Color.GREEN);
                        tvStatus1.setText(getResources().getText(R.string.connectedStatusValue));
                        gaugeView1.setVisibility(View.VISIBLE);
                        progressBar1.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        // The dashes carry the unit names from settings, so the placeholder
                        // matches the units the gauge would use.
                        tvPressure1.setText("-.- "+SensorManager.settings.getPressureUnits());
                        tvTemperature1.setText("-.- "+SensorManager.settings.getTemperatureUnits());
                        gaugeView1.setVisibility(View.INVISIBLE);
                        progressBar1.setVisibility(View.VISIBLE);

                        // A sensor that has connected before but is now down shows as reconnecting
                        // in red; one that never connected shows as connecting.
                        if (SensorManager.leftSensor.hasConnected == true && SensorManager.leftSensor.isConnected==false)
                        {
                            tvStatus1.setTextColor(Color.RED);
                            tvStatus1.setText(getResources().getText(R.string.reconnectingStatusValue));
                        }
                        else
                        {
                            tvStatus1.setTextColor(Color.BLACK);
                            tvStatus1.setText(getResources().getText(R.string.connectingStatusValue));
                        }
                    }
                }

                // Repeats the left side's logic with the right side's views and the rlRight panel.
                if (SensorManager.rightSensor != null)
                {
                    if (SensorManager.rightSensor.isConnected==true && SensorManager.rightSensor.isLoaded == true)
                    {
                        gaugeView2.setVisibility(View.VISIBLE);

                        gaugeView2.setTargetValue((float)PressureUtility.Convert(SensorManager.settings.getPressureUnits(), SensorManager.rightSensor.pressure));

                        if (SensorManager.rightSensor.isUpperAlarmOn == true)
                        {
                            findViewById(R.id.rlRight).setBackgroundColor(getResources().getColor(R.color.alarm));
                            tvPressure2.setTextColor(Color.RED);
                            tvPressure2.setText(SensorManager.rightSensor.getPressureString() + " UPPER ALARM");
                        }
                        else if (SensorManager.rightSensor.isLowerAlarmOn == true)
                        {
                            findViewById(R.id.rlRight).setBackgroundColor(getResources().getColor(R.color.alarm));
                            tvPressure2.setTextColor(Color.RED);
                            tvPressure2.setText(SensorManager.rightSensor.getPressureString() + " LOWER ALARM");
                        }
                        else
                        {
                            findViewById(R.id.rlRight).setBackgroundColor(getResources().getColor(R.color.background));
                            tvPressure2.setTextColor(Color.BLACK);
                            tvPressure2.setText(SensorManager.rightSensor.getPressureString());
                        }

                        if (SensorManager.settings.isSuperheatSubcoolEnabled()) {
                            tvTemperature2.setText(SensorManager.rightSensor.getTemperatureString() + ", " +
                                    SensorManager.rightSensor.getSubcoolString() + ", " + SensorManager.rightSensor.getSuperheatString());
                        } else {
                            tvTemperature2.setText(SensorManager.rightSensor.getTemperatureString());
                        }

                        // Status and visibility are set before the empty-text fallback, the
                        // reverse of the left side; the two steps touch different views, so the
                        // result is the same.
                        tvStatus2.setTextColor(Color.GREEN);
                        tvStatus2.setText(getResources().getText(R.string.connectedStatusValue));
                        gaugeView2.setVisibility(View.VISIBLE);
                        progressBar2.setVisibility(View.INVISIBLE);

                        if (tvPressure2.getText().length() == 0)
                            tvPressure2.setText(getResources().getText(R.string.loadingStatusValue));
                        if (tvTemperature2.getText().length() == 0)
                            tvTemperature2.setText(getResources().getText(R.string.loadingStatusValue));
                    }
                    else
                    {
                        tvPressure2.setText("-.- "+SensorManager.settings.getPressureUnits());
                        tvTemperature2.setText("-.- "+SensorManager.settings.getTemperatureUnits());
                        gaugeView2.setVisibility(View.INVISIBLE);
                        progressBar2.setVisibility(View.VISIBLE);

                        if (SensorManager.rightSensor.hasConnected == true && SensorManager.rightSensor.isConnected==false)
                        {
                            tvStatus2.setTextColor(Color.RED);
                            tvStatus2.setText(getResources().getText(R.string.reconnectingStatusValue));
                        }
                        else
                        {
                            tvStatus2.setTextColor(Color.BLACK);
                            tvStatus2.setText(getResources().getText(R.string.connectingStatusValue));
                        }
                    }
                }
            }
        });
    }
}
