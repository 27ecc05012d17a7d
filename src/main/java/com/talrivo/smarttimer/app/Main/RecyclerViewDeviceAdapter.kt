/*
 * Shows each NsdServiceInfo in the given list as a row with its serviceName, and forwards a row
 * tap to the listener set through setOnItemClickListener. The adapter keeps the caller's list
 * itself rather than a copy, so changes to that list show once the adapter is notified.
 */
package com.talrivo.smarttimer.app.Main

import android.net.nsd.NsdServiceInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrivo.smarttimer.app.R

/**
 * Lists the discovered services by name and reports the tapped one.
 */
class RecyclerViewDeviceAdapter(private var data: ArrayList<NsdServiceInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Must be set before any row is tapped; reading it while unset throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_recycler_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.textViewName).text = data[position].serviceName
        holder.itemView.setOnClickListener {
            // Uses the position captured at bind time, so it indexes data as it stood when this
            // row was bound.
            listener.onItemClick(data[position])
        }
    }

    interface OnItemClickListener {
        fun onItemClick(data: NsdServiceInfo)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        listener = onItemClickListener
    }
}

class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
