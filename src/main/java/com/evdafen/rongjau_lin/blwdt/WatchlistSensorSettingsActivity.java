/*
 * Edits the lower and upper pressure alarms of the sensor held in SensorManager.watchlistSensor.
 * onCreate fills two toggles and two text fields from that shared object, formatting pressures
 * with the default locale's number format. Save checks that each enabled alarm has a pressure,
 * then writes the toggles and any entered pressures back to the same object, stores it with
 * WatchlistDbHelper.updateSensor and closes. A failed check keeps the screen open with field
 * errors.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistDbHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class WatchlistSensorSettingsActivity extends AppCompatActivity {


    public ToggleButton chkIsLowerAlarmEnabled;
    public EditText txtLowerAlarmPressure;
    public ToggleButton chkIsUpperAlarmEnabled;
    public EditText txtUpperAlarmPressure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlist_sensor_settings);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        chkIsLowerAlarmEnabled = (ToggleButton) findViewById(R.id.chkIsLowerAlarmEnabled);
        txtLowerAlarmPressure = (EditText) findViewById(R.id.txtLowerAlarmPressure);
        chkIsUpperAlarmEnabled = (ToggleButton) findViewById(R.id.chkIsUpperAlarmEnabled);
        txtUpperAlarmPressure = (EditText) findViewById(R.id.txtUpperAlarmPressure);


        // With no sensor set, the controls keep their layout defaults.
        if (SensorManager.watchlistSensor != null) {
            // Uses the default locale, with grouping: 1500.5 shows as "1,500.5" in a US locale and
            // as "1.500,5" in a German one. Save parses with the same format, so the shown text
            // reads back to the same value.
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            chkIsLowerAlarmEnabled.setChecked(SensorManager.watchlistSensor.isLowerAlarmEnabled());
            txtLowerAlarmPressure.setText(df.format(SensorManager.watchlistSensor.getLowerAlarmPressure()));
            chkIsUpperAlarmEnabled.setChecked(SensorManager.watchlistSensor.isUpperAlarmEnabled());
            txtUpperAlarmPressure.setText(df.format(SensorManager.watchlistSensor.getUpperAlarmPressure()));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_watchlist_detail, menu);

        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_save)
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

        if (id == R.id.action_save) {

            // Validate for values if enabled
            boolean valid = true;
            boolean lowerAlarmEnabled = chkIsLowerAlarmEnabled.isChecked();
            boolean upperAlarmEnabled = chkIsUpperAlarmEnabled.isChecked();

            // Both checks run before the result is used, so when both enabled alarms lack a value,
            // both fields show their errors at once and nothing is saved.
            if (lowerAlarmEnabled && txtLowerAlarmPressure.getText().toString().length() == 0) {
                valid = false;
                txtLowerAlarmPressure.setError("Lower alarm pressure is required.");
            }

            if (upperAlarmEnabled && txtUpperAlarmPressure.getText().toString().length() == 0) {
                valid = false;
                txtUpperAlarmPressure.setError("Upper alarm pressure is required.");
            }

            if (valid) {
                DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();

                // An empty field, allowed only for a disabled alarm, keeps the stored pressure. If
                // a parse fails, control jumps to the catch and updateSensor is skipped. Setters
                // already run keep their new values on the shared sensor object, and the activity
                // still closes.
                try {
                    // NumberFormat.parse reads the leading number and stops at the first character
                    // it cannot use, so "30psi" stores 30. Text with no leading number throws.
                    SensorManager.watchlistSensor.setLowerAlarmEnabled(chkIsLowerAlarmEnabled.isChecked());
                    if (txtLowerAlarmPressure.getText().toString().length() > 0)
                        SensorManager.watchlistSensor.setLowerAlarmPressure(df.parse(txtLowerAlarmPressure.getText().toString()).doubleValue());
                    SensorManager.watchlistSensor.setUpperAlarmEnabled(chkIsUpperAlarmEnabled.isChecked());
                    if (txtUpperAlarmPressure.getText().toString().length() > 0)
                        SensorManager.watchlistSensor.setUpperAlarmPressure(df.parse(txtUpperAlarmPressure.getText().toString()).doubleValue());

                    WatchlistDbHelper db = new WatchlistDbHelper(this);
                    db.updateSensor(SensorManager.watchlistSensor);
                } catch (Exception ex) {
                    Log.e("ERROR", "Error parsing value");
                }

                // Closes only inside the valid branch, so a missing required pressure leaves the
                // screen open for correction.
                this.finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
