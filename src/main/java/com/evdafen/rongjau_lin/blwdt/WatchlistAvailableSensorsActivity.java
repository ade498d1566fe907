/*
 * Lets the user scan for Bluetooth Low Energy devices, tick some of them and add them to the
 * current watchlist. onCreate builds a multiple-choice list over the devices array and, on Android
 * M and later, asks for coarse location. onResume empties the list and either asks to turn
 * Bluetooth on or starts scanning through scanLeDevice. Each scan result passes the optional check
 * in Globals and then addDevice, which keeps one row per MAC address. A running scan restarts
 * itself on a timer through mHandler until onPause or Refresh drops those callbacks, and Save
 * turns the ticked rows into stored WatchlistSensor records.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistDbHelper;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistSensor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Marks the class for API 21 so the LOLLIPOP scanner calls build, while the branches below 21 in
 * scanLeDevice keep using the adapter's older scan methods.
 */
@TargetApi(21)
public class WatchlistAvailableSensorsActivity extends AppCompatActivity {

    /**
     * Request code sent with the enable-Bluetooth intent in onResume.
     */
    public static final int REQUEST_BLUETOOTH = 1;
    /**
     * True from a permitted scanLeDevice(true) until the next stop. It is read only when the
     * options menu is built.
     */
    private boolean mScanning;
    /**
     * Starts true so that versions below M, which get no runtime request, can scan. onCreate
     * clears it when the permission is missing, and the permission result sets it again.
     */
    private boolean hasPermission = true;
    /**
     * Runs the timed scan restarts. removeCallbacksAndMessages(null) drops every pending restart
     * at once.
     */
    private Handler mHandler = new Handler();

