// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.ViewPortHandler (no reachable
// registry serves MPAndroidChart): only the type, which IValueFormatter names.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
