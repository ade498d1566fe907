package com.evdafen.rongjau_lin.blwdt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.model.Settings;
import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicReadManager;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicUpdateManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The screen tests' shared host: set-up, the bound service, and the steps a user takes. */
final class AppHost {
    private AppHost() {
    }

    /** Fresh shared state, scanning allowed, sounds known and the service bound; returns the app. */
    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        Globals.mainContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorManager.sensors.clear();
        SensorManager.sensor = null;
        CharacteristicUpdateManager.removeAll();
        CharacteristicReadManager.removeAll();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return app;
    }

    static void stop() {
        if (CharacteristicReadManager.readTimer != null)
            CharacteristicReadManager.readTimer.cancel();
    }

    /** What MainActivity's Connect does: the picked sensor joins the list and the service connects it. */
    static Sensor connect(StandInSensor device) {
        Application app = RuntimeEnvironment.getApplication();
        Sensor sensor = new Sensor(device.device);
        sensor.isSelected = true;
        SensorManager.sensors.add(sensor);
        SensorManager.settings = Settings.load(app);
        app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_CONNECT_SENSOR").putExtra("sensorAddress", sensor.address));
        idle();
        return sensor;
    }

    /** BluetoothLeServiceTest's session: three records logged and downloaded, up to the "Save file" dialog. */
    static DataLogActivity downloadLogs(StandInSensor standIn) {
        SensorManager.sensor = connect(standIn);
        DataLogActivity screen = Robolectric.buildActivity(DataLogActivity.class).setup().get();
        idle();
        touch(screen.findViewById(R.id.startStopButton));
        idle();
        standIn.advance(3000);
        touch(screen.findViewById(R.id.startStopButton));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        touch(screen.findViewById(R.id.getLogsButton));
        idle();
        return screen;
    }

    /** The screen the last one started, asserted to be the expected one, started and resumed. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> next = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return next;
    }

    /** The text of view id in each of the list's rows. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** A finger drawn across the view from fromX to toX at height y, then lifted. */
    static void swipe(View view, float fromX, float toX, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Runs the main looper, after the list filter's own thread when there is one. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && "Filter".equals(looper.getThread().getName()))
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
