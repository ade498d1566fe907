// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.IAxisValueFormatter (no
// reachable registry serves MPAndroidChart): only the method the app's formatters implement.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
