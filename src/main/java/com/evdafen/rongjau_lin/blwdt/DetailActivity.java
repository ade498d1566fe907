/*
 * Shows live readings for the sensor in SensorManager.sensor: a gauge, a pressure button,
 * temperature text, a battery icon and connection status. It also lets the user zero pressure,
 * disconnect, or open the settings, info and data-log screens. onCreate binds BluetoothLeService
 * and registers a receiver for GATT broadcasts. Each broadcast prunes or flags entries in
 * SensorManager.sensors, restarts the data-log icon blink when needed and calls updateUi, which
 * draws the current sensor as connected or reconnecting. onResume rebuilds the gauge and redraws.
 * The activity finishes when no sensor is current at creation or when the sensor list becomes
 * empty.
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
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import java.util.Iterator;

public class DetailActivity extends AppCompatActivity {

    /**
     * Set by the service connection once binding completes and cleared on disconnect or destroy.
     * It is null until then, so callers such as the zero-pressure dialog check it first. Being
     * static, it is shared by every instance of this activity.
     */
    public static BluetoothLeService bluetoothLeService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's local binder type, which only works for a
            // service running in this same process.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process is lost unexpectedly, not on
            // unbindService, so onDestroy clears the field itself as well.
            bluetoothLeService = null;
        }
    };
    /**
     * Replaced on every onResume; the previous gauge is taken out of rlGauge first so only one is
     * shown.
     */
    public static GaugeView gaugeView;
    public static Button btnGauge = null;
    public static Button btnDisconnect = null;
    public static ImageView ivBatteryLevel = null;
    public static TextView tvTemperature = null;
    public static TextView connectionStatusText = null;
    /**
     * Built only at the end of onCreate's normal path, so onDestroy treats a non-null dialog as
     * proof that the receiver was registered and the service bound.
     */
    private AlertDialog alertDialog;
    /**
     * Stored in onCreateOptionsMenu; checkForBlinking does nothing while it is still null.
     */
    Menu optionsMenu;
    AlphaAnimation fadeOut;
    AlphaAnimation fadeIn;
    /**
     * True while a fade-out/fade-in cycle is running, which stops checkForBlinking from starting a
     * second, overlapping cycle.
     */
    private boolean isBlinking = false;
    /**
     * Created lazily the first time the sensor is shown as reconnecting, then reused and only
     * toggled between visible and invisible.
     */
    private ProgressBar progressBar;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Removes every sensor that is neither connected nor selected and toasts for each one.
            // Removing through the iterator lets the list change while it is being walked. If the
            // list becomes empty, the activity finishes and returns before updateUi runs.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_CLOSED".equals(action)){
                Iterator<Sensor> iterator = SensorManager.sensors.iterator();
                while (iterator.hasNext()) {
                    Sensor sensor = iterator.next();
                    if (!sensor.isConnected && !sensor.isSelected) {
                        Toast.makeText(getApplicationContext(), "Sensor " + sensor.name.trim() + " disconnected.", Toast.LENGTH_SHORT).show();
                        iterator.remove();
                        // Checked after each removal. For example, a list holding one
                        // disconnected, unselected sensor loses it, reaches size 0 and finishes.
                        if (SensorManager.sensors.size() == 0){
                            finish();
                            return;
                        }
                    }
                }
            }
            else if ("com.example.blwdt.ACTION_ATTEMPTING_RECONNECT".equals(action)){
                Iterator<Sensor> iterator = SensorManager.sensors.iterator();
                while (iterator.hasNext()) {
                    Sensor sensor = iterator.next();
                    // The flag is cleared after the toast, so later reconnect broadcasts stay
                    // silent for this sensor until something sets hasReconnectMessage again.
                    if (!sensor.isConnected && sensor.isSelected && sensor.hasReconnectMessage){
                        sensor.hasReconnectMessage = false;
                        Toast.makeText(getApplicationContext(), "Sensor " + sensor.name.trim() + " disconnected.  Attempting to reconnect...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Waits until data-log state has loaded, because checkForBlinking reads the sensor's
            // logging session status.
            if (SensorManager.sensor != null && SensorManager.sensor.dataLoggingIsLoaded)
                checkForBlinking();
            updateUi();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no current sensor there is nothing to show. Returning before the dialog is built
        // leaves alertDialog null, and onDestroy depends on that.
        if (SensorManager.sensor == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_detail);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        setTitle(SensorManager.sensor.name);

        RelativeLayout rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 3);
        rlBottom.setLayoutParams(rp);

        btnGauge = (Button)findViewById(R.id.btnGauge);
        btnGauge.setBackgroundColor(Color.TRANSPARENT);
        btnGauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // alertDialog is assigned later in onCreate, but clicks are only delivered after
                // onCreate returns, so it is set by then.
                alertDialog.show();
            }
        });

        btnDisconnect = (Button)findViewById(R.id.btnDisconnect);
        btnDisconnect.setTextColor(Color.rgb(255, 255, 255));
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor( getResources().getColor(R.color.buttonColor));
        shape.setCornerRadius( 20 );
        btnDisconnect.setBackground(shape);

        btnDisconnect.setText("Disconnect");
        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The broadcast names the sensor by its Bluetooth address, which is read before
                // SensorManager.sensor is cleared on the next lines.
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_DISCONNECT_SENSOR");
                intent.putExtra("sensorAddress", SensorManager.sensor.device.getAddress());
                sendBroadcast(intent);
                SensorManager.sensor = null;
                finish();
            }
        });

        tvTemperature = (TextView)findViewById(R.id.tvTemperature);
        ivBatteryLevel = (ImageView)findViewById(R.id.ivBatteryLevel);
        connectionStatusText = (TextView)findViewById(R.id.connectionStatus);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
        // asynchronously, so bluetoothLeService can still be null right after this call.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Zero Pressure?")
                .setMessage("Do you want to set the zero pressure for this sensor?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If the service has not bound yet, the zeroing request is skipped without
                        // notice and the dialog still closes.
                        if (bluetoothLeService != null)
                            bluetoothLeService.SetZeroPressure(SensorManager.sensor);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alertDialog = builder.create();

        // Registered last on the normal path; onDestroy unregisters it only when alertDialog
        // exists, which matches this path.
        registerReceiver(mGattUpdateReceiver, Globals.getGattUpdateIntentFilter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_detail, menu);

        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_cog);
        icon.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.actionSensorsetting).setIcon(icon.colorRes(R.color.ab_icon).actionBarSize());

        icon = new IconDrawable(this, Iconify.IconValue.fa_info_circle);
        icon.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.action_sensorinfo).setIcon(icon.colorRes(R.color.ab_icon).actionBarSize());

        MenuItem mi = menu.findItem(R.id.action_data_log);
        // The data-log item gets an icon only when the sensor supports logging and is hidden
        // otherwise. setUpDataLogAnimate still installs its action view either way.
        if (SensorManager.sensor.hasDataLogging) {
            icon = new IconDrawable(this, Iconify.IconValue.fa_files_o);
            icon.setStyle(Paint.Style.FILL);
            mi.setIcon(icon.colorRes(R.color.ab_icon).actionBarSize());
        }
        else
            mi.setVisible(false);

        // Has to run before checkForBlinking, which starts fadeOut on the action view; both the
        // animation and the view are created here.
        setUpDataLogAnimate();
        checkForBlinking();

        return true;
    }

    /**
     * Starts one blink cycle of the data-log icon when the menu exists, a sensor is current, its
     * logging session is ACTIVE and no cycle is running. A cycle is a 500 ms fadeOut followed by a
     * 500 ms fadeIn. The end of fadeIn clears isBlinking and calls this again, so the icon blinks
     * about once a second while the session stays active and stops after the first cycle in which
     * it is not.
     */
    public void checkForBlinking(){
        if (optionsMenu != null && SensorManager.sensor != null && SensorManager.sensor.dataLogEnabledVal == Globals.SessionStatus.ACTIVE && !isBlinking){
            isBlinking = true;
            MenuItem mi = optionsMenu.findItem(R.id.action_data_log);
            mi.getActionView().startAnimation(fadeOut);
        }
    }

    public void setUpDataLogAnimate() {
        // Reads optionsMenu, so it can only run after onCreateOptionsMenu has stored it.
        final MenuItem mi = optionsMenu.findItem(R.id.action_data_log);

        fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
        fadeOut.setDuration(500);
        fadeIn = new AlphaAnimation( 0.0f , 1.0f ) ;
        fadeIn.setDuration(500);

        fadeOut.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {
                mi.getActionView().startAnimation(fadeIn);

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }

        });

        fadeIn.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {
                isBlinking = false;
                checkForBlinking();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }

        });

        final Activity activity = this;

        // Taps on a menu item's action view do not reach onOptionsItemSelected by themselves, so
        // this view carries its own listener with the same data-log navigation.
        ImageView iv = (ImageView)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.datalogicon, null);
        // Copies whatever icon the item has at this point, which is the Iconify drawable set just
        // before when the sensor has data logging.
        iv.setImageDrawable(mi.getIcon());

        iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Navigate to the data log activity
                if (!SensorManager.sensor.dataLoggingIsLoaded)
                    Toast.makeText(getApplicationContext(), "Data logging loading. Please try again", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(activity, DataLogActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });
        mi.setActionView(iv);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Each known item opens its screen and returns true; any other id is passed to the
        // superclass.
        if (id == R.id.actionSensorsetting){
            Intent intent = new Intent(this, SensorSettingsActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.action_sensorinfo) {
            Intent intent = new Intent(this, SensorInfoActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.action_data_log) {
            //Navigate to the data log activity
            if (!SensorManager.sensor.dataLoggingIsLoaded)
                Toast.makeText(getApplicationContext(), "Data logging loading. Please try again", Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, DataLogActivity.class);
                startActivity(intent);
            }
        }
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with stopAlarm in onPause, so the alarm runs only while this screen is resumed.
        AlarmManager.setupAlarm(getApplicationContext());

        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onResume already runs on the main thread, so runOnUiThread executes the check
                // immediately instead of queuing it.
                Utilities.checkForDisconnection(getApplicationContext(), activity, false);
            }
        });

        RelativeLayout rlGauge = (RelativeLayout) findViewById(R.id.rlGauge);
        // A gauge left from an earlier resume is removed before a fresh one is built for the
        // current sensor, so rlGauge never holds two.
        if (gaugeView != null) {
            rlGauge.removeView(gaugeView);
            gaugeView = null;
        }
        gaugeView = new GaugeView(this, SensorManager.sensor);
        RelativeLayout.LayoutParams gvLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gvLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        gaugeView.setLayoutParams(gvLp);
        rlGauge.addView(gaugeView);

        // Draws the current state at once instead of waiting for the next broadcast.
        updateUi();

    }

    @Override
    protected void onPause(){
        super.onPause();
        AlarmManager.stopAlarm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is removed before unbinding so no broadcast runs after the service
        // reference is cleared. Without a sensor onCreate stopped before registering either.
        if (alertDialog == null)
            return;
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    /**
     * Runs the alarm check, then on the UI thread toasts for each sensor that is neither connected
     * nor selected. The text depends on whether that sensor ever connected. It finishes the
     * activity if the list is empty. Otherwise a selected current sensor is drawn as connected or
     * reconnecting, and an unselected or missing one leaves the screen unchanged.
     */
    private void updateUi() {
        // Checked first, so the runnable draws the alarm colours from this check.
        AlarmManager.checkAlarms();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This loop only reports and removes nothing, so the same sensors are toasted
                // again on each call until the broadcast receiver removes them.
                Iterator<Sensor> iterator = SensorManager.sensors.iterator();
                while (iterator.hasNext()) {
                    Sensor sensor = iterator.next();
                    if (sensor != null && !sensor.isConnected && !sensor.isSelected) {
                        if (sensor.hasConnected)
                            Toast.makeText(getApplicationContext(), "Sensor " + sensor.name.trim() + " disconnected.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), "Unable to connect to " + sensor.name.trim() + ". Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
                if (SensorManager.sensors.size() == 0) {
                    finish();
                } else if (SensorManager.sensor != null && SensorManager.sensor.isSelected) {
                    if (SensorManager.sensor != null && SensorManager.sensor.isConnected) {
                        showAsConnected();
                    } else {
                        Log.i("show as rec", "lol");
                        showAsReconnecting();
                    }
                } else Log.i("do nothing", "ok");
            }
        });
    }

    /**
     * In landscape the gauge button drops its centring and lines its end up with the disconnect
     * button's end; in portrait it is centred again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)btnGauge.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_END, btnDisconnect.getId());
        }
        else {
            lp.removeRule(RelativeLayout.ALIGN_END);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        btnGauge.setLayoutParams(lp);
    }

    /**
     * Hides the gauge and shows a spinner filling rlGauge. It shows "-.- " plus the chosen unit in
     * place of readings, a red reconnecting status and no battery icon. runOnUiThread makes it
     * safe to call from any thread.
     */
    void showAsReconnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                gaugeView.setVisibility(View.INVISIBLE);
                // The spinner uses the gauge's context and is added to rlGauge once;
                // showAsConnected hides it again.
                if (progressBar == null) {
                    progressBar = new ProgressBar(gaugeView.getContext());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    progressBar.setLayoutParams(params);
                    RelativeLayout rlGauge = (RelativeLayout) findViewById(R.id.rlGauge);
                    rlGauge.addView(progressBar);
                }
                progressBar.setVisibility(View.VISIBLE);

                btnGauge.setText("-.- " + SensorManager.settings.getPressureUnits());
                tvTemperature.setText("-.- " + SensorManager.settings.getTemperatureUnits());
                connectionStatusText.setText(getResources().getText(R.string.reconnectingStatusValue));
                connectionStatusText.setTextColor(Color.RED);
                ivBatteryLevel.setImageResource(android.R.color.transparent);
            }
        });
    }

    /**
     * Undoes the reconnecting view and shows a green connected status. It also draws the readings
     * once the sensor has loaded, using the alarm flags that updateUi's checkAlarms set just
     * before.
     */
    void showAsConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (gaugeView != null)
                    gaugeView.setVisibility(View.VISIBLE);

                connectionStatusText.setText(getResources().getText(R.string.connectedStatusValue));
                connectionStatusText.setTextColor(Color.parseColor("#00FF00"));

                // Until the sensor has loaded, the readings are left as they were, and the loading
                // text below fills any field that is still empty.
                if (SensorManager.sensor.isLoaded){
                    // Pressure is converted into the user's chosen unit before being passed to the
                    // gauge, so the needle and the button text use the same unit.
                    gaugeView.setTargetValue((float) PressureUtility.Convert(SensorManager.settings.getPressureUnits(), SensorManager.sensor.pressure));

                    // The upper alarm is checked first, so when both alarm flags are set only
                    // UPPER ALARM is shown. Clearing both restores the normal background and black
                    // text.
                    if (SensorManager.sensor.isUpperAlarmOn){
                        findViewById(R.id.rlMain).setBackgroundColor(getResources().getColor(R.color.alarm));
                        btnGauge.setTextColor(Color.RED);
                        btnGauge.setText(SensorManager.sensor.getPressureString() + " UPPER ALARM");
                    }
                    else if (SensorManager.sensor.isLowerAlarmOn){
                        findViewById(R.id.rlMain).setBackgroundColor(getResources().getColor(R.color.alarm));
                        btnGauge.setTextColor(Color.RED);
                        btnGauge.setText(SensorManager.sensor.getPressureString() + " LOWER ALARM");
                    }
                    else {
                        findViewById(R.id.rlMain).setBackgroundColor(getResources().getColor(R.color.background));
                        btnGauge.setTextColor(Color.BLACK);
                        btnGauge.setText(SensorManager.sensor.getPressureString());
                    }
                    // When superheat/subcool is enabled, those two values follow the temperature
                    // in one comma-separated line.
                    if (SensorManager.settings.isSuperheatSubcoolEnabled())
                        tvTemperature.setText(SensorManager.sensor.getTemperatureString() + ", " + SensorManager.sensor.getSubcoolString() + ", " + SensorManager.sensor.getSuperheatString());
                    else
                        tvTemperature.setText(SensorManager.sensor.getTemperatureString());

                    // Levels above 70 show full and above 30 show half. For example, 71 gives
                    // full, 70 and 31 give half, and 30 gives empty.
                    if (SensorManager.sensor.batteryLevel > 70)
                        ivBatteryLevel.setImageResource(R.drawable.batteryfull);
                    else if (SensorManager.sensor.batteryLevel > 30)
                        ivBatteryLevel.setImageResource(R.drawable.batteryhalf);
                    else
                        ivBatteryLevel.setImageResource(R.drawable.batteryempty);
                }

                // Covers the first display before any reading has been drawn, when both texts may
                // still be empty.
                if (btnGauge.getText().length() == 0)
                    btnGauge.setText(getResources().getText(R.string.loadingStatusValue));

                if (tvTemperature.getText().length() == 0)
                    tvTemperature.setText(getResources().getText(R.string.loadingStatusValue));
            }
        });
    }
}
