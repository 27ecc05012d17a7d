/*
 * Holds a timer row's view for RecyclerViewTimerAdapter and adds nothing to the base ViewHolder.
 */
package com.talrivo.smarttimer.app.Output

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TimerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
