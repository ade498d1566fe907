/*
 * Activity that only shows the data log graph information layout and colours its action bar from
 * the actionbar color resource.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DataLogGraphInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_log_graph_info);

        //Actionbar color
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

    }
}
