/*
 * Shows the detail screen for one output, with a pager and tab strip kept in step with each other,
 * and a timer page offered only when the intent's timer flag is set. A daemon timer starts at once
 * and, every five seconds, posts setupViewPagerAndTabLayout to the UI thread. That method fetches
 * the stored device's status and switches to the page for this output's mode. onDestroy cancels
 * the timer.
 */
package com.talrivo.smarttimer.app.Output

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference
import kotlinx.android.synthetic.main.activity_output_detail.*
import java.util.Timer
import java.util.TimerTask

class OutputDetailActivity : AppCompatActivity() {
    /**
     * Zero-based output index from the launching intent, 0 when the extra is absent; it selects
     * the status mode entry and numbers the toolbar title.
     */
    private val mOutput by lazy { intent.getIntExtra("Output", 0) }
    private val mIsTimer by lazy { intent.getBooleanExtra("isTimer", true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_output_detail)
        setSupportActionBar(toolbar)

        setupActionBar()
        initView()
    }

    private var adapter: PagerOutputDetailAdapter? = null
    /**
     * A daemon thread, so it does not by itself keep the process alive; onDestroy cancels it.
     */
    private val refreshTimer = Timer("RefreshView", true)

    private fun initView() {
        viewPagerOutput.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayoutOutput))
        tabLayoutOutput.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPagerOutput))
        adapter = PagerOutputDetailAdapter(supportFragmentManager, mIsTimer)

        if (!mIsTimer) {
            tabLayoutOutput.removeTabAt(0)
        }

        viewPagerOutput.adapter = adapter

        // Refreshes the status every five seconds on the UI thread
        refreshTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    setupViewPagerAndTabLayout()
                }
            }
        }, 0, 5000)
    }

    fun setupViewPagerAndTabLayout() {
        val device = SharedPreference(this).get()
        API().getStatus(device = device!!, {
        }, { status ->
            try {
                // The output's mode picks the page, falling back to 1 when status or mode is null;
                // for example mode [0, 1] with mOutput 1 gives index 1, the manual fragment.
                val index = status?.mode?.get(mOutput) ?: 1
                viewPagerOutput.currentItem = index
                if(index == 0)
                    (adapter!!.getItem(index) as OutputDetailTimerFragment).setupView()
                else
                    (adapter!!.getItem(index) as OutputDetailManualFragment).setupView()
            }catch (e : Exception){
            }
        }, { msg ->
            try{
                Dialog(this).onErrorAction(msg)
            }catch(e : Exception){}
        }, {
            // Reveals the pager and tabs and hides the progress bar; any exception here is
            // swallowed.
            try {
                viewPagerOutput.visibility = View.VISIBLE
                tabLayoutOutput.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }catch(e : Exception){}
        })
    }

    // The refresh stops with the screen; else it keeps polling for a closed one.
    override fun onDestroy() {
        refreshTimer.cancel()
        super.onDestroy()
    }

    private fun setupActionBar() {
        // Shown one-based: mOutput 0 gives "Output 1".
        toolbar.title = "Output " + (mOutput + 1)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
