/*
 * Drives each BluetoothLeService job through the screen that starts it, with a StandInSensor
 * behind the Bluetooth shadow, and checks both sides: what reached standIn (zeroPsi, name,
 * logIntervalMs, password) and what the app shows or keeps (Sensor fields, views, Toasts, saved
 * files). Every test begins with AppHost.start, which empties SensorManager's shared list, clears
 * the characteristic managers and binds a fresh service, so no test sees another's sensors.
 * tearDown cancels the read timer a test may leave running. Nearly every step is followed by
 * idle(), because connection callbacks, reads and list updates are posted to the main looper and
 * have no effect until it runs. standIn.advance moves the sensor's own time forward, which is how
 * new readings and logged records appear.
 */
package com.evdafen.rongjau_lin.blwdt;

import static com.evdafen.rongjau_lin.blwdt.AppHost.connect;
import static com.evdafen.rongjau_lin.blwdt.AppHost.idle;
import static com.evdafen.rongjau_lin.blwdt.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The service's jobs, each from its screen, against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private Application app;
    private StandInSensor standIn;

    @Before
    public void setUp() {
        app = AppHost.start();
        standIn = new StandInSensor("00:11:22:33:44:01", "Line 1", "A1234", true);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void connectShowsLiveReadingsInTheList() {
        Sensor sensor = connect(standIn);
        Activity screen = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle();
        // connect has already idled once, so by now the link is up and the initial values, the
        // serial number among them, have been read from standIn.
        assertTrue(sensor.isConnected && sensor.isLoaded);
        assertEquals("A1234", sensor.serialNumber);
        // Compared with the Sensor's own formatted string, so the check holds whatever unit or
        // rounding the settings choose.
        assertEquals(sensor.getPressureString(), rowText(screen, R.id.tvPressure));
        assertEquals("Connected", rowText(screen, R.id.connectionStatus));

        standIn.pressurePsi = 42.5;
        // One second of sensor time lets the new 42.5 psi be reported; idle then hands it to the
        // list row.
        standIn.advance(1000);
        idle();
        assertEquals(42.5, sensor.pressure, 1e-9);
        assertEquals(sensor.getPressureString(), rowText(screen, R.id.tvPressure));
    }

    @Test
    public void detailShowsUnitsAndBatteryAndZeroesTheSensor() {
        // Set before connecting so the detail screen formats in kPa from its first reading; commit
        // writes synchronously, unlike apply.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_general_unitP", "kPa").commit();
        Sensor sensor = connect(standIn);
        SensorManager.sensor = sensor;
        Robolectric.buildActivity(DetailActivity.class).setup();
        idle();
        // 25 psi × 6.895 kPa/psi ≈ 172.4, shown without decimals as 172.
        assertEquals("172 kPa", DetailActivity.btnGauge.getText().toString()); // 25 psi
        assertEquals(R.drawable.batteryfull, shadowOf(DetailActivity.ivBatteryLevel.getDrawable()).getCreatedFromResId());

        // Tapping the gauge asks for confirmation; only the positive button sends the zero
        // command, and standIn records the pressure it was at as zeroPsi.
        DetailActivity.btnGauge.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(25.0, standIn.zeroPsi, 0);
        standIn.advance(1000);
        idle();
        // Once the next reading arrives the offset applies, so the same 25 psi now reads 0 kPa.
        assertEquals("0 kPa", DetailActivity.btnGauge.getText().toString());
    }

    @Test
    public void sensorInfoRenamesTheSensor() {
        SensorManager.sensor = connect(standIn);
        Activity screen = Robolectric.buildActivity(SensorInfoActivity.class).setup().get();
        idle();
        SensorInfoActivity.txtSensorName.setText("Pump 7");
        shadowOf(screen).clickMenuItem(R.id.action_settings_save);
        idle();
        // "Pump 7" is 6 characters, so 13 spaces follow it to make 19.
        assertEquals("Pump 7             ", standIn.name); // padded to 19
        assertEquals("Pump 7", standIn.device.getName().trim());
        // A successful save also closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screensWaitForTheServiceAndCloseWithoutASensor() {
        SensorManager.sensor = connect(standIn);
        // Binding now fails, and the static service fields are cleared by hand, so each screen
        // below opens with no service to talk to.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        SensorInfoActivity.bluetoothLeService = null; // as after the service disconnected
        DetailActivity.bluetoothLeService = null;
        DataLogActivity.bluetoothLeService = null;
        Activity info = Robolectric.buildActivity(SensorInfoActivity.class).setup().get();
        SensorInfoActivity.txtSensorName.setText("Pump 7");
        shadowOf(info).clickMenuItem(R.id.action_settings_save);
        // With no service the rename is never sent: the screen stays open and standIn keeps its
        // name.
        assertFalse(info.isFinishing());
        assertEquals("Line 1", standIn.name);

        Activity log = Robolectric.buildActivity(DataLogActivity.class).setup().get();
        touch(log.findViewById(R.id.refreshDataButton)); // the read waits for its timeout
        assertEquals(View.VISIBLE, log.findViewById(R.id.refreshDataProgress).getVisibility());

        Robolectric.buildActivity(DetailActivity.class).setup();
        DetailActivity.btnGauge.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The zero command is not sent either, so zeroPsi stays at 0.
        assertEquals(0, standIn.zeroPsi, 0);

        SensorManager.sensor = null;
        // create alone is enough: with no shown sensor the screen finishes itself in onCreate;
        // destroy then ends the controller's lifecycle.
        ActivityController<DetailActivity> none = Robolectric.buildActivity(DetailActivity.class).create();
        assertTrue(none.get().isFinishing());
        none.destroy();
    }

    @Test
    public void lostLinkIsRetriedAndTheScreenShowsReconnecting() {
        Sensor sensor = connect(standIn);
        SensorManager.sensor = sensor;
        Robolectric.buildActivity(DetailActivity.class).setup();
        idle();
        // Out of range first, so the service's reconnect attempt cannot succeed at once; dropLink
        // then ends the live link.
        standIn.setInRange(false);
        standIn.dropLink();
        idle();
        assertEquals(1, sensor.reconnectAttempts);
        assertEquals("Reconnecting...", DetailActivity.connectionStatusText.getText().toString());
        assertEquals("Sensor Line 1 disconnected.  Attempting to reconnect...", ShadowToast.getTextOfLatestToast());

        // Back in range, the pending attempt completes on the next idle and the sensor is read
        // again.
        standIn.setInRange(true);
        idle();
        assertTrue(sensor.isConnected && sensor.isLoaded);
        assertEquals("Connected", DetailActivity.connectionStatusText.getText().toString());
    }

    @Test
    public void dataLogSessionStartsStopsCountsAndDownloadsToCsv() throws Exception {
        SensorManager.sensor = connect(standIn);
        ActivityController<DataLogActivity> controller = Robolectric.buildActivity(DataLogActivity.class).setup();
        DataLogActivity screen = controller.get();
        idle();
        touch(screen.findViewById(R.id.startStopButton));
        idle();
        assertEquals(Globals.SessionStatus.ACTIVE, SensorManager.sensor.dataLogEnabledVal);
        assertEquals("Stop", ((Button) screen.findViewById(R.id.startStopButton)).getText().toString());

        standIn.pressurePsi = 30;
        standIn.advance(3000); // three records at the 1 s interval
        // Stopping asks for confirmation; the positive button ends the session.
        touch(screen.findViewById(R.id.startStopButton));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Globals.SessionStatus.STOPPED, SensorManager.sensor.dataLogEnabledVal);
        // 32,768 is what Utilities.getMaxLogs gives for a record mode below 2 with storage
        // strategy 0.
        assertEquals("3/32,768", ((TextView) screen.findViewById(R.id.logsRecordedValue)).getText().toString());

        touch(screen.findViewById(R.id.getLogsButton));
        controller.pause().resume(); // the screen is locked and unlocked while the logs arrive
        idle();
        // Exactly one CSV lands in DLFiles, named after the serial number.
        File[] files = new File(app.getFilesDir(), "DLFiles").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("A1234_"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(4, lines.size()); // header and three records
        // Row 3 is numbered 3 and ends with the 30 psi set before logging.
        assertTrue(lines.get(3).startsWith("3,") && lines.get(3).endsWith(",30"));
    }

    @Test
    public void dataLogSettingsWritesAChangedInterval() {
        SensorManager.sensor = connect(standIn);
        Activity screen = Robolectric.buildActivity(DataLogSettingsActivity.class).setup().get();
        idle();
        Spinner interval = screen.findViewById(R.id.measurementIntervalSpinner);
        interval.setSelection(3); // 5s
        idle();
        shadowOf(screen).clickMenuItem(R.id.action_settings_save);
        idle();
        // The interval reaches the sensor in milliseconds, and the app's copy matches it.
        assertEquals(5000, standIn.logIntervalMs);
        assertEquals(5000, SensorManager.sensor.dataLogIntervalVal);
        assertEquals("Session settings updated!", ShadowToast.getTextOfLatestToast());

        Spinner protect = screen.findViewById(R.id.pwProtectedSpinner);
        protect.setSelection(1); // enable, with 1234 entered twice
        idle();
        DataLogSettingsActivity settings = (DataLogSettingsActivity) screen;
        // The password is typed in one dialog and confirmed in a second; each positive click opens
        // the next step.
        settings.enablePwInput.setText("1234");
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings.verifyPwInput.setText("1234");
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        protect.setSelection(0); // back to no password before saving
        idle();
        shadowOf(screen).clickMenuItem(R.id.action_settings_save);
        idle();
        // Saving with protection switched back off does not write the entered 1234; standIn's
        // password ends as -1.
        assertEquals(-1, standIn.password);
    }

    @Test
    public void pressureIsTheMantissaTimesTenToTheExponent() {
        standIn.exponent = -1;
        standIn.pressurePsi = 12.34; // sent as 123
        Sensor sensor = connect(standIn);
        assertEquals(-1, sensor.pressureExponent);
        // 123 × 10^-1 = 12.3: the reading keeps only the precision the exponent allows, not the
        // 12.34 set on standIn.
        assertEquals(12.3, sensor.pressure, 1e-9);
    }

    @Test
    public void passwordIsStoredPlusOneAndZeroMeansNone() {
        standIn.password = 1234;
        StandInSensor open = new StandInSensor("00:11:22:33:44:02", "Line 2", "A5678", true);
        Sensor locked = connect(standIn);
        Sensor unlocked = connect(open);
        // The app decodes the stored value back to the number entered, and a sensor with none set
        // reads as Globals.PW_DISABLED_VAL.
        assertEquals(1234, locked.dataLogPwVal);
        assertEquals(Globals.PW_DISABLED_VAL, unlocked.dataLogPwVal);
    }

    @Test
    public void reconnectGivesUpAfterTheLimitAndTheScreenDropsTheSensor() {
        Sensor sensor = connect(standIn);
        // A second sensor, so one entry must remain in the list after the first is dropped.
        connect(new StandInSensor("00:11:22:33:44:02", "Line 2", "A5678", false));
        Robolectric.buildActivity(ConnectActivity.class).setup();
        idle();
        standIn.setInRange(false);
        standIn.dropLink();
        idle();
        String notice = "Sensor Line 1 disconnected.  Attempting to reconnect...";
        assertTrue(ShadowToast.showedToast(notice));
        // Clears the Toast record, so the last assertion only sees Toasts shown during the
        // retries.
        ShadowToast.reset();
        // Each failPendingConnect fails the attempt in progress; the loop stops as soon as the
        // sensor is deselected, and twice the limit bounds it if that never happens.
        for (int i = 0; i < 2 * Globals.MAX_RECONNECT_ATTEMPTS && sensor.isSelected; i++) {
            standIn.failPendingConnect();
            idle();
        }
        // One BluetoothGatt for the first link plus one per retry.
        assertEquals(1 + Globals.MAX_RECONNECT_ATTEMPTS, shadowOf(standIn.device).getBluetoothGatts().size());
        assertFalse(sensor.isSelected || sensor.isConnected);
        assertFalse(SensorManager.sensors.contains(sensor));
        assertEquals(1, SensorManager.sensors.size());
        assertFalse(ShadowToast.showedToast(notice)); // announced once per lost link, not per attempt
    }

    /**
     * Reads the first row: a laid-out child when the list has one, otherwise a row built from the
     * adapter, since the list may not have been laid out yet.
     */
    private static String rowText(Activity screen, int id) {
        ListView list = screen.findViewById(android.R.id.list);
        View row = list.getChildCount() > 0 ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
