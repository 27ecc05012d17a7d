/*
 * A plain holder for one wireless row, whose views the adapter looks up directly.
 */
package com.talrivo.smarttimer.app.Settings

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class WirelessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}
