/*
 * Holds one item view for a RecyclerView list, adding no fields or behaviour.
 */
package com.talrivo.smarttimer.app.Output

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class OutputViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
}
