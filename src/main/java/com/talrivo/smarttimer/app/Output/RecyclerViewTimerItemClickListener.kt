/*
 * Fetches timers whenever a list item is tapped, passing the SharedPreference value and four
 * ItemClick callbacks that all reach the fragment through this listener.
 */
package com.talrivo.smarttimer.app.Output

import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Utilities.SharedPreference

class RecyclerViewTimerItemClickListener(val fragment : OutputDetailTimerFragment) :
    RecyclerViewTimerAdapter.OnItemClickListener {
    override fun onItemClick(data: String, position: Int) {
        API().getTimer(SharedPreference(
            fragment.activity!!
        ).get()!!, ItemClickOnBefore(this), ItemClickOnSuccess(this, data, position), ItemClickOnError(this), ItemClickOnAfter(this) )
    }
}
