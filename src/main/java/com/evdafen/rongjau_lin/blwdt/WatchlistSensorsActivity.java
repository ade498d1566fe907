/*
 * Shows the sensors of the current watchlist and keeps their readings live by scanning for
 * Bluetooth LE advertisements. Each advertisement from a listed MAC address is decoded into
 * pressure, temperature and battery level, saved through WatchlistDbHelper and checked against the
 * sensor's limits, which start or stop the shared AlarmManager alarm. Scanning runs in repeating
 * 20-second windows: onCreate and onResume start it, and onPause or leaving for another screen
 * stops it. The sensor list and the chosen sensor are shared with other screens through
 * SensorManager.watchlist and SensorManager.watchlistSensor.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistDbHelper;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistSensor;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.SwipeDetector;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class WatchlistSensorsActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when asking the user to turn Bluetooth on.
     */
    public static final int REQUEST_BLUETOOTH = 1;
    /**
     * Set in onCreate; stays null when the device has no Bluetooth adapter, and scanLeDevice then
     * does nothing.
     */
    public static BluetoothAdapter bluetoothAdapter;

    private boolean mScanning;
    private ListView sensorView;
    private static final long SCAN_PERIOD = 20000;	//scan period in milliseconds
    private WatchlistSensorAdapter adapter;
    /**
     * Records the last touch gesture on the list so onItemClick can tell a swipe from a tap.
     */
    private SwipeDetector swipeDetector;

    /**
     * Called for each advertisement seen while scanning; the work is moved onto the UI thread
     * because it touches the adapter, shows toasts and starts or stops the alarm.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WatchlistDbHelper db = new WatchlistDbHelper(WatchlistSensorsActivity.this);
                            // Every watchlist sensor whose stored MAC address equals the
                            // advertiser's address is updated; sensors of other devices are left
                            // as they were.
                            for (WatchlistSensor ws : SensorManager.watchlist.getSensors()){
                                if(ws.getMacAddress().equals(device.getAddress())){
                                    // These defaults stay in place for any value not yet decoded
                                    // when parsing throws, so those values are saved as zeros.
                                    double pressure = 0.0;
                                    int temperatureIntValue = 0;
                                    int batteryIntValue = 0;
                                    ws.setBluetoothDevice(device);

                                    try {
                                        pressure = PressureUtility.FromWatchlistScanRecord(scanRecord);

                                        // Bytes 14 and 15 hold the temperature as a signed
                                        // little-endian short in 1/256 degrees; for example bytes
                                        // 0x00 0x19 read as 0x1900 = 6400, which is divided by 256
                                        // below into 25.0.
                                        ByteBuffer temperatureBuffer = ByteBuffer.wrap(scanRecord, 14, 2);
                                        temperatureBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                        temperatureIntValue = (int)temperatureBuffer.getShort();

                                        // Byte 16 is the battery level; BigInteger reads the
                                        // single byte as a signed value, so 0x64 gives 100.
                                        BigInteger b = new BigInteger(Arrays.copyOfRange(scanRecord, 16, 17));
                                        batteryIntValue = b.intValue();

                                    }catch (Exception e){
                                        // A parse failure, such as a record too short for the
                                        // offsets above, only warns the user; the update still
                                        // goes ahead with whatever was decoded.
                                        String message = "Device " + device.getName() + " does not appear to be configured to use watchlist.  The values displayed may be incorrect.";
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    }
                                    ws.setPressure(pressure);

                                    ws.setTemperature(temperatureIntValue/256.0);
                                    ws.setBatteryLevel(batteryIntValue);

                                    // The pattern gives a 12-hour clock with an AM/PM marker.
                                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                                    ws.setDateUpdated(formatter.format(new Date()));

                                    db.updateSensor(ws);

                                    //check for alarms
                                    if (ws.isLowerAlarmEnabled() && ws.getPressure() < ws.getLowerAlarmPressure()){
                                        // Either enabled limit being crossed starts the alarm; the
                                        // lower limit is checked first, and a pressure equal to a
                                        // limit does not trigger it.
                                        AlarmManager.startAlarm();
                                    }else if (ws.isUpperAlarmEnabled() && ws.getPressure() > ws.getUpperAlarmPressure()){
                                        AlarmManager.startAlarm();
                                    }else{
                                        // The alarm is shared, so it stops only when no sensor of
                                        // the watchlist is past a limit.
                                        boolean otherInAlarm = false;
                                        for (WatchlistSensor other : SensorManager.watchlist.getSensors())
                                            otherInAlarm |= (other.isLowerAlarmEnabled() && other.getPressure() < other.getLowerAlarmPressure())
                                                    || (other.isUpperAlarmEnabled() && other.getPressure() > other.getUpperAlarmPressure());
                                        if (!otherInAlarm)
                                            AlarmManager.stopAlarm();
                                    }

                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            };
    /**
     * Runs the delayed scan restarts; scanLeDevice(false) clears every pending message on it.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlist_sensors);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        swipeDetector = new SwipeDetector();

        sensorView = (ListView) findViewById(R.id.listView);
        // Rows come from SensorManager.watchlist's sensor list, the same list the scan callback
        // walks and the delete action removes from.
        adapter = new WatchlistSensorAdapter(this, R.layout.listitem_watchlistsensor, SensorManager.watchlist.getSensors());
        sensorView.setAdapter(adapter);
        sensorView.setOnTouchListener(swipeDetector);
        sensorView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Context context = view.getContext();
                final WatchlistSensor ws = adapter.getItem(position);

                // A swipe in any other direction does nothing; only a touch with no swipe opens
                // the settings screen.
                if (swipeDetector.swipeDetected()){
                    if (swipeDetector.getAction() == SwipeDetector.SwipeAction.RIGHT_TO_LEFT){
                        AlertDialog deleteDialog = new AlertDialog.Builder(context).setTitle("Delete?")
                            .setMessage("Do you want to remove " + ws.getName() + " from this watchlist?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The sensor is removed from the database by its id, then from
                                    // the shared watchlist list and from the adapter, so the row
                                    // disappears without a reload.
                                    WatchlistDbHelper db = new WatchlistDbHelper(context);
                                    db.deleteSensor(ws.getId());
                                    SensorManager.watchlist.getSensors().remove(ws);
                                    adapter.remove(ws);
                                    adapter.notifyDataSetChanged();
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();

                        deleteDialog.show();
                    }
                }else {
                    // Scanning stops before the settings screen opens, and the chosen sensor is
                    // handed over through the static SensorManager.watchlistSensor field rather
                    // than the intent.
                    scanLeDevice(false);
                    SensorManager.watchlistSensor = ws;
                    Intent i = new Intent(WatchlistSensorsActivity.this, WatchlistSensorSettingsActivity.class);
                    startActivity(i);
                }
            }
        });


        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        } else {
            // startActivityForResult does not wait for the user's answer, so scanning starts right
            // after the request whether or not Bluetooth ends up on.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
            }

            scanLeDevice(true);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Redraws rows from the shared sensor list and restarts the scanning that onPause stopped.
        adapter.notifyDataSetChanged();
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        System.out.println("WatchlistSensorsActivity.onPause");
        super.onPause();
        // Stops scanning and cancels the pending restart so no scan callbacks or restarts run
        // while the screen is in the background.
        scanLeDevice(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_watchlist_sensors, menu);

        // Replaces the add item's icon with a filled plus glyph from Iconify, tinted and sized for
        // the action bar.
        IconDrawable plusIcon = new IconDrawable(this, Iconify.IconValue.fa_plus)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        plusIcon.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.action_add_sensor).setIcon(plusIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Scanning stops before the available-sensors screen opens; every item, this one included,
        // still goes on to the superclass handler.
        if (item.getItemId() == R.id.action_add_sensor){
            scanLeDevice(false);
            Intent i = new Intent(this, WatchlistAvailableSensorsActivity.class);
            startActivity(i);
        }
        // Handle item selection
        return super.onOptionsItemSelected(item);
    }

    /**
     * With true, starts a scan and schedules a restart after SCAN_PERIOD; the restart stops the
     * scan and calls this method again, so scanning repeats in 20-second windows until a call with
     * false removes all pending restarts and stops the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            // Restarts the scan after each scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                    scanLeDevice(true);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            UUID[] uuids = new UUID[1];
            // Only advertisements listing this service UUID reach mLeScanCallback.
            uuids[0] = UUID.fromString("000018FF-0000-1000-8000-00805F9B34FB");
            bluetoothAdapter.startLeScan(uuids, mLeScanCallback);
        } else {
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
