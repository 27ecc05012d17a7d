/*
 * Restores the timer screen after a fetch started by a list tap: shows the timer list and weekly
 * bar chart and hides the progress spinner, reversing part of ItemClickOnBefore, while
 * ItemClickOnSuccess sets the other containers.
 */
package com.talrivo.smarttimer.app.Output

import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.BarChart
import com.talrivo.smarttimer.app.R

internal class ItemClickOnAfter(private val listener: RecyclerViewTimerItemClickListener) : (() -> Unit) {
    override fun invoke() {
        // If any lookup fails, such as a fragment without a view, the remaining visibility changes
        // are skipped quietly.
        try {
            listener.fragment.view!!.findViewById<RecyclerView>(R.id.recyclerViewTimer)!!.visibility = RecyclerView.VISIBLE
            listener.fragment.view!!.findViewById<BarChart>(R.id.barChartWeek)!!.visibility = BarChart.VISIBLE
            listener.fragment.view!!.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = ProgressBar.GONE
        }
        catch (e: Exception) {
        }
    }
}
