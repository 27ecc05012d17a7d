/*
 * Lists one row per entry in status.output, labelled "Output 1", "Output 2" and so on, and passes
 * the tapped row's zero-based index to the onItemClick callback given to the constructor.
 */
package com.talrivo.smarttimer.app.Output

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrivo.smarttimer.app.Api.Status
import com.talrivo.smarttimer.app.R

import kotlinx.android.synthetic.main.view_item_recycler_output.view.*

class RecyclerViewOutputAdapter(private var status: Status,private var onItemClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_item_recycler_output, parent, false)
        return OutputViewHolder(view)
    }

    override fun getItemCount(): Int {
        return status.output.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Labels are one-based, so position 0 shows "Output 1", while the click callback still
        // receives the zero-based position.
        holder.itemView.textViewTime.text = "Output ${position+1}"

        holder.itemView.setOnClickListener {
            onItemClick(position)
        }
    }
}
