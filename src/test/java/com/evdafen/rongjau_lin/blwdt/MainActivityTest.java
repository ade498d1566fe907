/*
 * Drives MainActivity in Robolectric against StandInSensor advertisements and one hand-built scan
 * result. It checks the scanned list, its name and data-logging filters, connecting the selected
 * sensors, and the settings and about screens opened from the menu. Each test builds MainActivity
 * itself after AppHost.start has prepared the application, and AppHost.stop runs after each test.
 * Scan results and posted work only show in the views once idle() drains the main looper, so every
 * advertise or click is followed by idle() before an assertion. Screens started from a menu are
 * taken with follow, which returns the activity the previous screen launched.
 */
package com.evdafen.rongjau_lin.blwdt;

import static com.evdafen.rongjau_lin.blwdt.AppHost.idle;
import static com.evdafen.rongjau_lin.blwdt.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher's jobs, each from MainActivity, against stand-in sensors. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application from AppHost.start; the settings test sends the connect broadcast through
     * it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void scanListsTheStandInSensorsButNotAnotherCompanysDevice() {
        // MainActivity is set up before anything advertises, because the advertise helper below
        // delivers only to scan callbacks that are already registered.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new StandInSensor("00:11:22:33:44:01", "Suction line", "A1234", true).advertise();
        new StandInSensor("00:11:22:33:44:02", "Liquid line", "B5678", false).advertise();
        // This device reuses Globals.PC_TD_GEN2_DL as its product code, so the company code 0x004C
        // alone decides that it stays off the list.
        advertise("00:11:22:33:44:09", "Other maker", 0x004C, Globals.PC_TD_GEN2_DL);
        idle();
        assertEquals(Arrays.asList("Suction line", "Liquid line"), names(main));
    }

    @Test
    public void nameAndDataLoggingFiltersNarrowTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new StandInSensor("00:11:22:33:44:01", "Suction line", "A1234", true).advertise();
        new StandInSensor("00:11:22:33:44:02", "Liquid line", "B5678", true).advertise();
        new StandInSensor("00:11:22:33:44:03", "Suction spare", "C9012", false).advertise();
        idle();

        ((EditText) main.findViewById(R.id.txtFilter)).setText("suction");
        idle();
        // The name filter ignores case: "suction" keeps "Suction line" and "Suction spare" and
        // drops "Liquid line".
        assertEquals(Arrays.asList("Suction line", "Suction spare"), names(main));

        ((CheckBox) main.findViewById(R.id.cbDataLogOnly)).performClick();
        idle();
        // The data-logging box drops "Suction spare", the only suction sensor built with false as
        // the fourth StandInSensor argument, and the name filter still applies on top of it.
        assertEquals(Arrays.asList("Suction line"), names(main));
    }

    @Test
    public void connectOpensConnectActivityWithBothSelectedSensors() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new StandInSensor("00:11:22:33:44:01", "Suction line", "A1234", true).advertise();
        new StandInSensor("00:11:22:33:44:02", "Liquid line", "B5678", false).advertise();
        idle();
        ListView list = main.findViewById(R.id.listView);
        // Each item click toggles a row's selection. Only the second row's check box is read back,
        // through a view the adapter builds fresh.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.device_check)).isChecked());

        // Connect must connect every selected sensor and put both into SensorManager.sensors
        // before ConnectActivity lists them.
        shadowOf(main).clickMenuItem(R.id.action_connect);
        idle();
        assertEquals(2, SensorManager.sensors.size());
        for (Sensor sensor : SensorManager.sensors)
            assertTrue(sensor.name, sensor.isConnected);
        ConnectActivity connect = follow(main, ConnectActivity.class);
        assertEquals(2, ((ListView) connect.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void settingsScreenChangesTheUnitsDetailShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);

        // As a user: tap the Units row, then "kPa / °C" in its dialog.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The Units preference is matched by identity instead of by row index, so a change in the
        // order of the preference rows does not break the lookup.
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) == fragment.findPreference("pref_key_general_unitP"))
                rows.performItemClick(null, i, i);
        idle();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        choices.getListView().performItemClick(null, 2, 2);
        idle();

        StandInSensor standIn = new StandInSensor("00:11:22:33:44:01", "Suction line", "A1234", true);
        Sensor sensor = new Sensor(standIn.device);
        sensor.isSelected = true;
        // The sensor is listed and selected in SensorManager.sensors before the broadcast names it
        // by address. SensorManager.sensor is set before DetailActivity is built, as the other
        // detail tests also do.
        SensorManager.sensors.add(sensor);
        app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_CONNECT_SENSOR").putExtra("sensorAddress", sensor.address));
        SensorManager.sensor = sensor;
        Robolectric.buildActivity(DetailActivity.class).setup();
        idle();
        // 25 psi × 6.895 ≈ 172.4 kPa, shown rounded to whole kilopascals.
        assertEquals("172 kPa", DetailActivity.btnGauge.getText().toString()); // 25 psi
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("3.0.5", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
    }

    /** A device that advertises manufacturer data with the given company and product codes. */
    private static void advertise(String address, String name, int companyCode, int productCode) {
        // The helper builds a raw BLE advertising payload, wraps it in a ScanResult and hands it
        // straight to the adapter's registered LE scan callbacks, as a real scan would.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The fixed head is 12 bytes. "Other maker" is 11 UTF-8 bytes, so the record is 23 bytes,
        // and the name structure's length byte is 12, one more than the name to count its type
        // byte.
        byte[] record = new byte[12 + nameBytes.length];
        // There are three length-prefixed structures: flags (type 0x01); manufacturer-specific
        // data (type 0xFF), holding the company code low byte first, then the product code and two
        // zero bytes; and the complete local name (type 0x09).
        byte[] head = {2, 0x01, 0x06, 6, (byte) 0xFF, (byte) companyCode, (byte) (companyCode >> 8), (byte) productCode, 0, 0,
                (byte) (nameBytes.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(nameBytes, 0, record, head.length, nameBytes.length);
        // -60 is the signal strength reported with the result, and the timestamp is the current
        // elapsed-realtime clock.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        // The callback list is copied first, so a callback that starts or stops a scan while being
        // called cannot change the list being iterated.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /**
     * Reads the device_name text of each scan-list row, in list order.
     */
    private static List<String> names(MainActivity main) {
        return texts(main.findViewById(R.id.listView), R.id.device_name);
    }

    /**
     * Returns the built activity of type screen that AppHost.follow takes from what from started.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return AppHost.follow(from, screen).get();
    }
}
