/*
 * Runs the sensor screens in Robolectric with a StandInSensor as the device: alarms on
 * DetailActivity, superheat and subcool with disconnect, CompareActivity's two columns,
 * SensorSettingsActivity, DataLogActivity's saved log list, and DataLogFileViewActivity's table
 * and charts. Sensors come from AppHost.connect, and logs come from AppHost.downloadLogs or from
 * openLog, which writes a CSV directly. The screens read static state such as SensorManager.sensor
 * and Globals.activeDataLogFileName, so each test sets that state before building a screen. idle()
 * follows each action so that posted work and new readings reach the views before the assertions.
 */
package com.evdafen.rongjau_lin.blwdt;

import static com.evdafen.rongjau_lin.blwdt.AppHost.connect;
import static com.evdafen.rongjau_lin.blwdt.AppHost.idle;
import static com.evdafen.rongjau_lin.blwdt.AppHost.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Alarms, side by side, sensor set-up and the log files, each from its screen with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    private Application app;
    private StandInSensor standIn;

    @Before
    public void setUp() {
        app = AppHost.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the viewer's table loads at once
        standIn = new StandInSensor("00:11:22:33:44:01", "Line 1", "A1234", true);
    }

    @After
    public void tearDown() {
        // lastCurrentRecordMode is static and the chart test sets it to 1, so it is put back to -1
        // before the next test.
        Globals.lastCurrentRecordMode = -1;
        AppHost.stop();
    }

    @Test
    public void upperAlarmColoursTheDetailScreenAndSoundsUntilTheReadingFalls() {
        // Alarms are switched on in the default preferences before the sensor is connected and the
        // screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_general_alarm", true).commit();
        Sensor sensor = connect(standIn);
        sensor.hasUpperAlarm = true;
        sensor.upperAlarmPressure = 30;
        SensorManager.sensor = sensor;
        Activity screen = Robolectric.buildActivity(DetailActivity.class).setup().get();
        idle();

        standIn.pressurePsi = 35;
        standIn.advance(1000);
        idle();
        assertEquals(app.getColor(R.color.alarm), ((ColorDrawable) screen.findViewById(R.id.rlMain).getBackground()).getColor());
        assertEquals(Color.RED, DetailActivity.btnGauge.getCurrentTextColor());
        assertEquals(sensor.getPressureString() + " UPPER ALARM", DetailActivity.btnGauge.getText().toString());
        assertTrue(AlarmManager.mediaPlayer.isPlaying());

        // 25 psi is back under the limit, so every alarm sign must be undone: the sound stops, and
        // the background and gauge text return to normal.
        standIn.pressurePsi = 25;
        standIn.advance(1000);
        idle();
        assertFalse(AlarmManager.mediaPlayer.isPlaying());
        assertEquals(app.getColor(R.color.background), ((ColorDrawable) screen.findViewById(R.id.rlMain).getBackground()).getColor());
        assertEquals(sensor.getPressureString(), DetailActivity.btnGauge.getText().toString());
    }

    @Test
    public void detailShowsSuperheatAndSubcoolAndDisconnects() {
        // With the HVAC preference on, the temperature line also carries subcool and superheat.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_general_hvac", true).commit();
        standIn.pressurePsi = 196; // R-22 condenses at 100 °F
        standIn.temperatureC = 35; // 95 °F
        Sensor sensor = connect(standIn);
        SensorManager.sensor = sensor;
        Activity screen = Robolectric.buildActivity(DetailActivity.class).setup().get();
        idle();
        // These are the same numbers as in SensorRulesTest: 100 °F condensing against 95 °F gives
        // subcool 5 and superheat -5, shown here in °F with two decimals.
        assertEquals(sensor.getTemperatureString() + ", subcool: 5.00 °F, superheat: -5.00 °F", DetailActivity.tvTemperature.getText().toString());

        DetailActivity.btnDisconnect.performClick();
        idle();
        // Disconnect must also clear the connected and selected flags and drop the sensor from
        // SensorManager.sensors, not only finish the screen.
        assertTrue(screen.isFinishing());
        assertFalse(sensor.isConnected || sensor.isSelected);
        assertFalse(SensorManager.sensors.contains(sensor));
    }

    @Test
    public void compareShowsEachPickedSensorOnItsSide() {
        Sensor first = connect(standIn);
        StandInSensor other = new StandInSensor("00:11:22:33:44:02", "Line 2", "A5678", false);
        other.pressurePsi = 60;
        other.temperatureC = 30;
        Sensor second = connect(other);
        // CompareActivity is built from the intent that ConnectActivity's side-by-side action
        // started, so it gets what that action passes.
        Activity list = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_side_by_side);
        ActivityController<CompareActivity> compare = Robolectric.buildActivity(CompareActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        CompareActivity screen = compare.get();
        idle();
        screen.spnSensors1.setSelection(1); // Line 2 on the left
        screen.spnSensors2.setSelection(0); // Line 1 on the right
        idle();
        assertEquals(second.getPressureString(), screen.tvPressure1.getText().toString());
        assertEquals(second.getTemperatureString(), screen.tvTemperature1.getText().toString());
        assertEquals(first.getPressureString(), screen.tvPressure2.getText().toString());
        assertEquals(first.getTemperatureString(), screen.tvTemperature2.getText().toString());

        compare.pause().resume(); // left briefly, the picks unchanged
        other.pressurePsi = 61;
        other.advance(1000);
        idle();
        assertEquals(second.getPressureString(), screen.tvPressure1.getText().toString());
        assertTrue(screen.tvPressure1.getText().toString().startsWith("61"));
    }

    @Test
    public void sensorSetupIsKeptForTheSerialAndSendsTheUpdateRate() {
        SensorManager.sensor = connect(standIn);
        Activity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        shadowOf(detail).clickMenuItem(R.id.actionSensorsetting);
        // The settings screen is built from the intent started by DetailActivity's sensor-setting
        // menu item.
        SensorSettingsActivity screen = Robolectric.buildActivity(SensorSettingsActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        idle();
        // The form is filled as a user would fill it. The lower alarm field is left empty while
        // its alarm is off, and saving must accept that.
        screen.txtMaximumPressure.setText("500");
        screen.chkIsUpperAlarmEnabled.performClick();
        screen.txtUpperAlarmPressure.setText("300");
        screen.txtLowerAlarmPressure.setText(""); // its alarm is off
        screen.spnCoolant.setSelection(1); // R-410a
        screen.chkHighPrecisionMode.performClick();
        screen.spnUpdateRate.setSelection(2); // 1 minute
        idle();
        // Saving finishes the screen, sends the chosen rate to the device (60 s for 1 minute) and
        // stores the settings under the serial, where a new Sensor with serial A1234 reads them
        // back.
        shadowOf(screen).clickMenuItem(R.id.action_settings_save);
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(60, standIn.updateRateS);
        Sensor sensor = SensorManager.sensor;
        assertTrue(sensor.hasUpperAlarm && sensor.highPrecisionMode);
        assertEquals(500, sensor.maximumPressure, 0);
        assertEquals(300, sensor.upperAlarmPressure, 0);
        assertEquals("R-410a", sensor.coolant);

        Sensor fresh = new Sensor();
        fresh.serialNumber = "A1234";
        fresh.loadSettings(app);
        assertTrue(fresh.hasUpperAlarm);
        assertEquals(300, fresh.upperAlarmPressure, 0);
        assertEquals("R-410a", fresh.coolant);
    }

    @Test
    public void savedLogFileIsRenamedThenSwipedAwayAndDeleted() {
        DataLogActivity screen = downloadLogs();
        screen.fileRenameInput.setText("pump test");
        // downloadLogs leaves the naming dialog open, and Save uses the typed name.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Save"
        idle();
        File dir = new File(app.getFilesDir(), "DLFiles");
        // The file is stored as the serial, an underscore and the given name, while the row shows
        // the name without the serial.
        assertArrayEquals(new String[]{"A1234_pump test.csv"}, dir.list());
        TableRow row = screen.findViewById(R.id.datalogRow1);
        assertEquals("pump test.csv", ((TextView) row.findViewById(R.id.fileName)).getText().toString());

        // A leftward swipe on the row asks for confirmation, naming the file.
        swipe(row);
        assertEquals("Are you sure you want to delete file: pump test.csv", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Delete"
        idle();
        assertEquals(0, dir.list().length);
        // With the only file gone, the empty-list row shows and the file's row is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.datalogRowEmpty).getVisibility());
        assertEquals(View.INVISIBLE, row.getVisibility());
    }

    @Test
    public void tappedLogFileOpensAsATable() {
        standIn.pressurePsi = 30;
        DataLogActivity list = downloadLogs();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // keep the offered name
        idle();
        list.findViewById(R.id.datalogRow1).performClick();
        DataLogFileViewActivity screen = Robolectric.buildActivity(DataLogFileViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        TableLayout table = screen.findViewById(R.id.logReportTable);
        assertEquals(4, table.getChildCount()); // header and three records
        assertEquals("#", cell(table, 0, R.id.logNum));
        assertEquals("P (psi)", cell(table, 0, R.id.logPres));
        // The header hides the temperature column for this log, so only the number and pressure
        // columns are checked.
        assertEquals(View.GONE, table.getChildAt(0).findViewById(R.id.logTemp).getVisibility());
        assertEquals("3", cell(table, 3, R.id.logNum));
        assertEquals("30", cell(table, 3, R.id.logPres));
    }

    @Test
    public void scrollingPastA200LineFileLoadsNothingMore() throws Exception {
        // 199 records plus a header make exactly 200 lines, one full chunk, so after the first
        // read the viewer cannot yet tell that the file has ended.
        String[] rows = new String[199];
        for (int i = 0; i < rows.length; i++)
            rows[i] = (i + 1) + ",'12/17/2026 10:00:00.000',25.5";
        DataLogFileViewActivity screen = openLog("#,Date,P (psi)", rows);
        TableLayout table = screen.findViewById(R.id.logReportTable);
        assertEquals(200, table.getChildCount()); // header and 199 records, the whole file
        assertFalse(screen.fullFileLoaded); // a full chunk of 200 lines leaves the listener armed

        ScrollView scroll = screen.findViewById(R.id.tableScrollView);
        // Scrolling to the bottom of the table only moves the view. The scroll-changed dispatch
        // below is what reaches the listener.
        scroll.scrollTo(0, table.getBottom()); // to the end of the laid-out table
        // What a frame drawn after the scroll would do (Robolectric draws none): the listener
        // asks for the next chunk, which has no lines.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
        // The empty chunk marks the file as fully loaded and adds no rows, so the last row is
        // still record 199.
        assertTrue(screen.fullFileLoaded);
        assertEquals(200, table.getChildCount());
        assertEquals("199", cell(table, 199, R.id.logNum));
    }

    @Test
    public void bothBoxesChartPressureOnTopAfterATemperatureOnlyChart() throws Exception {
        // This covers a saved mode of temperature only: choosing both must still put pressure on
        // top and temperature below.
        Globals.lastCurrentRecordMode = 1; // the screen was last closed showing temperature only
        DataLogFileViewActivity screen = openLog("#,Date,P (psi),T (F)",
                "1,'12/17/2026 10:00:00.000',25.5,70.1", "2,'12/17/2026 10:00:01.000',26.5,71.1");
        shadowOf(screen).clickMenuItem(R.id.action_graph);
        idle();
        // The graph first follows the saved mode, so temperature 70.1 is on the top chart.
        assertEquals(70.1f, chartValues(screen, R.id.topChartView)[0], 0.001f);

        CheckBox pressure = screen.findViewById(R.id.leftCheckbox);
        pressure.setChecked(false); // temperature only, now from the boxes
        pressure.setChecked(true); // both
        idle();
        // In both mode, pressure is on the top chart and temperature on the bottom chart, which is
        // made visible.
        assertArrayEquals(new float[]{25.5f, 26.5f}, chartValues(screen, R.id.topChartView), 0.001f);
        assertArrayEquals(new float[]{70.1f, 71.1f}, chartValues(screen, R.id.bottomChartView), 0.001f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomChartView).getVisibility());
    }

    /** The log file A1234_test.csv, written with these lines and opened in the viewer. */
    private DataLogFileViewActivity openLog(String header, String... rows) throws Exception {
        // The file sits in DLFiles with the A1234_ prefix, as saved logs do. Its path goes into
        // Globals.activeDataLogFileName because the viewer is built without an intent.
        File file = new File(new File(app.getFilesDir(), "DLFiles"), "A1234_test.csv");
        file.getParentFile().mkdirs();
        // Every line, the last included, ends with a newline.
        Files.write(file.toPath(), (header + "\n" + String.join("\n", rows) + "\n").getBytes());
        Globals.activeDataLogFileName = file.getAbsolutePath();
        DataLogFileViewActivity screen = Robolectric.buildActivity(DataLogFileViewActivity.class).setup().get();
        idle();
        return screen;
    }

    /** The y values of the one series the chart shows. */
    private static float[] chartValues(Activity screen, int chartId) {
        // Fails unless the chart has exactly one data set, then copies that set's entry y values
        // in order.
        List<LineDataSet> sets = ((LineChart) screen.findViewById(chartId)).getLineData().getDataSets();
        assertEquals(1, sets.size());
        float[] values = new float[sets.get(0).getEntries().size()];
        for (int i = 0; i < values.length; i++)
            values[i] = sets.get(0).getEntries().get(i).getY();
        return values;
    }

    private DataLogActivity downloadLogs() {
        return AppHost.downloadLogs(standIn);
    }

    /**
     * The text of the given view in a table row, where row 0 is the header.
     */
    private static String cell(TableLayout table, int row, int id) {
        return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** A finger drawn 200 px to the left across the view, then lifted. */
    private static void swipe(View view) {
        // Drags from x 300 to x 100 at height 10, then runs idle() so the swipe's handling
        // completes.
        AppHost.swipe(view, 300, 100, 10);
        idle();
    }
}
