/*
 * Puts the timer screen into a loading state for the fetch triggered by a list tap. The list, bar
 * chart, summary container, week container and search text are hidden, and the progress spinner is
 * shown.
 */
package com.talrivo.smarttimer.app.Output

import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.mikephil.charting.charts.BarChart
import com.talrivo.smarttimer.app.R

internal class ItemClickOnBefore(private val listener: RecyclerViewTimerItemClickListener) : (() -> Unit) {
    override fun invoke() {
        listener.fragment.view!!.findViewById<RecyclerView>(R.id.recyclerViewTimer)!!.visibility = RecyclerView.GONE
        listener.fragment.view!!.findViewById<BarChart>(R.id.barChartWeek)!!.visibility = BarChart.GONE
        listener.fragment.view!!.findViewById<LinearLayoutCompat>(R.id.linearLayoutCompat)!!.visibility = LinearLayoutCompat.GONE
        listener.fragment.view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutWeek)!!.visibility = ConstraintLayout.GONE
        listener.fragment.view!!.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = ProgressBar.VISIBLE
        listener.fragment.view!!.findViewById<TextView>(R.id.textViewSearch)!!.visibility = TextView.GONE
        // Turning off isRefreshing stops the pull-to-refresh indicator, so only the progress bar
        // signals the fetch in progress.
        listener.fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.isRefreshing = false
    }
}