    /**
     * Set in onCreate from getDefaultAdapter, which gives null on hardware without Bluetooth.
     */
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched in onResume, and only while Bluetooth is on.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Backing list of adapter, so adapter.add and adapter.clear change it directly.
     */
    private ArrayList<BluetoothDevice> devices;
    private ArrayAdapter<BluetoothDevice> adapter;
    /**
     * Left empty, so the scanner reports every device and all filtering happens in the callbacks.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;

    private ListView sensorView;

    // Restarts scanning every 2 minutes.
    private static final long SCAN_PERIOD = 120000;

    /**
     * Shares the value 1 with REQUEST_BLUETOOTH, but permission results and activity results
     * arrive in different callbacks, so the two never mix.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlist_avaliable_sensors);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));
        sensorView = (ListView) findViewById(R.id.listView);

        devices = new ArrayList<>();
        adapter = new ArrayAdapter<BluetoothDevice>(this,
                android.R.layout.simple_list_item_multiple_choice, devices) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Replaces the text ArrayAdapter puts in text1 from the device's toString with its
                // name, falling back to "Unknown Device" when the name is null or empty.
                BluetoothDevice bd = getItem(position);
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                String name = bd.getName();
                if (name == null || name.isEmpty()) {
                    name = "Unknown Device";
                }
                text1.setText(name);
                return view;
            }
        };
        sensorView.setAdapter(adapter);
        sensorView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        sensorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In CHOICE_MODE_MULTIPLE the list toggles the row before this listener runs, so
                // forcing true means a tap can tick a row but never untick it.
                sensorView.setItemChecked(position, true);
            }
        });

        // Runtime permission exists only from M. Below M, hasPermission stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                this.hasPermission = false;
                this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Emptied on every resume so only devices seen in this session are listed, with no row
        // left ticked. Later results call notifyDataSetChanged.
        devices.clear();
        sensorView.clearChoices();
        // With Bluetooth off the system enable dialog is shown instead of scanning. When the
        // dialog closes, the activity resumes again and this check runs once more.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(bluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The scanner and the low-latency settings are rebuilt on each resume, because a
                // scanner can only be obtained while Bluetooth is on.
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                scanFilters = new ArrayList<>();
            }
            scanLeDevice(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending restarts are removed before the stop so a queued runnable cannot start a scan
        // again while the activity is paused.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            mHandler.removeCallbacksAndMessages(null);
            scanLeDevice(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_watchlist_available_sensors, menu);

        // Shows the progress spinner while scanning and the refresh icon otherwise, based on
        // mScanning at the moment the menu is built.
        MenuItem menuItem = menu.findItem(R.id.action_running);
        menuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        menuItem.setVisible(mScanning);

        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_refresh)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        icon.setStyle(Paint.Style.FILL);

        MenuItem miScan = menu.findItem(R.id.action_scan);
        miScan.setIcon(icon);
        miScan.setVisible(!mScanning);

        icon = new IconDrawable(this, Iconify.IconValue.fa_save)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        icon.setStyle(Paint.Style.FILL);

        MenuItem miSave = menu.findItem(R.id.action_save);
        miSave.setIcon(icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Refresh empties the list, clears the ticks and starts a new scan in place of a running
        // one and its scheduled restart.
        if (id == R.id.action_scan) {
            adapter.clear();
            sensorView.clearChoices();
            adapter.notifyDataSetChanged();
            mHandler.removeCallbacksAndMessages(null);
            scanLeDevice(false);
            scanLeDevice(true);
        } else if (id == R.id.action_save) {
            scanLeDevice(false);

            // Maps list positions to their tick state. get(i) returns false for positions never
            // ticked.
            SparseBooleanArray checked = sensorView.getCheckedItemPositions();
            // For each ticked row, a sensor is built for the current SensorManager.watchlist with
            // zero pressure, temperature, battery and sort order. It is appended to the in-memory
            // list and also written through WatchlistDbHelper, so the two stay in step.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checked.get(i)) {
                    BluetoothDevice bd = adapter.getItem(i);
                    WatchlistSensor ws = new WatchlistSensor();
                    ws.setBluetoothDevice(bd);
                    ws.setWatchlistId(SensorManager.watchlist.getId());
                    ws.setName(bd.getName());
                    ws.setPressure(0);
                    ws.setTemperature(0);
                    ws.setBatteryLevel(0);
                    ws.setSortOrder(0);
                    // 12-hour clock with an AM/PM marker, formatted in the default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                    ws.setDateUpdated(sdf.format(new Date()));
                    ws.setMacAddress(bd.getAddress());
                    SensorManager.watchlist.getSensors().add(ws);
                    WatchlistDbHelper db = new WatchlistDbHelper(this);
                    db.createSensor(ws);
                }
            }
            // Closes only after every ticked row has been saved.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_COARSE_LOCATION:
            {
                // Only one permission is requested, so index 0 is its result. On denial the list
                // is hidden, a message is shown and any scan is stopped. On a grant the next
                // onResume scans.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.hasPermission = true;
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
     * Only an enable call with permission starts a scan. Every other call, including enable
     * without permission, stops one. Each start posts a single restart that stops and starts
     * again, which posts the next: start at 0 ms, restart at 120000 ms, again at 240000 ms, and so
     * on. Calling enable again without clearing mHandler adds a second chain, which is why Refresh
     * and onPause clear it first.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable && hasPermission == true) {
            mScanning = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                    scanLeDevice(true);
                }
            }, SCAN_PERIOD);
            // Below API 21 the adapter's own scan is used. From 21 the scanner runs with the empty
            // filter list and the settings built in onResume.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                bluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
            }
        } else {
            mScanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            } else if (bluetoothLeScanner != null) {
                // Null while Bluetooth is off, when no scan was started.
                bluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }

    /**
     * Scan callback used below API 21. It moves its work onto the UI thread with runOnUiThread, so
     * the adapter is only changed there.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hex-encodes the raw advertisement for Globals.validateCompanyProductCode:
                    // each byte becomes two uppercase digits, so bytes 0x02, 0x1A give "021A".
                    String recordHex = "";
                    for (int i = 0; i < scanRecord.length; ++i)
                        recordHex += String.format("%02X", scanRecord[i] ).toUpperCase();

                    if (!Globals.shouldValidateCompanyProductCode || Globals.validateCompanyProductCode(recordHex))
                        addDevice(device, scanRecord);
                }
            });
        }
    };

    /**
     * Scan callback used from API 21. Single and batched results take the same path: the Globals
     * check when shouldValidateCompanyProductCode is set, then addDevice with the record's raw
     * bytes.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!Globals.shouldValidateCompanyProductCode || Globals.checkScanResultIsValid(result))
                addDevice(result.getDevice(), result.getScanRecord().getBytes());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results)
                if (!Globals.shouldValidateCompanyProductCode || Globals.checkScanResultIsValid(result))
                    addDevice(result.getDevice(), result.getScanRecord().getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged. mScanning stays true and the timed restart still fires
            // later.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * Compares the device's MAC address with every row already listed. Only a first sighting adds
     * a row and refreshes the list, so repeated advertisements from one device keep it to a single
     * row.
     */
    private void addDevice(BluetoothDevice device, byte[] scanRecord) {
        boolean added = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            BluetoothDevice bd = adapter.getItem(i);
            if (device.getAddress().equals(bd.getAddress())) {
                added = true;

            }
        }
        if (!added) {
            adapter.add(device);
            adapter.notifyDataSetChanged();
        }
    }
}
