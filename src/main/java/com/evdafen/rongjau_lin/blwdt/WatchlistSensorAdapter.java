/*
 * Fills the rows of a watchlist sensor list. Each row shows the sensor's name, its pressure and
 * temperature converted and formatted for the unit choices in SensorManager.settings, and its
 * last-updated text. Rows use the view-holder pattern: a new row is inflated once with its four
 * TextViews cached in its tag, and a recycled row reuses them.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdafen.rongjau_lin.blwdt.model.WatchlistSensor;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;
import com.evdafen.rongjau_lin.blwdt.utilities.TemperatureUtility;

import java.util.ArrayList;

public class WatchlistSensorAdapter extends ArrayAdapter<WatchlistSensor> {
    Context context;
    int layoutResourceId;
    ArrayList<WatchlistSensor> data = null;

    /**
     * context must be an Activity, because getView casts it to reach its layout inflater. data is
     * the same list handed to super, so reads through data match what the adapter holds.
     */
    public WatchlistSensorAdapter(Context context, int layoutResourceId, ArrayList<WatchlistSensor> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WatchlistSensorHolder holder;
        // A null convertView means no row is free to recycle. The row is inflated against parent
        // without attaching it, leaving the list to add it.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WatchlistSensorHolder();
            holder.tvDeviceName = (TextView) row.findViewById(R.id.tvName);
            holder.tvPressure = (TextView) row.findViewById(R.id.tvPressure);
            holder.tvTemperature = (TextView) row.findViewById(R.id.tvTemperature);
            holder.tvLastUpdated = (TextView) row.findViewById(R.id.tvLastUpdated);
            row.setTag(holder);
        } else {
            holder = (WatchlistSensorHolder) row.getTag();
        }

        WatchlistSensor ws = data.get(position);
        holder.tvDeviceName.setText(ws.getName());
        // Unit choices are read on every bind, so a changed setting shows once the list redraws
        // its rows.
        holder.tvPressure.setText(PressureUtility.ConvertAndFormat(SensorManager.settings.getPressureUnits(), ws.getPressure()));
        holder.tvTemperature.setText(TemperatureUtility.ConvertAndFormat(SensorManager.settings.getTemperatureUnits(), ws.getTemperature()));
        holder.tvLastUpdated.setText("Last updated: " + ws.getDateUpdated());

        return row;
    }

    /**
     * Caches a row's TextViews so a recycled row skips the findViewById lookups.
     */
    static class WatchlistSensorHolder {
        TextView tvDeviceName;
        TextView tvPressure;
        TextView tvTemperature;
        TextView tvLastUpdated;
    }
}
