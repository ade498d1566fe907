package com.evdafen.rongjau_lin.blwdt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.utilities.PressureUtility;

/**
 * A dial over the sensor's pressure range in the units chosen in settings, with a needle at the
 * value last given to setTargetValue (already in those units). Without a sensor the dial runs
 * 0..100. The dial's range is fixed when the view is built, so callers build a new gauge when the
 * sensor or its range changes.
 */
public class GaugeView extends View {
    /// The dial runs clockwise from lower left to lower right
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private static final int LABEL_COUNT = 5;

    private final double minValue;
    private final double maxValue;
    private final String units;
    private float targetValue;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public GaugeView(Context context, Sensor sensor) {
        super(context);
        units = SensorManager.settings.getPressureUnits();
        if (sensor == null) {
            minValue = 0;
            maxValue = 100;
        } else {
            minValue = PressureUtility.Convert(units, sensor.minimumPressure);
            maxValue = PressureUtility.Convert(units, sensor.maximumPressure);
        }
        targetValue = (float) minValue;

        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(Color.DKGRAY);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(3 * density);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.RED);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Moves the needle to value, in the units the dial shows, and redraws.
     */
    public void setTargetValue(float value) {
        targetValue = value;
        invalidate();
    }

    /**
     * As wide as the parent allows and as tall as it is wide (200dp when unconstrained).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * getResources().getDisplayMetrics().density)
                : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - textPaint.getTextSize() * 2;
        if (radius <= 0)
            return;

        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

        // Tick labels just outside the arc, evenly spread from minimum to maximum. Whole numbers
        // unless the range is narrow (e.g. Bar).
        String labelFormat = Math.abs(maxValue - minValue) >= 10 ? "%.0f" : "%.1f";
        float labelRadius = radius + textPaint.getTextSize();
        for (int i = 0; i < LABEL_COUNT; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / (LABEL_COUNT - 1));
            double value = minValue + (maxValue - minValue) * i / (LABEL_COUNT - 1);
            float x = cx + (float) (labelRadius * Math.cos(angle));
            float y = cy + (float) (labelRadius * Math.sin(angle)) + textPaint.getTextSize() / 2;
            canvas.drawText(String.format(labelFormat, value), x, y, textPaint);
        }
        canvas.drawText(units, cx, cy + radius * 0.6f, textPaint);

        // The needle stops at the ends of the dial for values outside the range.
        double fraction = (targetValue - minValue) / (maxValue - minValue);
        fraction = Math.max(0, Math.min(1, fraction));
        double needleAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        canvas.drawLine(cx, cy,
                cx + (float) (radius * 0.9 * Math.cos(needleAngle)),
                cy + (float) (radius * 0.9 * Math.sin(needleAngle)), needlePaint);
        canvas.drawCircle(cx, cy, needlePaint.getStrokeWidth() * 2, needlePaint);
    }
}
