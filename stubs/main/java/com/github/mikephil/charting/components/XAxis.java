// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (no reachable
// registry serves MPAndroidChart). Position and label rotation are stored only: the stand-in
// LineChart always draws its x labels level, below the plot.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private float labelRotationAngle = 0f;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }
}
