/*
 * Walks the watchlist screens from MainActivity's menu: creating, opening, renaming and deleting a
 * watchlist, adding sensors found by scanning, saving their alarm limits through
 * WatchlistDbHelper, and sounding the alarm from advertised readings. openWatchlists keeps the
 * watchlists controller in a field, so later steps can return to that screen with back, which
 * pauses and resumes a screen to stand for coming back from one it started. Data written by a
 * screen is checked through a fresh WatchlistDbHelper. The current watchlist passes between
 * screens through SensorManager.watchlist.
 */
package com.evdafen.rongjau_lin.blwdt;

import static com.evdafen.rongjau_lin.blwdt.AppHost.follow;
import static com.evdafen.rongjau_lin.blwdt.AppHost.idle;
import static com.evdafen.rongjau_lin.blwdt.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evdafen.rongjau_lin.blwdt.model.Watchlist;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistDbHelper;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistSensor;
import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

/** The watchlist screens, from MainActivity's menu, against a stand-in sensor's advertisements. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistsTest {
    private Application app;
    /**
     * Set by openWatchlists; tests use it with follow and back to reach the list screen again.
     */
    private ActivityController<WatchlistsActivity> watchlists;

    @Before
    public void setUp() {
        app = AppHost.start();
    }

    @Test
    public void watchlistIsCreatedOpenedFilledFromAScanAndItsSensorsLimitsSaved() {
        StandInSensor standIn = new StandInSensor("00:11:22:33:44:01", "Roof unit", "A1234", true);
        // The readings are set before any advertising, so the rows can later be checked against
        // them.
        standIn.pressurePsi = 42.5;
        standIn.temperatureC = 30;
        openWatchlists();

        shadowOf(watchlists.get()).clickMenuItem(R.id.action_add_watchlist);
        WatchlistDetailActivity create = follow(watchlists.get(), WatchlistDetailActivity.class).get();
        ((EditText) create.findViewById(R.id.txtName)).setText("Plant room");
        shadowOf(create).clickMenuItem(R.id.action_save);
        // Saving finishes the screen, and the new name is checked in the list only after coming
        // back to it.
        assertTrue(create.isFinishing());
        ListView lists = back(watchlists).findViewById(R.id.listView);
        assertEquals(Collections.singletonList("Plant room"), texts(lists, android.R.id.text1));

        lists.performItemClick(lists.getChildAt(0), 0, 0);
        ActivityController<WatchlistSensorsActivity> sensors = follow(watchlists.get(), WatchlistSensorsActivity.class);
        // Opening a watchlist makes it SensorManager.watchlist, which the sensor screens then work
        // on.
        assertEquals("Plant room", SensorManager.watchlist.getName());

        shadowOf(sensors.get()).clickMenuItem(R.id.action_add_sensor);
        WatchlistAvailableSensorsActivity available = follow(sensors.get(), WatchlistAvailableSensorsActivity.class).get();
        standIn.advertise();
        ListView found = available.findViewById(R.id.listView);
        assertEquals(Collections.singletonList("Roof unit"), texts(found, android.R.id.text1));
        found.performItemClick(found.getChildAt(0), 0, 0);
        shadowOf(available).clickMenuItem(R.id.action_save);
        assertTrue(available.isFinishing());

        ListView rows = back(sensors).findViewById(R.id.listView);
        // A new advertisement after returning carries the readings to the row: 42.5 psi, and 30 °C
        // shown as 30 × 9/5 + 32 = 86.0 °F.
        standIn.advertise();
        idle();
        assertEquals(Collections.singletonList("42.5 psi"), texts(rows, R.id.tvPressure));
        assertEquals(Collections.singletonList("86.0 °F"), texts(rows, R.id.tvTemperature));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        WatchlistSensorSettingsActivity limits = follow(sensors.get(), WatchlistSensorSettingsActivity.class).get();
        limits.chkIsLowerAlarmEnabled.setChecked(true);
        limits.txtLowerAlarmPressure.setText("10");
        limits.chkIsUpperAlarmEnabled.setChecked(true);
        limits.txtUpperAlarmPressure.setText("50");
        shadowOf(limits).clickMenuItem(R.id.action_save);
        // The limits are read back from the database by the current watchlist's id, not from the
        // screen.
        WatchlistSensor saved = new WatchlistDbHelper(app).getWatchlist(SensorManager.watchlist.getId()).getSensors().get(0);
        assertEquals("00:11:22:33:44:01", saved.getMacAddress());
        assertTrue(saved.isLowerAlarmEnabled() && saved.isUpperAlarmEnabled());
        assertEquals(10, saved.getLowerAlarmPressure(), 0);
        assertEquals(50, saved.getUpperAlarmPressure(), 0);

        // A disabled alarm may leave its field empty: the flag is saved, the stored limit kept.
        back(sensors);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        limits = follow(sensors.get(), WatchlistSensorSettingsActivity.class).get();
        limits.chkIsLowerAlarmEnabled.setChecked(false);
        limits.txtLowerAlarmPressure.setText("");
        shadowOf(limits).clickMenuItem(R.id.action_save);
        saved = new WatchlistDbHelper(app).getWatchlist(SensorManager.watchlist.getId()).getSensors().get(0);
        assertFalse(saved.isLowerAlarmEnabled());
        assertEquals(10, saved.getLowerAlarmPressure(), 0);
    }

    @Test
    public void addSensorScreenScansOnceLocationIsGrantedDropsTicksOnRefreshAndSavesWithBluetoothOff() {
        StandInSensor standIn = new StandInSensor("00:11:22:33:44:01", "Roof unit", "A1234", true);
        SensorManager.watchlist = new Watchlist();
        // Location is denied first so that the screen has to ask. The test then answers with the
        // request code from that request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<WatchlistAvailableSensorsActivity> screen = Robolectric.buildActivity(WatchlistAvailableSensorsActivity.class).setup();
        ListView found = screen.get().findViewById(R.id.listView);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.get().onRequestPermissionsResult(shadowOf(screen.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        back(screen);
        standIn.advertise();
        assertEquals(Collections.singletonList("Roof unit"), texts(found, android.R.id.text1));

        // A tick does not outlive a refresh, whatever is listed in its place afterwards.
        found.performItemClick(found.getChildAt(0), 0, 0);
        shadowOf(screen.get()).clickMenuItem(R.id.action_scan);
        standIn.advertise();
        shadowOf(screen.get()).clickMenuItem(R.id.action_save);
        // The tick was placed before the refresh, so saving adds nothing even though the same
        // sensor is listed again.
        assertEquals(0, SensorManager.watchlist.getSensors().size());

        // With Bluetooth off, a fresh add screen still finishes when saved.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WatchlistAvailableSensorsActivity off = Robolectric.buildActivity(WatchlistAvailableSensorsActivity.class).setup().get();
        shadowOf(off).clickMenuItem(R.id.action_save);
        assertTrue(off.isFinishing());
    }

    @Test
    public void alarmKeepsSoundingWhileAnotherSensorOfTheWatchlistIsPastItsLimit() {
        // Both sensors get a 50 psi upper limit, and only Roof unit at 60 psi is past it.
        StandInSensor high = new StandInSensor("00:11:22:33:44:01", "Roof unit", "A1234", true);
        StandInSensor normal = new StandInSensor("00:11:22:33:44:02", "Boiler", "A1235", true);
        high.pressurePsi = 60;
        Watchlist stored = new Watchlist();
        stored.setName("Plant room");
        for (StandInSensor standIn : new StandInSensor[]{high, normal}) {
            WatchlistSensor sensor = new WatchlistSensor();
            sensor.setName(standIn.name);
            sensor.setMacAddress(standIn.device.getAddress());
            sensor.setUpperAlarmEnabled(true);
            sensor.setUpperAlarmPressure(50);
            stored.getSensors().add(sensor);
        }
        new WatchlistDbHelper(app).createWatchlist(stored);
        ListView lists = openWatchlists().findViewById(R.id.listView);
        lists.performItemClick(lists.getChildAt(0), 0, 0);
        follow(watchlists.get(), WatchlistSensorsActivity.class);

        high.advertise();
        // Boiler's reading arrives last, yet the alarm must stay on while Roof unit is over its
        // limit.
        normal.advertise();
        idle();
        assertTrue(AlarmManager.mediaPlayer.isPlaying());
    }

    @Test
    public void watchlistIsRenamedByLongPressAndDeletedBySwipe() {
        Watchlist stored = new Watchlist();
        stored.setName("Plant room");
        new WatchlistDbHelper(app).createWatchlist(stored);
        ListView lists = openWatchlists().findViewById(R.id.listView);

        // A long press opens the detail screen for renaming, filled with the current name.
        lists.getChildAt(0).performLongClick();
        WatchlistDetailActivity rename = follow(watchlists.get(), WatchlistDetailActivity.class).get();
        EditText name = rename.findViewById(R.id.txtName);
        assertEquals("Plant room", name.getText().toString());
        name.setText("Boiler room");
        shadowOf(rename).clickMenuItem(R.id.action_save);
        back(watchlists);
        assertEquals(Collections.singletonList("Boiler room"), texts(lists, android.R.id.text1));

        swipeRightToLeft(lists, 0);
        // The swipe asks first in a dialog titled Delete?, and confirming empties both the
        // database and the list's adapter.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new WatchlistDbHelper(app).getWatchlists().isEmpty());
        assertEquals(0, lists.getAdapter().getCount());
    }

    private WatchlistsActivity openWatchlists() {
        // Builds MainActivity and opens the watchlists through its menu, keeping the controller
        // for back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_watchlists);
        watchlists = follow(main, WatchlistsActivity.class);
        return watchlists.get();
    }

    /** Returns to a screen from the one it started. */
    private static <T extends Activity> T back(ActivityController<T> screen) {
        // Pausing and then resuming stands for returning from a started screen, and idle() lets
        // the refreshed content settle.
        screen.pause().resume();
        idle();
        return screen.get();
    }

    private static void swipeRightToLeft(ListView list, int position) {
        // Drags from 10 px inside the list's right edge to x 10 along the vertical middle of the
        // row at position, which must be a laid-out child of the list.
        View row = list.getChildAt(position);
        AppHost.swipe(list, list.getWidth() - 10, 10, row.getTop() + row.getHeight() / 2f);
        // Runs the main looper one second ahead, so delayed work posted by the swipe has run
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
