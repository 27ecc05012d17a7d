/*
 * Shows each encoded timer string in data as a row. Each string is decoded with Timer and used to
 * fill a start–end title, an on/off detail line and the day. Taps are forwarded to the listener
 * set through setOnItemClickListener. removeItem shrinks the same list object the adapter was
 * built with.
 */
package com.talrivo.smarttimer.app.Output

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Timer

import java.util.ArrayList

import kotlinx.android.synthetic.main.view_item_recycler_timer.view.*

class RecyclerViewTimerAdapter(private var data: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Must be set before any row is tapped, because reading it while unset throws
    // UninitializedPropertyAccessException.
    private lateinit var listener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_item_recycler_timer, parent, false)
        return TimerViewHolder(view)
    }
    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mTimer = Timer().decodeTimer(data[position])

        val time = Timer().parseTime<Timer.Time>(mTimer.endTime)
        // An end time whose hour parses as 24 is shown as 00:00:00 instead of being formatted.
        if(time.hour == 24)
            holder.itemView.textViewTitle.text =
                "${Timer().formatTime(mTimer.startTime)} - 00:00:00"
        else
            holder.itemView.textViewTitle.text =
                "${Timer().formatTime(mTimer.startTime)} - ${Timer().formatTime(mTimer.endTime)}"

        // beginType picks the order of the detail text: "0" names the off phase first, and "1"
        // names the on phase first.
        when(mTimer.beginType)
        {
            "0" -> holder.itemView.textViewDetail.text =
                "Off ${Timer().formatTime(mTimer.off)} then " +
                        "On ${Timer().formatTime(mTimer.on)}"
            "1" -> holder.itemView.textViewDetail.text =
                "On ${Timer().formatTime(mTimer.on)} then " +
                        "Off ${Timer().formatTime(mTimer.off)}"
        }
        // On for the whole interval, or no on/off cycle configured
        if(mTimer.on.toInt() == (mTimer.endTime.toInt() - mTimer.startTime.toInt()) || (mTimer.on.toInt() == 0 && mTimer.off.toInt() == 0))
            // Overrides the text set in the when above. For example, start "100", end "400" and on
            // "300" give 300 == 400 - 100, so the row reads "Open All time".
            holder.itemView.textViewDetail.text = "Open All time"

        holder.itemView.textViewDay.text = Timer().formatDay(mTimer.day)

        holder.itemView.setOnClickListener {
            listener.onItemClick(data[position], position)
        }
    }

    interface OnItemClickListener{
        fun onItemClick(data: String, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        listener = onItemClickListener
    }

    fun removeItem(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds the rows after the removed one, so their click lambdas capture their new,
        // shifted positions.
        notifyItemRangeChanged(position, itemCount)
    }
}
