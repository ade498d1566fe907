// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (no reachable registry
// serves MPAndroidChart): the data sets one LineChart draws. The value formatter is stored only;
// the stand-in LineChart draws no value labels.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();
    private IValueFormatter valueFormatter;

    public LineData() {
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Removes every data set, as the library does.
     */
    public void clearValues() {
        dataSets.clear();
    }

    public void setValueFormatter(IValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
