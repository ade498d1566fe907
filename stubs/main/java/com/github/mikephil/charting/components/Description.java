// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (no reachable
// registry serves MPAndroidChart): the type LineChart.getDescription returns. The stand-in
// LineChart draws no description, so the text is stored only.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
