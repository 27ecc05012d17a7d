/*
 * On dialog cancellation, calls setupView on the swipe listener's fragment and does nothing else.
 */
package com.talrivo.smarttimer.app.Output

import com.afollestad.materialdialogs.MaterialDialog

internal class SwipedOnCancel(private val listener: RecyclerViewTimerSwipeListener) : ((MaterialDialog) -> Unit)
{
    override fun invoke(
        it: MaterialDialog
    ) {
        listener.fragment.setupView()
    }
}
