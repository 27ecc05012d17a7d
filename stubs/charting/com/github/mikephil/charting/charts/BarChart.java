// Stand-in for MPAndroidChart's BarChart (no registry here serves MPAndroidChart): a small working
// replacement with only the members this app calls. It draws one bar per entry, scaled to the left
// axis maximum when one is set, else to the largest value. It has no touch, zoom, grid, labels,
// axis line, description or legend, so their switches are accepted and change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    public static class Component {
        private boolean enabled = true;
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
    }

    public static class Axis extends Component {
        private Float axisMaximum;
        public void setDrawGridLines(boolean enabled) { }
        public void setDrawLabels(boolean enabled) { }
        public void setDrawAxisLine(boolean enabled) { }
        public Float getAxisMaximum() { return axisMaximum; }
        public void setAxisMaximum(float max) { axisMaximum = max; }
    }

    private final Component description = new Component(), legend = new Component();
    private final Axis xAxis = new Axis(), axisLeft = new Axis(), axisRight = new Axis();
    private final Paint paint = new Paint();
    private float minOffset = 15f;
    private BarData data;

    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setTouchEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setScaleXEnabled(boolean enabled) { }
    public void setScaleYEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setMinOffset(float offset) { minOffset = offset; }
    public Component getDescription() { return description; }
    public Component getLegend() { return legend; }
    public Axis getXAxis() { return xAxis; }
    public Axis getAxisLeft() { return axisLeft; }
    public Axis getAxisRight() { return axisRight; }
    public BarData getData() { return data; }
    public void setData(BarData data) { this.data = data; }

    /** Data is read at draw time, so a change only needs a redraw. */
    public void notifyDataSetChanged() { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float width = getWidth() - 2 * minOffset, height = getHeight() - 2 * minOffset;
        for (BarDataSet set : data.getDataSets()) {
            float max = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum() : set.getYMax();
            if (set.getEntryCount() == 0 || max <= 0) continue;
            float barWidth = width / set.getEntryCount();
            paint.setColor(set.getColor());
            for (BarEntry entry : set.getValues()) {
                float left = minOffset + entry.getX() * barWidth;
                float top = minOffset + height * (1 - Math.min(entry.getY(), max) / max);
                canvas.drawRect(left, top, left + barWidth, minOffset + height, paint);
            }
        }
    }
}
