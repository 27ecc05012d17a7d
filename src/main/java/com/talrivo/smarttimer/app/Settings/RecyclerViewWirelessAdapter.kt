/*
 * Lists scanned Wi-Fi networks as rows showing SSID and auth type, and marks the row whose SSID
 * matches the connected SSID. Call setConnect before rows bind and setOnItemClickListener before
 * any row is tapped. Each row's click handler calls the listener with a status code chosen during
 * binding.
 */
package com.talrivo.smarttimer.app.Settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrivo.smarttimer.app.Api.System
import com.talrivo.smarttimer.app.Api.Wifi
import com.talrivo.smarttimer.app.R

class RecyclerViewWirelessAdapter(private var data : ArrayList<Wifi>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is set only through setOnItemClickListener. A tap before that throws, because the
     * lateinit field is still uninitialized.
     */
    private lateinit var listener: OnItemClickListener
    private var ssid : String? = null

    /**
     * This only stores the SSID. Rows already on screen keep their icon until they are bound
     * again.
     */
    fun setConnect(system: System) {
        this.ssid = system.sta_ssid
    }

    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_recycler_wireless, parent, false)
        return WirelessViewHolder(view)

    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.textViewWireless).text = data[position].sta_ssid
        holder.itemView.findViewById<TextView>(R.id.textViewProtocol).text = data[position].auth
        // Status 0: connected network, 1: open network, 2: protected network
        if (this.ssid == data[position].sta_ssid) {
            holder.itemView.findViewById<ImageView>(R.id.imageViewConnect).visibility = View.VISIBLE
            holder.itemView.setOnClickListener {
                listener.onItemClick(data[position],0)
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.imageViewConnect).visibility = View.GONE
            // Matching ignores case, so "Open" or "OPEN" gives status 1, and any other auth
            // string, such as "WPA2", gives 2. Rows that are not the connected one need a non-null
            // auth here.
            when(data[position].auth!!.toLowerCase()) {
                "open" -> {
                    holder.itemView.setOnClickListener {
                        listener.onItemClick(data[position],1)
                    }
                }
                else -> {
                    holder.itemView.setOnClickListener {
                        listener.onItemClick(data[position],2)
                    }
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(data: Wifi,status: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        listener = onItemClickListener
    }
}
