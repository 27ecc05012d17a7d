// Stand-in for MPAndroidChart's BarEntry (no registry here serves MPAndroidChart): one bar, x is its
// slot and y its height.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float x, y;

    public BarEntry(float x, float y) { this.x = x; this.y = y; }
    public float getX() { return x; }
    public float getY() { return y; }
}
