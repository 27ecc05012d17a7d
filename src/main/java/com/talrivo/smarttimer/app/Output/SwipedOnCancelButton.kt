/*
 * Cancel-button handler for the swipe dialog; like SwipedOnCancel, it only calls the fragment's
 * setupView.
 */
package com.talrivo.smarttimer.app.Output

import com.afollestad.materialdialogs.MaterialDialog

internal class SwipedOnCancelButton(private val listener: RecyclerViewTimerSwipeListener) : ((MaterialDialog) -> Unit)
{
    override fun invoke(
        it: MaterialDialog
    ) {
        listener.fragment.setupView()
    }
}
