package com.evdafen.rongjau_lin.blwdt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A fixed information screen about the data-log settings, opened from DataLogSettingsActivity's
 * info item. It only sets its layout and the action bar colour.
 */
public class DataLogInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_log_info);

        //Actionbar color
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

    }
}
