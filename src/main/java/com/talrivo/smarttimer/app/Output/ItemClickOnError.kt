/*
 * Shows the error message from a list-tap fetch through the app's Dialog, built on the fragment's
 * activity.
 */
package com.talrivo.smarttimer.app.Output

import com.talrivo.smarttimer.app.Utilities.Dialog

internal class ItemClickOnError(private val listener: RecyclerViewTimerItemClickListener) : ((String?) -> Unit)
{
    override fun invoke(
        it: String?
    ) {
        try {
            Dialog(listener.fragment.activity!!).onErrorAction(it!!)
        }
        catch (e: Exception) {
        }
    }
}
