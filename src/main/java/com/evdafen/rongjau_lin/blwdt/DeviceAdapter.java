/*
 * Supplies MainActivity's list of scanned sensors, one row with a name and a checkbox per sensor.
 * add wraps a device in a Sensor and keeps it only if neither this adapter nor
 * SensorManager.sensors already holds an equal one. The list reads filteredSensors, which is
 * either rebuilt by rerunning the last filter or extended directly. DeviceFilter matches names
 * case-insensitively and, when filterByDataLoging is set, keeps only sensors with data logging.
 * Its results replace filteredSensors on the main thread.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter implements Filterable {
    /**
     * Every sensor added since the last clear. Both the main thread and the filter's worker thread
     * use it, so changes lock on it.
     */
    private ArrayList<Sensor> sensors;
    /**
     * The rows getCount and getView show; publishResults replaces it wholesale.
     */
    private ArrayList<Sensor> filteredSensors;
    private DeviceFilter filter;
    private MainActivity activity;
    /**
     * Stored by performFiltering. Once it is non-null, each add reruns the filter with it instead
     * of appending directly.
     */
    private CharSequence lastConstraint;
    /**
     * When true, filtering keeps only sensors with data logging. It takes effect at the next
     * filter run, not immediately.
     */
    public boolean filterByDataLoging = false;

    public DeviceAdapter(MainActivity activity) {
        super();
        this.activity = activity;
        sensors = new ArrayList<>();
        filteredSensors = new ArrayList<>();
    }

    public void add(BluetoothDevice device, boolean hasDataLog) {
        final Sensor sensor = new Sensor(device);
        sensor.hasDataLogging = hasDataLog;

        // A device whose Sensor has no name is dropped instead of being listed.
        if (sensor.name == null) {
            Log.i("NULL", "Null sensor name");
            return;
        }

        // contains uses Sensor.equals, so a device already listed here or already managed by
        // SensorManager is ignored.
        if (!sensors.contains(sensor) && !SensorManager.sensors.contains(sensor)) {
            // The filter reads the list on a worker thread, so changes to it hold its lock.
            synchronized (sensors) {
                sensors.add(sensor);
            }
            // Filtering is asynchronous, so with a constraint the new sensor only appears after
            // publishResults runs.
            if (lastConstraint != null) {
                getFilter().filter(lastConstraint);
            } else if (!filteredSensors.contains(sensor))
                filteredSensors.add(sensor);

            notifyDataSetChanged();
        }
    }

    /**
     * With removeFromManager set, every disconnected sensor is also dropped from
     * SensorManager.sensors. Walking the indexes backwards keeps a removal from shifting the next
     * unvisited element; connected sensors stay.
     */
    public void clear(boolean removeFromManager) {
        if (removeFromManager) {
            for(int i=SensorManager.sensors.size()-1; i>-1; i--) {
                if (!SensorManager.sensors.get(i).isConnected)
                    SensorManager.sensors.remove(i);
            }
        }
        synchronized (sensors) {
            sensors.clear();
        }
        filteredSensors.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredSensors.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredSensors.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position is used as the id, so ids are not stable across filtering.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Sensor sensor = filteredSensors.get(i);
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.listitem_maindevice, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.device_check);
            // The checkbox is display-only and just mirrors sensor.isSelected.
            viewHolder.checkbox.setEnabled(false);
            view.setTag(viewHolder);
            viewHolder.checkbox.setTag(sensor);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Checked only when it differs from the sensor, so a recycled row gets the state of its
        // new sensor.
        if (viewHolder.checkbox.isChecked() != sensor.isSelected) {
            viewHolder.checkbox.setChecked(sensor.isSelected);
        }

        if (sensor.name != null && sensor.name.length() > 0)
            viewHolder.deviceName.setText(sensor.name);
        else
            viewHolder.deviceName.setText(R.string.unknown_device);

        return view;

    }

    static class ViewHolder {
        TextView deviceName;
        CheckBox checkbox;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new DeviceFilter();
        }
        return filter;
    }

    private class DeviceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Remembered so that later adds can rerun the same filter.
            lastConstraint = constraint;
            FilterResults filterResults = new FilterResults();
            // A copy taken under the list's lock, as the main thread may add devices meanwhile.
            ArrayList<Sensor> snapshot;
            synchronized (sensors) {
                snapshot = new ArrayList<>(sensors);
            }
            // A non-empty constraint matches anywhere in the name, ignoring case; for example
            // "temp" matches "Sensor TEMP 1", subject to the data-logging rule. Without a
            // constraint, only the data-logging rule applies if it is set; otherwise the whole
            // list is returned.
            if (constraint != null && constraint.length() > 0) {   //filter by constraint
                ArrayList<Sensor> results = new ArrayList<Sensor>();    //new collection
                for (Sensor s : snapshot) {
                    if (s.name != null
                            && s.name.toLowerCase().contains(constraint.toString().toLowerCase())
                            && (!filterByDataLoging || (filterByDataLoging && s.hasDataLogging)))  //primary filtering
                        results.add(s);
                }

                filterResults.count = results.size();
                filterResults.values = results;
            }
            else if (filterByDataLoging) {  //filter by data logging only, no constraint
                ArrayList<Sensor> results = new ArrayList<>();
                for (Sensor s : snapshot) {
                    if ((!filterByDataLoging || (filterByDataLoging && s.hasDataLogging)))  //primary filtering
                        results.add(s);
                }
                filterResults.count = results.size();
                filterResults.values = results;
            }
            else{
                //not filtering at all
                filterResults.count = sensors.size();   //total list size
                filterResults.values = sensors;         //full list of sensors
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Now we have to inform the adapter about the new list filtered
            filteredSensors = (ArrayList<Sensor>) results.values;
            // publishResults runs on the main thread, so the swap and the notify happen on the
            // thread the ListView reads from.
            notifyDataSetChanged();
        }
    }
}
