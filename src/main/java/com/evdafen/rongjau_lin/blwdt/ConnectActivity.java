/*
 * Shows the sensors held in SensorManager.sensors as a list of live pressure gauges with
 * connection and alarm status, and leaves the screen once that list is empty. onCreate binds
 * BluetoothLeService and registers a receiver for GATT broadcasts. Each broadcast, and each
 * onResume, runs updateUi, which drops sensors that are neither connected nor selected and then
 * redraws the list. A tap on a loaded sensor opens DetailActivity. A horizontal swipe asks whether
 * to send a disconnect broadcast. The static fields let the nested fragment reach the adapter and
 * this activity, so onCreate must build the adapter before the fragment's view is created.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.SwipeDetector;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import java.util.Iterator;

public class ConnectActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs, because binding is asynchronous; it is set back to null
     * on service disconnect and in onDestroy.
     */
    public static BluetoothLeService bluetoothLeService;
    private static ListView sensorListView;
    private static DeviceListAdapter deviceListAdapter;
    /**
     * Static so the static fragment's dialog listener can send broadcasts without an activity
     * reference of its own.
     */
    public static Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        setContentView(R.layout.activity_connect);

        // Initializes list view adapter.
        deviceListAdapter = new DeviceListAdapter();

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        // The fragment is added only on a fresh start; on recreation the fragment manager restores
        // the existing one, and adding again would stack a second fragment into the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        //Bind service
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, and the binding is
        // undone in onDestroy.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(mGattUpdateReceiver, Globals.getGattUpdateIntentFilter());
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connect, menu);
        // The side-by-side item gets a filled Iconify columns glyph, tinted and sized for the
        // action bar, in place of a drawable resource.
        IconDrawable drawable = new IconDrawable(this, Iconify.IconValue.fa_columns);
        drawable.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.action_side_by_side).setIcon(drawable.colorRes(R.color.ab_icon).actionBarSize());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the side-by-side item is handled here, by opening CompareActivity; every other item
        // goes to the superclass.
        if (id == R.id.action_side_by_side) {
            Intent intent = new Intent(this, CompareActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class PlaceholderFragment extends Fragment {

        private SwipeDetector swipeDetector;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_connect, container, false);

            // Kept in a static field, and the adapter comes from the activity's static field,
            // which onCreate fills before committing this fragment.
            sensorListView = (ListView) rootView.findViewById(android.R.id.list);

            sensorListView.setAdapter(deviceListAdapter);

            swipeDetector = new SwipeDetector();

            // The detector sees touch events before the list turns them into a click, so
            // onItemClick can ask it whether the gesture was a swipe or a tap.
            sensorListView.setOnTouchListener(swipeDetector);


            sensorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // The chosen sensor is stored globally in SensorManager.sensor, where
                    // DetailActivity or the dialog can read it; onResume clears it again.
                    SensorManager.sensor = deviceListAdapter.getSensor(position);

                    if (SensorManager.sensor != null) {
                        // A swipe in either horizontal direction opens the disconnect prompt. A
                        // swipe in any other direction does nothing, and only a plain tap can open
                        // the detail screen.
                        if (swipeDetector.swipeDetected()) {
                            if (swipeDetector.getAction() == SwipeDetector.SwipeAction.RIGHT_TO_LEFT ||
                                    swipeDetector.getAction() == SwipeDetector.SwipeAction.LEFT_TO_RIGHT) {


                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Disconnect?")
                                        .setMessage("Do you want to disconnect from " + SensorManager.sensor.name.trim() + "?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // disconnect..
                                                Intent intent = new Intent("com.example.bluetooth.le.ACTION_DISCONNECT_SENSOR");
                                                // The sensor is identified to receivers by its
                                                // device address in the "sensorAddress" extra. The
                                                // address is read before the global selection is
                                                // cleared on the next line.
                                                intent.putExtra("sensorAddress", SensorManager.sensor.device.getAddress());
                                                thisActivity.sendBroadcast(intent);
                                                SensorManager.sensor = null;

                                                dialogInterface.cancel();

                                                // Setting reloadView on every sensor makes getView
                                                // discard and rebuild each gauge on its next pass.
                                                for (int j = 0; j < SensorManager.sensors.size(); j++)
                                                    SensorManager.sensors.get(j).reloadView = true;
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        } else {
                            // A tap on a sensor that is not yet loaded is ignored, so the detail
                            // screen never opens without data.
                            if (SensorManager.sensor.isLoaded) {
                                final Intent intent = new Intent(getActivity(), DetailActivity.class);

                                startActivity(intent);
                            }
                        }
                    }
                }
            });
            return rootView;
        }
    }

    // Adapter for the sensors held by SensorManager.
    public class DeviceListAdapter extends BaseAdapter {

        /**
         * Inflater taken from the enclosing activity; the adapter is an inner class so it can also
         * use the activity's getResources.
         */
        private LayoutInflater mInflator;

        public DeviceListAdapter() {
            super();
            mInflator = getLayoutInflater();
        }

        /**
         * Duplicates are rejected through contains, so equality depends on Sensor's equals. The
         * list is not refreshed here; the caller must notify the adapter.
         */
        public void addDevice(Sensor sensor) {
            if (!SensorManager.sensors.contains(sensor))
                SensorManager.sensors.add(sensor);
        }

        public Sensor getSensor(int position) {
            return SensorManager.sensors.get(position);
        }

        /**
         * Removes only sensors that are not connected, walking backward so each removal does not
         * shift an unvisited index. For example, with [connected, not, not]: i=2 removes, i=1
         * removes, i=0 keeps.
         */
        public void clear() {
            for (int i = SensorManager.sensors.size() - 1; i > -1; i--) {
                if (!SensorManager.sensors.get(i).isConnected)
                    SensorManager.sensors.remove(i);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return SensorManager.sensors.size();
        }

        @Override
        public Object getItem(int i) {
            return SensorManager.sensors.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they are not stable when sensors are removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Sensor sensor = SensorManager.sensors.get(i);
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Inflated with no parent, so the row is laid out by the ListView when it is
                // attached.
                view = mInflator.inflate(R.layout.listitem_connectdevice, null);
                viewHolder = new ViewHolder();
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.device_progress);
                viewHolder.rlGauge = (RelativeLayout) view.findViewById(R.id.rlGauge);
                viewHolder.tvDeviceName = (TextView) view.findViewById(R.id.tvName);
                viewHolder.tvPressure = (TextView) view.findViewById(R.id.tvPressure);
                viewHolder.tvTemperature = (TextView) view.findViewById(R.id.tvTemperature);
                viewHolder.connectionStatus = (TextView) view.findViewById(R.id.connectionStatus);
                // The holder rides on the view's tag, so recycled rows skip the findViewById
                // lookups.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String deviceName = sensor.name;
            // A null or empty name falls back to the unknown-device string.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.tvDeviceName.setText(deviceName);
            else
                viewHolder.tvDeviceName.setText(R.string.unknown_device);

            // A sensor that is both loaded and connected gets the full gauge row. A selected
            // sensor that is still connecting or reconnecting gets a spinner and placeholder
            // readings.
            if (sensor.isLoaded && sensor.isConnected) {
                viewHolder.connectionStatus.setTextColor(Color.GREEN);
                viewHolder.connectionStatus.setText(getResources().getText(R.string.connectedStatusValue));

                viewHolder.progressBar.setVisibility(View.INVISIBLE);

                // The gauge is built once per holder and rebuilt when reloadView is set. The old
                // gauge is removed from its parent first so the layout never holds two, and
                // clearing the flag stops rebuilds on later redraws.
                if (viewHolder.gaugeView == null || sensor.reloadView) {
                    if (viewHolder.gaugeView != null) {
                        ViewGroup viewGroup2 = (ViewGroup) viewHolder.gaugeView.getParent();
                        viewGroup2.removeView(viewHolder.gaugeView);
                    }
                    viewHolder.gaugeView = new GaugeView(view.getContext(), sensor);
                    viewHolder.rlGauge.addView(viewHolder.gaugeView);
                    sensor.reloadView = false;
                }

                viewHolder.gaugeView.setVisibility(View.VISIBLE);
                // The raw pressure is converted into the user's chosen units before it drives the
                // gauge, so the gauge and the text use the same units.
                viewHolder.gaugeView.setTargetValue((float) PressureUtility.Convert(SensorManager.settings.getPressureUnits(), sensor.pressure));

                viewHolder.tvTemperature.setText(sensor.getTemperatureString());

                // The upper alarm is tested first, so a sensor with both alarms on is shown as
                // UPPER ALARM.
                if (sensor.isUpperAlarmOn) {
                    view.setBackgroundColor(getResources().getColor(R.color.alarm));
                    viewHolder.tvPressure.setTextColor(Color.RED);
                    viewHolder.tvPressure.setText(sensor.getPressureString() + " UPPER ALARM");
                } else if (sensor.isLowerAlarmOn) {
                    view.setBackgroundColor(getResources().getColor(R.color.alarm));
                    viewHolder.tvPressure.setTextColor(Color.RED);
                    viewHolder.tvPressure.setText(sensor.getPressureString() + " LOWER ALARM");
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.background));
                    viewHolder.tvPressure.setTextColor(Color.BLACK);
                    viewHolder.tvPressure.setText(sensor.getPressureString());
                }

                // If the sensor produced an empty pressure or temperature string, loading text is
                // shown instead.
                if (viewHolder.tvPressure.getText().length() == 0)
                    viewHolder.tvPressure.setText(getResources().getText(R.string.loadingStatusValue));
                if (viewHolder.tvTemperature.getText().length() == 0)
                    viewHolder.tvTemperature.setText(getResources().getText(R.string.loadingStatusValue));
            } else if (sensor.isSelected) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);

                if (viewHolder.gaugeView != null)
                    viewHolder.gaugeView.setVisibility(View.INVISIBLE);
                // Placeholders keep the unit suffix, for example "-.- " followed by the configured
                // pressure unit.
                viewHolder.tvPressure.setText("-.- " + SensorManager.settings.getPressureUnits());
                viewHolder.tvTemperature.setText("-.- " + SensorManager.settings.getTemperatureUnits());

                // A sensor that was loaded and had connected before is shown in red as
                // reconnecting; any other selected sensor is shown as connecting.
                if (sensor.isLoaded && sensor.hasConnected) {
                    viewHolder.connectionStatus.setTextColor(Color.RED);
                    viewHolder.connectionStatus.setText(getResources().getText(R.string.reconnectingStatusValue));
                } else {
                    viewHolder.connectionStatus.setTextColor(Color.BLACK);
                    viewHolder.connectionStatus.setText(getResources().getText(R.string.connectingStatusValue));
                }
            }

            return view;
        }

        /**
         * Caches the row's child views and the gauge built for the row, so they survive recycling.
         */
        class ViewHolder {
            ProgressBar progressBar;
            GaugeView gaugeView;
            RelativeLayout rlGauge;
            TextView tvDeviceName;
            TextView tvPressure;
            TextView tvTemperature;
            TextView connectionStatus;
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // hasReconnectMessage limits the reconnect toast to once per disconnected, selected
            // sensor until that flag is set again.
            if ("com.example.blwdt.ACTION_ATTEMPTING_RECONNECT".equals(action)) {
                for (Sensor sensor : SensorManager.sensors) {
                    if (!sensor.isConnected && sensor.isSelected && sensor.hasReconnectMessage) {
                        sensor.hasReconnectMessage = false;
                        Toast.makeText(getApplicationContext(), "Sensor " + sensor.name.trim() + " disconnected.  Attempting to reconnect...", Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_CLOSED".equals(action)) {
                // Removal goes through the iterator, so sensors can be dropped while the list is
                // being walked.
                for (Iterator<Sensor> iterator = SensorManager.sensors.iterator(); iterator.hasNext(); ) {
                    Sensor sensor = iterator.next();
                    if (!sensor.isConnected) {
                        if (!sensor.isSelected) {
                            // A sensor that connected before gets "disconnected"; one that never
                            // connected gets a longer "unable to connect" message.
                            if (sensor.hasConnected)
                                Toast.makeText(getApplicationContext(), "Sensor " + sensor.name.trim() + " disconnected.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "Unable to connect to " + sensor.name.trim() + ". Please try again.", Toast.LENGTH_LONG).show();
                            iterator.remove();
                            // finish only schedules the close, so the loop and the updateUi call
                            // below still run.
                            if (SensorManager.sensors.size() == 0)
                                finish();
                        }
                    }
                }
            }
            // Runs for either action, and for any other action the filter lets through, so the
            // list is redrawn after every broadcast.
            updateUi();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen clears any sensor left selected from the detail screen.
        SensorManager.sensor = null;
        if (SensorManager.sensors.size() == 0) {
            finish();
        } else {
            // The activity is captured because `this` inside the Runnable would refer to the
            // Runnable itself.
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForDisconnection(getApplicationContext(), activity, false);
                }
            });
            // Alarm setup here pairs with stopAlarm in onPause, so alarms run only while the
            // activity is in the foreground.
            AlarmManager.setupAlarm(getApplicationContext());
            updateUi();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AlarmManager.stopAlarm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register and bind from onCreate in the same pairing.
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    /**
     * Repeats the receiver's pruning, with short toasts for both cases, then refreshes the list.
     * Called on the main thread, runOnUiThread runs the Runnable at once, so the size check below
     * sees the pruned list.
     */
    private void updateUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Iterator<Sensor> iterator = SensorManager.sensors.iterator(); iterator.hasNext(); ) {
                    Sensor sensor = iterator.next();
                    if (!sensor.isConnected) {
                        if (!sensor.isSelected) {
                            if (sensor.hasConnected)
                                Toast.makeText(getApplicationContext(), "Sensor " + sensor.name.trim() + " disconnected.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "Unable to connect to " + sensor.name.trim() + ". Please try again.", Toast.LENGTH_SHORT).show();
                            iterator.remove();
                            if (SensorManager.sensors.size() == 0) {
                                finish();
                                // The adapter is notified even while finishing, so the ListView
                                // does not go on holding positions for sensors that were removed.
                                deviceListAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
                deviceListAdapter.notifyDataSetChanged();
            }
        });


        // Alarms are checked only while sensors remain; an empty list closes the screen instead.
        if (SensorManager.sensors.size() == 0)
            finish();
        else
            AlarmManager.checkAlarms();
    }
}
