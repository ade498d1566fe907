/*
 * Shows one CSV data log either as a table or as line charts of its pressure and temperature
 * values, depending on which series the header names. The table is filled in chunks of up to 200
 * file lines: a background task rereads the file from the top, skips the lines already shown, and
 * builds rows that the UI thread then appends. The chart path reads the whole file, works out the
 * record mode from the header and the two checkboxes, and parses entries into one or two data
 * sets. Fields such as fileLoaded, chartLoaded, loadingView, isLoadingLogs and totalLogsLoaded are
 * shared by the tasks, the menu and the scroll listener. The selected series and the visible view
 * are written to Globals in onDestroy and read back when the menu is next created.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.utilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataLogFileViewActivity extends AppCompatActivity implements OnTaskCompleted {
    MenuItem graphIcon;
    MenuItem infoIcon;
    MenuItem fileIcon;
    /**
     * Set only by toggleViews. It decides whether sharing sends a chart screenshot or the CSV
     * file, and it is saved to Globals on destroy.
     */
    boolean graphIsShowing = false;
    /**
     * The series currently chosen for the chart, compared with the record mode ordinals, or -1
     * when no checkbox selects anything and the charts are cleared.
     */
    int currentRecordMode = -1;
    /**
     * The series the file holds, taken from the header by getDataRecordedMode. Values below the
     * Both ordinal are treated as single-series files.
     */
    int startingRecordMode = -1;
    /**
     * Becomes true after the first partial load finishes, so returning to the table does not start
     * another load from the top.
     */
    boolean fileLoaded = false;
    /**
     * True once the data sets can serve every later mode change without reparsing.
     */
    boolean chartLoaded = false;
    /**
     * Set by readFilePartial when a read returns fewer than 200 new lines. From then on the scroll
     * listener stops asking for more.
     */
    public boolean fullFileLoaded;
    /**
     * Time of the first data line and the gap between the first two. The axis formatters turn an
     * entry's x index back into a clock time with these.
     */
    long startTimeMs = 0;
    long intervalMs = 0;
    /**
     * Hold the first and second series built by loadChart. showRecordMode reattaches them to the
     * charts when the mode changes.
     */
    LineDataSet dataSetOne;
    LineDataSet dataSetTwo;
    /**
     * True while either load task runs. The graph and file menu actions are ignored during that
     * time so the two views are not loaded at once.
     */
    private boolean loadingView = false;
    public String fileName;
    public String fileDisplayName;
    /**
     * fileLines holds only the latest chunk read for the table. fileLinesGraph holds every line of
     * the file for the chart.
     */
    public String[] fileLines;
    public String[] fileLinesGraph;
    /**
     * Rows built in the background that wait for onPostExecute to add them to logTable on the UI
     * thread.
     */
    ArrayList<TableRow> tableRows = new ArrayList<>();
    private TableLayout logTable;
    private View progressOverlay;
    private LayoutInflater inflater;
    /**
     * The header from the first chunk, kept so later chunks, which no longer contain it, can still
     * work out the record mode.
     */
    String headerLine = "";
    /**
     * How many file lines, header included, have already become rows. readFilePartial skips this
     * many lines before collecting the next chunk.
     */
    int totalLogsLoaded = 0;
    /**
     * Set by the scroll listener before it starts a task and cleared when the task finishes, so
     * repeated scroll events start only one load.
     */
    boolean isLoadingLogs = false;

    /**
     * Both are recreated each time the dialog is shown. The send actions read the recipient from
     * the current input.
     */
    AlertDialog.Builder emailFileDialog;
    EditText emailFileInput;
    final Activity thisActivity = this;

    public enum ViewMode {FILE, GRAPH}


    /**
     * Loads the next table chunk. Reading and row building run in doInBackground, and the rows are
     * attached in onPostExecute on the UI thread.
     */
    class LoadLogsPartialTask extends AsyncTask<Void, Integer, String> {
        private OnTaskCompleted listener;

        public LoadLogsPartialTask(OnTaskCompleted listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Marks a load as running before the overlay appears, so menu taps during the load are
            // ignored.
            loadingView = true;
            super.onPreExecute();
            Utilities.animateView(progressOverlay, View.VISIBLE, 1, 200);
        }

        @Override
        protected String doInBackground(Void... params) {
            // readFilePartial must fill fileLines first, because populateTable builds its rows
            // from that array.
            readFilePartial();
            populateTable();
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            //shouldn't be called
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Moves the rows into the table in file order, emptying the list so the next chunk
            // starts from nothing.
            while (tableRows.size() > 0) {
                logTable.addView(tableRows.get(0));
                tableRows.remove(0);
            }

            Utilities.animateView(progressOverlay, View.VISIBLE, 0, 200);

            // Clears both guards, which lets the scroll listener and the menu start new loads
            // again.
            isLoadingLogs = false;
            fileLoaded = true;
            loadingView = false;
        }


    }

    /**
     * Reads the whole file in the background, then on the UI thread picks the series and switches
     * to the chart.
     */
    class LoadLogsFullTask extends AsyncTask<Void, Integer, String> {
        private OnTaskCompleted listener;

        public LoadLogsFullTask(OnTaskCompleted listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingView = true;
            // Hides the table while the chart loads, so only the overlay with its chart status
            // text is visible.
            findViewById(R.id.tableScrollView).setVisibility(View.GONE);
            TextView status = (TextView)progressOverlay.findViewById(R.id.textStatus);
            status.setText("Loading chart...");
            Utilities.animateView(progressOverlay, View.VISIBLE, 1, 200);
        }

        @Override
        protected String doInBackground(Void... params) {
            readFileFull();
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            //shouldn't be called
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Needs fileLinesGraph, so it can only run after doInBackground has read the file.
            updateActiveRecordMode();

            toggleViews(ViewMode.GRAPH);
            Utilities.animateView(progressOverlay, View.VISIBLE, 0, 200);

            loadingView = false;
        }


    }

    /**
     * The first call starts the partial load. The table is shown at once, and rows appear when the
     * task finishes.
     */
    public void showFileView(){
        if(!fileLoaded) {
            new LoadLogsPartialTask(this).execute();
        }
        toggleViews(ViewMode.FILE);
        updateMenuShowingFile();
    }

    /**
     * While the chart is visible, the menu offers the table icon instead of the chart icon.
     */
    private void updateMenuShowingChart(){
        fileIcon.setVisible(true);
        graphIcon.setVisible(false);
    }

    /**
     * Captures the window holding the chart into a PNG in the external cache and mails it to the
     * address typed in the dialog. Any exception ends the method quietly, with no message to the
     * user.
     */
    private void emailChartAction(){
        Bitmap bitmap = getScreenShot(findViewById(R.id.chartLayout));
        File screenshotFile = null;
        String extension = ".png";
        try {
            // createTempFile adds generated characters between the display name and ".png". It
            // throws if the prefix is shorter than three characters, and the catch below absorbs
            // that.
            screenshotFile = File.createTempFile(fileDisplayName, extension, getApplicationContext().getExternalCacheDir());
            FileOutputStream fOut = new FileOutputStream(screenshotFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            // Makes the file readable by every user id, not only this app's, so the process that
            // sends the mail can open it.
            screenshotFile.setReadable(true, false);

            String sub = getString(R.string.app_name) + " Data Log Chart";
            Utilities.SendEmailASyncTask email = new Utilities.SendEmailASyncTask(getApplicationContext(),
                    screenshotFile.getPath(), fileDisplayName + ".png",
                    emailFileInput.getText().toString(), sub);
            email.execute();

        }
        catch (Exception e) {

        }
    }

    /**
     * Share needs a network connection and returns true itself. The chart and table items do
     * nothing while a load runs; otherwise they switch views and fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            if(!Utilities.hasInternetConnection(getApplicationContext()))
                Toast.makeText(getApplicationContext(), R.string.INTERNET_CON_REQUIRED, Toast.LENGTH_SHORT).show();
            else {
                // The visible view picks the attachment: the CSV when the table shows, a
                // screenshot when the chart shows.
                if (graphIsShowing) {
                    showEmailFileDialog(false);
                } else {
                    showEmailFileDialog(true);
                }
            }
            return true;
        }
        else if(id == R.id.action_graph){
            if(loadingView)
                return true;
            showChart();
        }
        else if(id == R.id.action_info){
            showHelpView();
        }
        else if(id == R.id.action_file){
            if(loadingView)
                return true;
            showFileView();
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateMenuShowingFile() {
        graphIcon.setVisible(true);
        fileIcon.setVisible(false);
    }

    /**
     * Prepares both charts' x axes and starts the full load. Each formatter reads startTimeMs and
     * intervalMs when it draws, so values set later by loadChart still apply. Entries use the file
     * line index as x, starting at 1; for example, with a 500 ms interval, x = 3 is shown as the
     * start time plus 2 × 500 = 1000 ms.
     */
    private void readChartData(){
        LineChart topChart = (LineChart) findViewById(R.id.topChartView);
        topChart.getLegend().setEnabled(false);
        topChart.getXAxis().setLabelRotationAngle(45);
        topChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        topChart.setExtraBottomOffset(5);
        topChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                long thisDate = startTimeMs + (long)((value - 1) * intervalMs);
                // "hh" is the 12-hour clock and the pattern has no AM/PM marker, so morning and
                // evening times are labelled the same way.
                SimpleDateFormat s = new SimpleDateFormat("hh:mm:ss.SSS");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(thisDate);
                return s.format(cal.getTime());
            }
        });

        LineChart bottomChart = (LineChart) findViewById(R.id.bottomChartView);
        bottomChart.getLegend().setEnabled(false);
        bottomChart.getXAxis().setLabelRotationAngle(45);
        bottomChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        bottomChart.setExtraBottomOffset(5);
        bottomChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                long thisDate = startTimeMs + (long)((value - 1) * intervalMs);
                SimpleDateFormat s = new SimpleDateFormat("hh:mm:ss.SSS");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(thisDate);
                return s.format(cal.getTime());
            }
        });

        // The formatters are installed before the task starts, so they are in place when the data
        // first draws.
        new LoadLogsFullTask(this).execute();
    }

    private void showChart(){
        // The full file is read until a chart holds all of its series. Later switches just show
        // the chart layout again.
        if(!chartLoaded){
            readChartData();
        }
        else{
            toggleViews(ViewMode.GRAPH);
        }
        // The menu is switched at once, even though the chart may still be loading in the
        // background.
        updateMenuShowingChart();
    }

    /**
     * Labels the checkboxes with the header's column names. The left label is blue, to match the
     * first data set.
     */
    private void setUpCheckBoxes(String columnOne, String columnTwo){
        TextView tv = (TextView)findViewById(R.id.leftCheckboxLabel);
        tv.setText(columnOne);
        tv.setTextColor(Color.BLUE);

        LinearLayout rightLayout = (LinearLayout)findViewById(R.id.rightCheckboxLayout);
        // Single-series files need only the left checkbox, so the right one is hidden.
        if(startingRecordMode < Globals.DataLog_RecordMode.Both.ordinal()){
            rightLayout.setVisibility(View.GONE);

            // In the temperature-only mode the single label turns green to match the temperature
            // line.
            if(startingRecordMode == Globals.DataLog_RecordMode.Temperature.ordinal()){
                tv.setTextColor(Color.GREEN);
            }

        }else{
            TextView tv2 = (TextView)findViewById(R.id.rightCheckboxLabel);
            tv2.setText(columnTwo);
            tv2.setTextColor(Color.GREEN);
        }
    }

    /**
     * Works out the record mode from the full file's header, then picks the series to draw. A
     * value saved in Globals by a previous instance wins once and is reset to -1, so it only
     * affects the first load after recreation. Otherwise the checkboxes decide: for a two-series
     * file the left box means pressure and the right box temperature. For example, with only the
     * right box checked the mode is Temperature, and with neither it is -1.
     */
    private void updateActiveRecordMode(){
        startingRecordMode =
                getDataRecordedMode(fileLinesGraph[0].split(","));

        CheckBox left = (CheckBox)findViewById(R.id.leftCheckbox);
        CheckBox right = (CheckBox)findViewById(R.id.rightCheckbox);

        // Only the mode value is restored here. The checkboxes themselves are not changed to match
        // it.
        if(Globals.lastCurrentRecordMode != -1){
            currentRecordMode = Globals.lastCurrentRecordMode;
            Globals.lastCurrentRecordMode = -1;
        }
        else{
            if(startingRecordMode == Globals.DataLog_RecordMode.Pressure.ordinal()){
                if(left.isChecked()){
                    currentRecordMode = Globals.DataLog_RecordMode.Pressure.ordinal();
                }else{
                    currentRecordMode = -1;
                }
            }
            else if(startingRecordMode == Globals.DataLog_RecordMode.Temperature.ordinal()){
                if(left.isChecked()){
                    currentRecordMode = Globals.DataLog_RecordMode.Temperature.ordinal();
                }else{
                    currentRecordMode = -1;
                }
            }
            else if(startingRecordMode == Globals.DataLog_RecordMode.Both.ordinal()){
                if(left.isChecked() && right.isChecked()){
                    currentRecordMode = Globals.DataLog_RecordMode.Both.ordinal();
                }else if(left.isChecked()){
                    currentRecordMode = Globals.DataLog_RecordMode.Pressure.ordinal();
                }else if(right.isChecked()){
                    currentRecordMode = Globals.DataLog_RecordMode.Temperature.ordinal();
                }else{
                    currentRecordMode = -1;
                }
            }
        }

        // Always redraws, either reusing the built data sets or parsing the file again.
        loadChart();
    }

    /**
     * Removes all data sets from both charts, then adds back the ones the current mode needs. No
     * entries are parsed again.
     */
    private void showRecordMode(){
        LineChart topChart = (LineChart) findViewById(R.id.topChartView);

        if(topChart.getLineData() != null)
            topChart.getLineData().clearValues();

        LineChart bottomChart = (LineChart) findViewById(R.id.bottomChartView);

        if(bottomChart.getLineData() != null)
            bottomChart.getLineData().clearValues();

        if(startingRecordMode == Globals.DataLog_RecordMode.Both.ordinal()){
            if(currentRecordMode == Globals.DataLog_RecordMode.Both.ordinal()){
                bottomChart.setVisibility(View.VISIBLE);

                topChart.getLineData().addDataSet(dataSetOne);
                bottomChart.getLineData().addDataSet(dataSetTwo);
            }
            else if(currentRecordMode > -1){
                bottomChart.setVisibility(View.GONE);

                // The temperature mode selects the second data set, which holds temperature when
                // both were recorded.
                if(currentRecordMode == Globals.DataLog_RecordMode.Temperature.ordinal()){
                    topChart.getLineData().addDataSet(dataSetTwo);
                }
                else{
                    topChart.getLineData().addDataSet(dataSetOne);
                }
            }
            else{
                bottomChart.setVisibility(View.GONE);
            }
        }
        else{
            bottomChart.setVisibility(View.GONE);
            if(currentRecordMode != -1) {
                topChart.getLineData().addDataSet(dataSetOne);
            }
        }

        // Both charts must be notified and redrawn, because either may have lost or gained a data
        // set.
        topChart.notifyDataSetChanged();
        topChart.invalidate();
        bottomChart.notifyDataSetChanged();
        bottomChart.invalidate();
    }

    /**
     * Removes all data from both charts. loadChart uses this when no series is selected.
     */
    private void clearChartData(){
        LineChart c = (LineChart) findViewById(R.id.topChartView);
        LineChart c2 = (LineChart) findViewById(R.id.bottomChartView);

        c.clear();
        c.invalidate();

        c2.clear();
        c2.invalidate();
    }

    private void loadChart(){
        // Once loaded, the data sets are only shown or hidden by mode. The file's lines are not
        // parsed again.
        if(chartLoaded){
            showRecordMode();
        }
        else {
            LineChart c = (LineChart) findViewById(R.id.topChartView);
            c.getDescription().setText("");

            LineChart c2 = (LineChart) findViewById(R.id.bottomChartView);
            c2.getDescription().setText("");

            if (currentRecordMode != -1) {
                List<Entry> entriesOne = new ArrayList<>();
                List<Entry> entriesTwo = new ArrayList<>();

                String header = fileLinesGraph[0];
                String[] headerSplit = header.split(",");
                String columnOne = headerSplit[2];
                String columnTwo = "";
                // In the both-series mode the second value name is header column 3.
                if (startingRecordMode == Globals.DataLog_RecordMode.Both.ordinal()) {
                    columnTwo = headerSplit[3];
                }

                setUpCheckBoxes(columnOne, columnTwo);

                // x is the line index i, so a skipped line leaves a gap in x rather than shifting
                // the later points.
                for (int i = 1; i < fileLinesGraph.length; i++) {
                    String[] columns = fileLinesGraph[i].split(",");

                    //remove double quotes
                    for (int n = 0; n < columns.length; n++) {
                        columns[n] = columns[n].replaceAll("\"", "");
                    }

                    // The first line with fewer than three columns ends the whole parse, including
                    // a blank trailing line.
                    if (columns.length < 3) {
                        break;
                    }

                    if (columns[2].contains("**"))
                        continue; //invalid, skip

                    // The time column may be wrapped in apostrophes, which must be removed before
                    // it is parsed with the data log date pattern.
                    String thisDate = columns[1].replaceAll("'", "");

                    try {
                        // The first data line fixes the time origin and the axis minimum of 1. The
                        // second line gives the interval used for every label.
                        if (i == 1) {
                            Date startDate = new SimpleDateFormat(Globals.DATE_TIME_FORMAT_DATA_LOG, Locale.getDefault()).parse(thisDate);
                            startTimeMs = startDate.getTime();
                            c.getXAxis().setAxisMinimum(i);
                            c2.getXAxis().setAxisMinimum(i);

                            // With exactly one data line, nothing sets the interval later. The
                            // axis then spans 1 to 6 with 5000 ms steps so labels can still be
                            // computed.
                            if (fileLinesGraph.length == 2) {
                                //initial view shows five seconds if only one data point.
                                c.getXAxis().setAxisMaximum(i + 5);
                                c2.getXAxis().setAxisMaximum(i + 5);
                                intervalMs = 5000; //fake value so chart can draw while only one data point
                            }
                        } else if (i == 2) {
                            Date startDate = new SimpleDateFormat(Globals.DATE_TIME_FORMAT_DATA_LOG, Locale.getDefault()).parse(thisDate);
                            intervalMs = startDate.getTime() - startTimeMs;
                        }

                        // Uses the default locale's number format, so the joined text is read with
                        // that locale's separators, and values keep at most two fraction digits.
                        DecimalFormat dec = (DecimalFormat) NumberFormat.getInstance();
                        dec.setMaximumFractionDigits(2);

                        // Single-series path. colIndex starts at column 2; for a two-series file
                        // viewed as temperature, the unsplit layout puts that value in column 3.
                        if (currentRecordMode < Globals.DataLog_RecordMode.Both.ordinal()) {
                            int colIndex = 2; //pressure in this case
                            if (startingRecordMode == Globals.DataLog_RecordMode.Both.ordinal() &&
                                    currentRecordMode == Globals.DataLog_RecordMode.Temperature.ordinal())
                                colIndex = 3;

                            if (startingRecordMode != Globals.DataLog_RecordMode.Both.ordinal()) {
                                //from stored location, not a locale specific location
                                if (columns.length > 3) {
                                    Entry entry = new Entry(i, dec.parse(columns[colIndex].concat("," + columns[colIndex + 1])).floatValue());
                                    entriesOne.add(entry);
                                } else {
                                    Entry entry = new Entry(i, dec.parse(columns[colIndex]).floatValue());
                                    entriesOne.add(entry);
                                }
                            } else {
                                // In a two-series row with both values split, the columns are
                                // number, time, p, p, t, t. Temperature therefore starts at column
                                // 4 rather than 3.
                                if (columns.length > 4) {
                                    if (currentRecordMode == Globals.DataLog_RecordMode.Temperature.ordinal()) {
                                        colIndex = 4;
                                    }
                                    Entry entry = new Entry(i, dec.parse(columns[colIndex].concat("," + columns[colIndex + 1])).floatValue());
                                    entriesOne.add(entry);
                                } else {
                                    Entry entry = new Entry(i, dec.parse(columns[colIndex]).floatValue());
                                    entriesOne.add(entry);
                                }
                            }
                        } else {
                            // Both series at once: a split row gives pressure from columns 2–3 and
                            // temperature from columns 4–5, while an unsplit row gives them from
                            // columns 2 and 3.
                            if(columns.length > 4) {
                                Entry entry = new Entry(i, dec.parse(columns[2].concat("," + columns[3])).floatValue());
                                entriesOne.add(entry);

                                Entry entry2 = new Entry(i, dec.parse(columns[4].concat("," + columns[5])).floatValue());
                                entriesTwo.add(entry2);
                            }
                            else {
                                Entry entry = new Entry(i, dec.parse(columns[2]).floatValue());
                                entriesOne.add(entry);
                                Entry entry2 = new Entry(i, dec.parse(columns[3]).floatValue());
                                entriesTwo.add(entry2);
                            }
                        }
                    } catch (Exception ex) {
                        // A line that fails to parse is only logged. It leaves no entry, or only
                        // the entries added before the failure.
                        Log.e("Parsing exception", ex.getMessage(), ex);
                    }
                }

                // The set is labelled with the first header column even when it carries
                // temperature. The legend is disabled, so the label is not shown.
                dataSetOne = new LineDataSet(entriesOne, columnOne);
                LineData dataOne = new LineData();
                dataSetOne.setCircleRadius(1);
                dataOne.addDataSet(dataSetOne);

                // A single series is green for temperature and blue otherwise, and the bottom
                // chart is hidden.
                if (currentRecordMode < Globals.DataLog_RecordMode.Both.ordinal()) {
                    if (currentRecordMode == Globals.DataLog_RecordMode.Temperature.ordinal()) {
                        dataSetOne.setCircleColor(Color.GREEN);
                        dataSetOne.setColor(Color.GREEN);
                    } else {
                        dataSetOne.setColor(Color.BLUE);
                        dataSetOne.setCircleColor(Color.BLUE);
                    }

                    c2.setVisibility(View.GONE);
                } else {
                    // Two series: pressure goes blue in the top chart and temperature green in the
                    // bottom chart. Their values are printed with two decimals.
                    dataSetOne.setColor(Color.BLUE);
                    dataSetOne.setCircleColor(Color.BLUE);

                    LineData dataTwo = new LineData();
                    dataSetTwo = new LineDataSet(entriesTwo, columnTwo);
                    dataSetTwo.setCircleRadius(0);
                    dataSetTwo.setColor(Color.GREEN);
                    dataSetTwo.setCircleColor(Color.GREEN);
                    dataTwo.addDataSet(dataSetTwo);
                    c2.setVisibility(View.VISIBLE);
                    c2.setData(dataTwo);
                    c2.notifyDataSetChanged();
                    c2.invalidate();

                    c2.getLineData().setValueFormatter(new IValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            return String.format("%.2f", value);
                        }
                    });
                }

                c.setData(dataOne);
                c.notifyDataSetChanged();
                c.invalidate();

                c.getLineData().setValueFormatter(new IValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return String.format("%.2f", value);
                    }
                });

                // A two-series file parsed for one series only is parsed again on the next
                // change, so that dataSetOne and dataSetTwo hold pressure and temperature.
                chartLoaded = currentRecordMode == Globals.DataLog_RecordMode.Both.ordinal() || startingRecordMode < Globals.DataLog_RecordMode.Both.ordinal();
            }

            else{
                // nothing selected, clear the charts
                clearChartData();
            }
        }
    }

    /**
     * Captures the view's whole root view, not only the passed view. The cache bitmap is copied
     * before the cache is turned off, so the returned bitmap stays valid after that.
     */
    public static Bitmap getScreenShot(View view) {
        View screenView = view.getRootView();
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    private void showHelpView(){
        Intent i = new Intent(this, DataLogGraphInfo.class);
        startActivity(i);
    }

    /**
     * Unregisters the receiver registered in onCreateOptionsMenu. It saves the chosen series and
     * the visible view for the next instance, then deletes the external cache, where chart
     * screenshots are written.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
        Globals.lastCurrentRecordMode = currentRecordMode;
        Globals.graphWasShowing = graphIsShowing;

        trimCache(getApplicationContext());
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false.
     * The null check guards only the walk; the final delete always runs on dir, so callers pass a
     * non-null file.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Removes the external cache directory itself as well as its contents. Any exception is
     * ignored.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new dialog and input field on every call. An invalid address opens a fresh, empty
     * dialog with the same isFile choice and shows a toast. isFile is final so the click listener
     * can read it.
     */
    private void showEmailFileDialog(final boolean isFile) {
        String dialogTitle = "Send File";
        if (!isFile)
            dialogTitle = "Send Chart Screenshot";
        emailFileDialog =
                new AlertDialog.Builder(this)
                        .setTitle(dialogTitle)
                        .setMessage("Enter recipient e-mail address.")
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String emailFileText = emailFileInput.getText().toString();
                                if (Utilities.isValidEmail(emailFileText)) {
                                    if (isFile)
                                        emailFileAction();
                                    else
                                        emailChartAction();
                                } else {
                                    showEmailFileDialog(isFile);
                                    Toast.makeText(getApplicationContext(), "Invalid e-mail. Please try again", Toast.LENGTH_SHORT).show();
                                }
                            }

                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        });

        emailFileInput = new EditText(this);
        emailFileInput.setGravity(Gravity.CENTER_HORIZONTAL);
        emailFileInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        emailFileInput.setLayoutParams(lp);

        emailFileDialog.setView(emailFileInput);
        emailFileDialog.show();
    }


    /**
     * Sets the action bar icons and keeps the chart, info and file items, which showChart and
     * showFileView need. For that reason the first view is chosen here, from
     * Globals.graphWasShowing, rather than in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sharereport, menu);

        IconDrawable d = new IconDrawable(this, Iconify.IconValue.fa_envelope_o);
        d.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.action_share).setIcon(d.colorRes(R.color.ab_icon).actionBarSize());

        IconDrawable d2 = new IconDrawable(this, Iconify.IconValue.fa_line_chart);
        d2.setStyle(Paint.Style.FILL);
        graphIcon = menu.findItem(R.id.action_graph).setIcon(d2.colorRes(R.color.ab_icon).actionBarSize());

        IconDrawable d3 = new IconDrawable(this, Iconify.IconValue.fa_info_circle);
        d3.setStyle(Paint.Style.FILL);
        infoIcon = menu.findItem(R.id.action_info).setIcon(d3.colorRes(R.color.ab_icon).actionBarSize());
        infoIcon.setVisible(true);

        IconDrawable d4 = new IconDrawable(this, Iconify.IconValue.fa_table);
        d4.setStyle(Paint.Style.FILL);
        fileIcon = menu.findItem(R.id.action_file).setIcon(d4.colorRes(R.color.ab_icon).actionBarSize());

        if(Globals.graphWasShowing)
            showChart();
        else
            showFileView();

        // Paired with the unregister call in onDestroy.
        registerReceiver(mGattUpdateReceiver, Globals.getGattUpdateIntentFilter());

        return true;
    }

    /**
     * Attaches the log file at fileName, named after the display name with ".csv", and mails it to
     * the address typed in the dialog.
     */
    private void emailFileAction() {
        String sub = getString(R.string.app_name) + " Data Log";
        Utilities.SendEmailASyncTask email = new Utilities.SendEmailASyncTask(getApplicationContext(),
                fileName, fileDisplayName + ".csv", emailFileInput.getText().toString(), sub);
        email.execute();
    }

    @Override
    public void onTaskCompleted() {

    }

    /**
     * Collects every line joined by "\n", then splits on optional CR plus LF into fileLinesGraph.
     * After an IOException the error is logged, the overlay call runs, and fileLinesGraph keeps
     * its earlier value.
     */
    private void readFileFull() {
        String aBuffer = "";
        try {
            File myFile = new File(fileName);
            FileInputStream fIn = new FileInputStream(myFile);
            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));
            String aDataRow = "";
            while ((aDataRow = myReader.readLine()) != null) {
                aBuffer += aDataRow + "\n";
            }
            myReader.close();

            fileLinesGraph = aBuffer.split("\\r?\\n");
        } catch (IOException e) {
            Log.e("Error", "Error reading file");
            Utilities.animateView(progressOverlay, View.GONE, 0, 200);
        }
    }

    private void readFilePartial() {
        String aBuffer = "";
        try {
            File myFile = new File(fileName);
            FileInputStream fIn = new FileInputStream(myFile);
            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));
            String aDataRow = "";
            int currentLoad = 0;
            int currentLine = 0;
            while ((aDataRow = myReader.readLine()) != null && currentLoad < 200) {
                if(currentLine >= totalLogsLoaded) {
                    aBuffer += aDataRow + "\n";
                    currentLoad++;
                }

                currentLine++;
            }
            // Fewer than 200 new lines means the end of the file was reached, which stops the
            // scroll listener from loading more. If exactly 200 lines remain, this stays false
            // until a later call finds fewer, and that call loads no lines.
            if(currentLoad < 200)
                fullFileLoaded = true;

            myReader.close();
            // Splitting the empty buffer would give one empty string, so an empty array is used
            // and populateTable adds no rows.
            fileLines = currentLoad == 0 ? new String[0] : aBuffer.split("\\r?\\n");
        } catch (IOException e) {
            Log.e("Error", "Error reading file");
            Utilities.animateView(progressOverlay, View.GONE, 0, 200);
        }
    }

    private void populateTable() {
        inflater = getLayoutInflater();
        int loadedLogs = 0; // logs loaded in this task
        int recordMode = 0;
        TableRow tableRow;
        String[] lineSplit;
        String[] headerSplit;
        if(totalLogsLoaded == 0){
            headerLine = fileLines[0];
            headerSplit = headerLine.split(",");
            recordMode = getDataRecordedMode(headerSplit);
            tableRow = addRecordRow(headerSplit, recordMode);

            boldTextInRow(tableRow);
            tableRows.add(tableRow);
            loadedLogs++;
            // the header line counts as read so the next partial load starts after it
            totalLogsLoaded++;
        }
        else{
            headerSplit = headerLine.split(",");
            recordMode = getDataRecordedMode(headerSplit);
        }

        // The limit of 200 matches the chunk size of readFilePartial, so every line read becomes a
        // row.
        while ((loadedLogs < 200) && loadedLogs <fileLines.length){
            lineSplit = fileLines[loadedLogs].split(",");

            //remove double quotes
            for(int i = 0; i < lineSplit.length; i++){
                lineSplit[i] = lineSplit[i].replaceAll("\"","");
            }

            tableRow = addRecordRow(lineSplit, recordMode);
            tableRows.add(tableRow);
            loadedLogs++;
            totalLogsLoaded++;
        }
    }

    // dataRecordedMode: 0 = only pressure, 1 = only temperature, 2 = both
    TableRow addRecordRow(String[] lineSplit, int dataRecordedMode) {
        // Fills one row: column 0 is the log number and column 1 is the time without apostrophes.
        // The column for the series that is absent is hidden. Split values are joined and
        // reformatted; for example, mode 2 with columns "1","25","20","5" shows "1,25" and "20,5"
        // as parsed by the locale format. On a parse failure the cell keeps its layout default.
        // Any mode other than 0 to 2 leaves both value cells unset.
        TableRow tableRow = (TableRow)inflater.inflate(R.layout.datalogreportrow, null);
        tableRow.setBackgroundResource(R.drawable.cellborder);

        TextView numLog = (TextView)tableRow.findViewById(R.id.logNum);
        numLog.setText(lineSplit[0]);
        numLog.setBackgroundResource(R.drawable.cellborder);

        TextView logTime = (TextView)tableRow.findViewById(R.id.logTime);
        logTime.setText(lineSplit[1].replaceAll("'", ""));
        logTime.setBackgroundResource(R.drawable.cellborder);

        TextView logPres = (TextView)tableRow.findViewById(R.id.logPres);
        TextView logTemp = (TextView)tableRow.findViewById(R.id.logTemp);

        if(dataRecordedMode == 0){
            //only pressure data
            if(lineSplit.length > 3){

                DecimalFormat dec = (DecimalFormat) NumberFormat.getInstance();
                dec.setMaximumFractionDigits(2);

                //from stored location, not a locale specific location
                try {
                    float logVal = dec.parse(lineSplit[2].concat("," + lineSplit[3])).floatValue();
                    logPres.setText(dec.format(logVal));
                }
                catch(Exception ex){

                }
            }
            else{
                logPres.setText(lineSplit[2]);
            }
            logTemp.setVisibility(View.GONE);
            logPres.setBackgroundResource(R.drawable.cellborder);
        } else if (dataRecordedMode == 1){
            //only temperature data
            if(lineSplit.length > 3){

                DecimalFormat dec = (DecimalFormat) NumberFormat.getInstance();
                dec.setMaximumFractionDigits(2);

                try {
                    //from stored location, not a locale specific location
                    float logVal = dec.parse(lineSplit[2].concat("," + lineSplit[3])).floatValue();
                    logTemp.setText(dec.format(logVal));
                }
                catch(Exception e){

                }
            }
            else {
                logTemp.setText(lineSplit[2]);
            }
            logPres.setVisibility(View.GONE);
            logTemp.setBackgroundResource(R.drawable.cellborder);
        } else if(dataRecordedMode == 2) {
            //both pressure and temperature
            if(lineSplit.length > 4){

                DecimalFormat dec = (DecimalFormat) NumberFormat.getInstance();
                dec.setMaximumFractionDigits(2);

                try {
                    //from stored location, not a locale specific location
                    float logVal = dec.parse(lineSplit[2].concat("," + lineSplit[3])).floatValue();
                    logPres.setText(dec.format(logVal));

                    logVal = dec.parse(lineSplit[4].concat("," + lineSplit[5])).floatValue();
                    logTemp.setText(dec.format(logVal));
                }
                catch(Exception e){

                }
            }
            else {
                logPres.setText(lineSplit[2]);
                logTemp.setText(lineSplit[3]);
            }
            logTemp.setBackgroundResource(R.drawable.cellborder);
            logPres.setBackgroundResource(R.drawable.cellborder);
        }

        return tableRow;
    }

    // dataRecordedMode: 0 = only pressure, 1 = only temperature, 2 = both
    int getDataRecordedMode(String[] headerSplit){
        int dataRecordedMode = 0;

        if(headerSplit.length >= 3) {
            if (headerSplit[2].startsWith("T")) {
                dataRecordedMode = 1; //only temperature data
            } else if (!headerSplit[2].startsWith("P") || headerSplit.length != 3) {
                dataRecordedMode = 2; //both temp and pressure
            }
        }

        return dataRecordedMode;
    }

    /**
     * Used only for the header row, to set it apart from the data rows.
     */
    void boldTextInRow(TableRow tr){
        TextView numLog = (TextView)tr.findViewById(R.id.logNum);
        TextView logTime = (TextView)tr.findViewById(R.id.logTime);
        TextView logPres = (TextView)tr.findViewById(R.id.logPres);
        TextView logTemp = (TextView)tr.findViewById(R.id.logTemp);

        logTime.setTypeface(null, Typeface.BOLD);
        numLog.setTypeface(null, Typeface.BOLD);
        logPres.setTypeface(null, Typeface.BOLD);
        logTemp.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Shows exactly one of the chart layout and the table scroll view. This is the only place
     * graphIsShowing changes.
     */
    private void toggleViews(ViewMode viewMode){
        if (viewMode == ViewMode.FILE){
            LinearLayout ll = (LinearLayout) findViewById(R.id.chartLayout);
            ll.setVisibility(View.GONE);

            ScrollView sv = (ScrollView) findViewById(R.id.tableScrollView);
            sv.setVisibility(View.VISIBLE);

            graphIsShowing = false;
        }
        else{
            LinearLayout ll = (LinearLayout) findViewById(R.id.chartLayout);
            ll.setVisibility(View.VISIBLE);

            ScrollView sv = (ScrollView) findViewById(R.id.tableScrollView);
            sv.setVisibility(View.GONE);

            graphIsShowing = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("fileName", fileName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Takes the path from Globals and derives the display name: it skips the data log folder name,
     * the separator and six more characters, then drops ".csv". For example, with the folder at
     * index 10 and 7 characters long, the name starts at 10 + 7 + 1 + 6 = 24. If the folder is
     * absent, indexOf gives -1 and the start becomes the folder length plus 6.
     */
    private void objectSetup(){
        logTable = (TableLayout)findViewById(R.id.logReportTable);

        fileName = Globals.activeDataLogFileName;
        String dataLogFolder = Globals.DATA_LOG_SUBFOLDER;
        int folderNameLength = dataLogFolder.length();
        int indexOfDataLogFolder = fileName.indexOf(dataLogFolder);
        int indexOfDateStr = indexOfDataLogFolder + folderNameLength + 1 + 6; // skip the folder, the separator and 6 more characters
        String dateStr = fileName.substring(indexOfDateStr, fileName.length());
        fileDisplayName = dateStr.replace(".csv", "");


        progressOverlay = findViewById(R.id.progress_overlay);
        TextView status = (TextView)progressOverlay.findViewById(R.id.textStatus);
        status.setText("Loading file...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before objectSetup looks up its views.
        setContentView(R.layout.activity_data_log_file_view);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        objectSetup();

        setScrollAction();
        setCheckboxActions();

        // Uses the display name from objectSetup. Loading starts later, once the menu exists.
        setTitle(fileDisplayName);
    }

    /**
     * Starts the next chunk when the bottom of the table content is less than 20 px below the
     * visible area. For example, content bottom 5000, no padding, height 1200 and scrollY 3790
     * give a diff of 10, so a load starts. No load starts once the file is fully loaded or while
     * one is running.
     */
    private void setScrollAction(){
        final ScrollView scrollView = (ScrollView)findViewById(R.id.tableScrollView);
        final DataLogFileViewActivity activity = this;
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView != null) {
                    if(!fullFileLoaded) {
                        View view = scrollView.getChildAt(scrollView
                                .getChildCount() - 1);
                        int diff = (view.getBottom() + scrollView.getPaddingBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                        if (diff < 20 && isLoadingLogs == false) {
                            // Set before the task starts, because scroll events keep arriving
                            // while it runs.
                            isLoadingLogs = true;

                            Utilities.animateView(progressOverlay, View.VISIBLE, 1, 200);
                            new LoadLogsPartialTask(activity).execute();
                        }
                    }
                }
            }
        });
    }

    /**
     * Any checkbox change recomputes the mode and redraws. setUpCheckBoxes changes only labels and
     * colours, so it does not trigger these listeners.
     */
    private void setCheckboxActions(){
        CheckBox left = (CheckBox) findViewById(R.id.leftCheckbox);
        left.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateActiveRecordMode();
            }
        });

        CheckBox right = (CheckBox) findViewById(R.id.rightCheckbox);
        right.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateActiveRecordMode();
            }
        });
    }

    /**
     * Passes each received action to Utilities.checkIntent, together with this activity and
     * SensorManager.sensor.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Utilities.checkIntent(action, getApplicationContext(), thisActivity, SensorManager.sensor);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Checks the connection on every resume. onResume already runs on the UI thread, so
     * runOnUiThread runs the check at once rather than queueing it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final Activity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // check for disconnection
                Utilities.checkForDisconnection(getApplicationContext(), activity, true);
            }
        });
    }
}
