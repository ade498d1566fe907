package com.evdafen.rongjau_lin.blwdt;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.model.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Scans for supported sensors, lets the user filter and tick them, and hands the
 * ticked ones to BluetoothLeService before opening ConnectActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the enable-Bluetooth prompt. It shares the value 1 with
     * PERMISSION_REQUEST_COARSE_LOCATION, but the two arrive in different callbacks.
     */
    public static final int REQUEST_BLUETOOTH = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    // Restarts scanning every 2 minutes.
    private static final long SCAN_PERIOD = 120000;

    /**
     * Set false when coarse location is missing at create time or is denied. While false,
     * scanLeDevice(true) takes the stop branch instead.
     */
    private boolean hasPermission = true;
    private Handler mHandler = new Handler();

    public static BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;

    private BluetoothLeService bluetoothLeService;
    private DeviceAdapter adapter;
    private ListView sensorView;
    private EditText txtFilter;
    private CheckBox cbDataLogOnly;

    /**
     * The ticked sensors, kept here as well so that ticks hidden by the filter still connect.
     */
    private ArrayList<Sensor> selectedSensors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        // Globals' scan checks read their strings through this context.
        Globals.mainContext = getApplicationContext();
        SensorManager.settings = Settings.load(this);
        // The watchlist screens start and stop the alarm but never set it up.
        AlarmManager.setupAlarm(getApplicationContext());

        // Started as well as bound, so the connections outlive this screen's binding.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        adapter = new DeviceAdapter(this);
        sensorView = (ListView) findViewById(R.id.listView);
        sensorView.setAdapter(adapter);
        // A tap toggles the tick; the row's check box mirrors isSelected.
        sensorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Sensor sensor = (Sensor) adapter.getItem(position);
                sensor.isSelected = !sensor.isSelected;
                if (sensor.isSelected)
                    selectedSensors.add(sensor);
                else
                    selectedSensors.remove(sensor);
                adapter.notifyDataSetChanged();
            }
        });

        txtFilter = (EditText) findViewById(R.id.txtFilter);
        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cbDataLogOnly = (CheckBox) findViewById(R.id.cbDataLogOnly);
        cbDataLogOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.filterByDataLoging = isChecked;
                adapter.getFilter().filter(txtFilter.getText());
            }
        });

        // From Android 6 on, coarse location must be granted for BLE scans. The answer lands in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                this.hasPermission = false;
                this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        // Null on hardware without Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Shown once per run of the app.
        if (Globals.ShowInstructions) {
            Globals.ShowInstructions = false;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.main_instructions_title)
                    .setMessage(R.string.main_instructions_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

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
    protected void onResume() {
        super.onResume();
        SensorManager.settings = Settings.load(this);
        // Drops every sensor that is no longer connected, here and in SensorManager.sensors.
        adapter.clear(true);
        selectedSensors.clear();

        // When Bluetooth is off or absent, the user is prompted instead of scanning. Returning
        // from the prompt resumes the activity again, which retries.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
        } else {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<>();
            scanLeDevice(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_link)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        icon.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.action_connect).setIcon(icon);

        icon = new IconDrawable(this, Iconify.IconValue.fa_refresh)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        icon.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.action_rescan).setIcon(icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_connect) {
            if (selectedSensors.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.main_no_sensors_selected, Toast.LENGTH_SHORT).show();
                return true;
            }
            scanLeDevice(false);
            // The service looks each address up in SensorManager.sensors, so the sensor is added
            // before its broadcast.
            for (Sensor sensor : selectedSensors) {
                if (!SensorManager.sensors.contains(sensor))
                    SensorManager.sensors.add(sensor);
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_CONNECT_SENSOR");
                intent.putExtra("sensorAddress", sensor.address);
                sendBroadcast(intent);
            }
            Intent intent = new Intent(this, ConnectActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_rescan) {
            scanLeDevice(false);
            adapter.clear(false);
            selectedSensors.clear();
            scanLeDevice(true);
            return true;
        } else if (id == R.id.action_watchlists) {
            Intent intent = new Intent(this, WatchlistsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_COARSE_LOCATION:
            {
                // Only one permission is requested, so index 0 is its result. A grant lets the
                // scan start in the onResume that follows the prompt. On denial the list is hidden
                // and a message is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.hasPermission = true;
                }
                else
                {
                    this.sensorView.setVisibility(ListView.INVISIBLE);
                    findViewById(R.id.tvPermissionDenied).setVisibility(TextView.VISIBLE);
                    this.hasPermission = false;
                    scanLeDevice(false);
                }
                break;
            }
        }
    }

    /**
     * Starting also schedules a stop-then-start after SCAN_PERIOD, which schedules the next one,
     * so scanning cycles until a stop clears the handler. Passing true without permission acts as
     * a stop.
     */
    private void scanLeDevice(final boolean enable) {
        if (bluetoothLeScanner == null) {
            return;
        }
        if (enable && hasPermission) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                    scanLeDevice(true);
                }
            }, SCAN_PERIOD);
            bluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
        } else {
            // Clearing the pending restart breaks the cycle.
            mHandler.removeCallbacksAndMessages(null);
            bluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // When Globals.shouldValidateCompanyProductCode is false, every advertiser is listed.
            if (!Globals.shouldValidateCompanyProductCode || Globals.checkScanResultIsValid(result))
                adapter.add(result.getDevice(), hasDataLog(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results)
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(Globals.APP_TAG, "Scan Failed, Error Code: " + errorCode);
        }
    };

    /**
     * True when the product code, the first byte of the company's manufacturer data, is one of
     * the data-logging product codes.
     */
    private boolean hasDataLog(ScanResult result) {
        if (result.getScanRecord() == null)
            return false;
        byte[] compData = result.getScanRecord().getManufacturerSpecificData(Globals.TD_COMPANY_CODE);
        if (compData == null || compData.length == 0)
            return false;
        for (int code : Globals.DL_PRODUCT_CODES) {
            if (compData[0] == code)
                return true;
        }
        return false;
    }
}
