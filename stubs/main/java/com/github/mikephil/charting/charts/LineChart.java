// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (no reachable
// registry serves MPAndroidChart): a View, inflatable from a layout, that draws each data set as
// plain lines in its colour, with x-axis labels from the axis value formatter. Settings it does
// not need for drawing are stored only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Each draw scans every entry for the x and y ranges, lets a custom x-axis minimum or maximum
 * replace the x bounds, and widens an empty range by one. It then maps the points into the padded
 * area above one row of two to six x labels.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private LineData data;
    /**
     * Stored but never used in layout, unlike the library, which adds this space below the chart.
     */
    private float extraBottomOffset = 0f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(10 * density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getLineData() {
        return data;
    }

    /**
     * The ranges are worked out on each draw, so there is nothing to recompute here.
     */
    public void notifyDataSetChanged() {
    }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, unlike the library, which shows a no-data message.
        if (data == null)
            return;

        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax)
            return; // no entries

        if (xAxis.isAxisMinCustom())
            xMin = xAxis.getAxisMinimum();
        if (xAxis.isAxisMaxCustom())
            xMax = xAxis.getAxisMaximum();
        if (xMax <= xMin)
            xMax = xMin + 1;
        if (yMax <= yMin) {
            yMin -= 1;
            yMax += 1;
        }

        float pad = 8 * getResources().getDisplayMetrics().density;
        float labelHeight = labelPaint.getFontSpacing();
        float left = pad;
        float right = getWidth() - pad;
        float top = pad;
        float bottom = getHeight() - pad - labelHeight;
        if (right <= left || bottom <= top)
            return;

        for (LineDataSet set : data.getDataSets()) {
            linePaint.setColor(set.getColor());
            Path path = new Path();
            float x = 0, y = 0;
            boolean first = true;
            for (Entry e : set.getEntries()) {
                x = left + (e.getX() - xMin) / (xMax - xMin) * (right - left);
                y = bottom - (e.getY() - yMin) / (yMax - yMin) * (bottom - top);
                if (first)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
                first = false;
            }
            // a single point has no line to draw; mark it instead
            if (set.getEntries().size() == 1)
                path.addCircle(x, y, linePaint.getStrokeWidth(), Path.Direction.CW);
            canvas.drawPath(path, linePaint);
        }

        // x-axis labels: as many as fit side by side, evenly spread over the axis
        float labelWidth = labelPaint.measureText(label(xMin)) + pad;
        int count = Math.max(2, Math.min(6, (int) ((right - left) / labelWidth)));
        for (int i = 0; i < count; i++) {
            float value = xMin + i * (xMax - xMin) / (count - 1);
            String text = label(value);
            float width = labelPaint.measureText(text);
            float x = left + i * (right - left) / (count - 1) - width / 2;
            x = Math.max(0, Math.min(x, getWidth() - width));
            canvas.drawText(text, x, bottom + labelHeight, labelPaint);
        }
    }

    private String label(float value) {
        if (xAxis.getValueFormatter() == null)
            return String.valueOf(value);
        return xAxis.getValueFormatter().getFormattedValue(value, xAxis);
    }
}
