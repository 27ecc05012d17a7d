/*
 * Supplies the pages of an output detail pager: a timer page followed by the manual switch page
 * when isTimer is true, otherwise only the manual page.
 */
package com.talrivo.smarttimer.app.Output

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

class PagerOutputDetailAdapter(fm: FragmentManager, var isTimer : Boolean) : FragmentPagerAdapter(fm) {
    /**
     * Both fragments are created once with the adapter and reused on every getItem call.
     */
    var timerFragment = OutputDetailTimerFragment()
    var manualFragment = OutputDetailManualFragment()
    // 一枚目と二枚目のページで開くFragmentを返す
    override fun getItem(position: Int): Fragment {
        if (position == 0 && isTimer == true){
            return timerFragment
        }
        else if(position == 0 && isTimer == false) {
            return manualFragment
        }
        return manualFragment
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE marks every page as changed when notifyDataSetChanged runs, so a new
        // isTimer value takes effect.
        return PagerAdapter.POSITION_NONE
    }

    // ページ数を返す
    override fun getCount(): Int {
        if (isTimer == true) {
            return 2
        } else {
            return 1
        }
    }
}
