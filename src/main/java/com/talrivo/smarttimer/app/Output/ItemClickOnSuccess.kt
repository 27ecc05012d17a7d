/*
 * Processes the timer map fetched after a list tap: it may open OutputFromActivity to edit the
 * tapped timer, then swaps the fragment's data for the fetched map and refreshes the list and bar
 * chart. The fragment's zero-based mOutput picks the map key, so mOutput 0 reads "timer1" and
 * mOutput 2 reads "timer3". Whether that list is empty decides which views are shown.
 */
package com.talrivo.smarttimer.app.Output

import android.content.Intent
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.github.mikephil.charting.charts.BarChart
import com.talrivo.smarttimer.app.R

import java.io.Serializable

internal class ItemClickOnSuccess(private val listener: RecyclerViewTimerItemClickListener, private val data: String, private val position: Int) : ((HashMap<String, ArrayList<String>>) -> Unit) {
    override fun invoke(
        it: HashMap<String, ArrayList<String>>) {
        // Example: with mOutput 1, a tapped value "A" at position 2 and five cached timers, the
        // editor opens only if "timer2" also holds five entries and its third entry is "A".
        try {
            // Open the editor only if the clicked timer still matches the freshly loaded list
            if (listener.fragment.mTimer.size == it["timer${listener.fragment.mOutput + 1}"]!!.size && data == it["timer${listener.fragment.mOutput + 1}"]!![position]) {
                // Launched with request code 1; the extras carry the whole fetched map alongside
                // the tapped value, its position and the output index.
                listener.fragment.startActivityForResult(Intent(listener.fragment.activity, OutputFromActivity::class.java).apply {
                    putExtra("Mode", "EDIT")
                    putExtra("Timers", listener.fragment.mTimers as Serializable)
                    putExtra("Timer", this@ItemClickOnSuccess.data)
                    putExtra("Position", position)
                    putExtra("Output", listener.fragment.mOutput)
                }, 1)
            }
            // The check above must run before this refresh, because it compares the fetched list
            // against the size of the still-cached mTimer.
            listener.fragment.mTimers =
                it
            listener.fragment.mTimer.clear()
            listener.fragment.mTimer.addAll(it["timer${listener.fragment.mOutput + 1}"]!!)
            listener.fragment.recyclerViewTimerAdapter!!.notifyDataSetChanged()
            listener.fragment.setupBarChart(it["timer${listener.fragment.mOutput + 1}"]!!)
            if (listener.fragment.mTimer.size>0)
            {
                listener.fragment.view!!.findViewById<TextView>(R.id.textViewSearch)!!.visibility = TextView.GONE
                listener.fragment.view!!.findViewById<LinearLayoutCompat>(R.id.linearLayoutCompat)!!.visibility = LinearLayoutCompat.VISIBLE
                listener.fragment.view!!.findViewById<BarChart>(R.id.barChartWeek)!!.visibility = BarChart.VISIBLE
                listener.fragment.view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutWeek)!!.visibility = ConstraintLayout.VISIBLE
            }
            else
            {
                // An empty fetched list calls setupCtrl(0), shows the search text and hides the
                // summary, chart and week containers.
                listener.fragment.setupCtrl(0)
                listener.fragment.view!!.findViewById<TextView>(R.id.textViewSearch)!!.visibility = TextView.VISIBLE
                listener.fragment.view!!.findViewById<LinearLayoutCompat>(R.id.linearLayoutCompat)!!.visibility = LinearLayoutCompat.GONE
                listener.fragment.view!!.findViewById<BarChart>(R.id.barChartWeek)!!.visibility = BarChart.GONE
                listener.fragment.view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutWeek)!!.visibility = ConstraintLayout.GONE
            }
        }
        catch (e: Exception) {
        }
    }
}
