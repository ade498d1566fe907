// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (no reachable
// registry serves MPAndroidChart): the type LineChart.getLegend returns. The stand-in LineChart
// draws no legend, so the flag is stored only.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
