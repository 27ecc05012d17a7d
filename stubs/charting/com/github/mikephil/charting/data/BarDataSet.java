// Stand-in for MPAndroidChart's BarDataSet (no registry here serves MPAndroidChart): the entries of
// one series and its colour; the label is not shown.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> values;
    private int color = 0xFF8CEAFF;

    public BarDataSet(List<BarEntry> values, String label) { this.values = values; }
    public List<BarEntry> getValues() { return values; }
    public int getEntryCount() { return values.size(); }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    public float getYMax() {
        float max = 0f;
        for (BarEntry entry : values) max = Math.max(max, entry.getY());
        return max;
    }
}
