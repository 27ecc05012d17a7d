/*
 * Handles swipes on timer rows. onSwiped opens a confirm dialog whose buttons either patch the
 * trimmed timer map to the device or go to SwipedOnCancelButton and SwipedOnCancel, and all three
 * paths end in setupView.
 */
package com.talrivo.smarttimer.app.Output

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference

/**
 * A swiped timer row asks to confirm. Delete sends this output's timers without that entry; cancel
 * reloads the list, which puts the row back.
 */
class RecyclerViewTimerSwipeListener(val fragment: OutputDetailTimerFragment, dragDirs: Int, swipeDirs: Int) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning false refuses every drag move, so only swipes act.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is taken before the dialog shows, so Delete removes the row that was
        // swiped.
        val position = viewHolder.adapterPosition
        MaterialDialog(fragment.activity!!)
            .title(text = "Please Confirm")
            .message(text = "Are you sure to delete this timer?")
            .positiveButton(text = "Delete") { deleteTimer(position) }
            .negativeButton(text = "Cancel", click = SwipedOnCancelButton(this))
            .onCancel(SwipedOnCancel(this))
            .show()
    }

    private fun deleteTimer(position: Int) {
        val key = "timer${fragment.mOutput + 1}"
        // The map and the one list are copied before removing, so mTimers stays unchanged until
        // setupView reloads it. For example, mOutput 0 removes from "timer1".
        val timers = HashMap(fragment.mTimers!!)
        timers[key] = ArrayList(timers[key]!!).apply { removeAt(position) }
        // The stored device goes with the patch. The error callback shows the message in a dialog,
        // and the last callback reloads through setupView.
        API().patchTimer(SharedPreference(fragment.activity!!).get()!!, timers, SwipedDeleteNoOp, SwipedDeleteNoOp, {
            try {
                Dialog(fragment.activity!!).onErrorAction(it)
            } catch (e: Exception) {
            }
        }, { fragment.setupView() })
    }
}
