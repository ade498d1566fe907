/*
 * Shows the details of the sensor held in SensorManager.sensor (name, manufacturer, model, serial
 * number, firmware and battery level) and lets the user rename it. onCreate finds the views and
 * binds to BluetoothLeService. onResume fills the views from the shared sensor and runs a
 * disconnection check. The save menu item pads the new name and hands it to the bound service
 * before closing. The view and service fields are static, so every instance shares them; the
 * connection callbacks set the service field, and disconnect or onDestroy clears it.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

public class SensorInfoActivity  extends AppCompatActivity {
    public static EditText txtSensorName;
    public static TextView tvManufacturer;
    public static TextView tvModel;
    public static TextView tvSerialNumber;
    public static TextView tvFirmware;
    public static TextView tvBatteryLevel;
    /**
     * Stays null until onServiceConnected runs, which is why the save action checks it first.
     */
    public static BluetoothLeService bluetoothLeService;
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works if the binder the service returns is a
            // BluetoothLeService.LocalBinder.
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
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));
        this.setTitle("Sensor Information: " + SensorManager.sensor.name);
        this.setContentView(R.layout.activity_sensor_info);

        txtSensorName = (EditText) this.findViewById(R.id.txtSensorName);
        InputFilter[] filterArray = new InputFilter[1];
        // Caps the typed name at 19 characters, the same width the save action pads it to.
        filterArray[0] = new InputFilter.LengthFilter(19);
        txtSensorName.setFilters(filterArray);

        tvManufacturer = (TextView) this.findViewById(R.id.tvManufacturer);
        tvModel = (TextView) this.findViewById(R.id.tvModel);
        tvSerialNumber = (TextView) this.findViewById(R.id.tvSerialNumber);
        tvFirmware = (TextView) this.findViewById(R.id.tvFirmware);
        tvBatteryLevel = ((TextView) this.findViewById(R.id.tvBatteryLevel));

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding is asynchronous, so bluetoothLeService is usable only after the callback above
        // has fired. BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        // Refilled on every resume, so returning to this screen shows the sensor's current values.
        txtSensorName.setText(SensorManager.sensor.name);
        tvManufacturer.setText(SensorManager.sensor.manufacturer);
        tvModel.setText(SensorManager.sensor.modelNumber.trim());
        tvSerialNumber.setText(SensorManager.sensor.serialNumber);
        tvFirmware.setText(SensorManager.sensor.firmware);
        // A battery level of 85 is shown as "85%".
        tvBatteryLevel.setText(SensorManager.sensor.batteryLevel + "%");

        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread with this activity passed in, so the check can act on this
                // screen.
                Utilities.checkForDisconnection(getApplicationContext(), activity, true);
            }
        });

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the unconditional bindService in onCreate.
        unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sensor_info, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Before the service is bound nothing is saved, and the screen stays open for another try.
        if (id == R.id.action_settings_save && bluetoothLeService != null) {
            SensorManager.sensor.name = txtSensorName.getText().toString();
            // The name is stored before this check. A name of at most 19 characters is padded with
            // spaces and cut to exactly 19, so "Pump" becomes "Pump" followed by 15 spaces.
            if (SensorManager.sensor.name.length() <= 19) {
                SensorManager.sensor.name = (SensorManager.sensor.name + "                   ").substring(0, 19);
                SensorManager.sensor.userDescription = SensorManager.sensor.name;
                // The padded name becomes the user description and is sent to the sensor through
                // the service.
                bluetoothLeService.SetDescriptorPressureUser(SensorManager.sensor, SensorManager.sensor.userDescription);
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
