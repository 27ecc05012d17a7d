/*
 * Shows the timers of one output as a list and a weekly bar chart, and refreshes them from the
 * server. setupView reads the device from SharedPreference and calls API().getTimer. On success it
 * keeps the whole map in mTimers and refills mTimer, the list the adapter shares. It then redraws
 * the chart and switches between the list and the empty-state text. A reload is triggered when the
 * view is created, on pull-to-refresh, on return from OutputFromActivity, and when the fragment
 * becomes visible; becoming visible also sends patchMode.
 */
package com.talrivo.smarttimer.app.Output

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Utilities.Device
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference
import com.talrivo.smarttimer.app.Utilities.Timer
import java.util.ArrayList
import java.util.HashMap

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class OutputDetailTimerFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * setUserVisibleHint can arrive before the view exists, and setupView calls requireView, which
     * throws without a view. This flag is set in onViewCreated and is never cleared.
     */
    private var isOnViewCreated = false

    /**
     * Zero-based output index taken from the host activity's "Output" intent extra, defaulting to
     * 0. It is read on first use, so an activity must be attached at that point.
     */
    internal val mOutput by lazy {
        activity!!.intent.getIntExtra("Output", 0)
    }

    /**
     * Whole map from the last successful fetch, keyed "timer1", "timer2" and so on. It stays null
     * until then and is handed to OutputFromActivity as the "Timers" extra.
     */
    var mTimers: HashMap<String, ArrayList<String>>? = null
    /**
     * The adapter holds this exact instance, so setupView refills it in place; assigning a new
     * list would leave the adapter showing stale rows.
     */
    var mTimer: ArrayList<String> = ArrayList()
    var recyclerViewTimerAdapter: RecyclerViewTimerAdapter? = null

    /**
     * Each time the pager shows this page after its view exists, the timers are refetched and the
     * mode for this output is sent as 0.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if(isVisibleToUser && isOnViewCreated) {
            setupView()
            setupMode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_output_detail_timer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isOnViewCreated = true

        // The chart and adapter are set up before setupView, because its success callback uses
        // recyclerViewTimerAdapter!! and the chart view.
        setupBarChartWeek()
        setupRecyclerViewTimer()
        setupFloatingActionButton()
        setupView()
        setupSwipeRefreshLayout()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The request and result codes are ignored, so any return from OutputFromActivity, cancelled
     * or not, triggers a reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        setupView()
    }

    private fun setupSwipeRefreshLayout() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            setupView()
        }
    }

    private fun setupRecyclerViewTimer() {
        recyclerViewTimerAdapter = RecyclerViewTimerAdapter(mTimer)
        recyclerViewTimerAdapter!!.setOnItemClickListener(RecyclerViewTimerItemClickListener(this))
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer).layoutManager = LinearLayoutManager(activity)
        // The divider takes its orientation from the layout manager set on the line above, so
        // these two lines must stay in this order.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer).addItemDecoration(DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer).context, (requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer).layoutManager as LinearLayoutManager).orientation))
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer).adapter = recyclerViewTimerAdapter

        // Drag directions are 0 and swipe is LEFT only, so rows can only be swiped left and not
        // reordered.
        val itemTouchHelper = ItemTouchHelper(RecyclerViewTimerSwipeListener(this, 0, ItemTouchHelper.LEFT))
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer))
    }

    private fun setupFloatingActionButton() {
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            val intent = Intent(activity, OutputFromActivity::class.java)
            intent.putExtra("Mode", "ADD")
            intent.putExtra("Timers", mTimers)
            intent.putExtra("Output", mOutput)
            // The result comes back through onActivityResult, which reloads the list.
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Four callbacks go to getTimer. The first stops the refresh spinner, and the second receives
     * the timer map. The third shows any error in a Dialog, and the fourth reveals the list and
     * chart and hides the progress bar. Each UI callback swallows exceptions, such as the one
     * requireView throws when a reply arrives after the view is gone.
     */
    fun setupView() {
        // The !! throws if no device is stored in preferences.
        val device: Device = SharedPreference(activity!!).get()!!
        API().getTimer(device, {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }, {
            try {
                mTimers = it
                mTimer.clear()
                // Server keys are 1-based while mOutput is 0-based, so output 0 reads "timer1". A
                // missing key is read as an empty list.
                mTimer.addAll(it["timer${mOutput + 1}"] ?: arrayListOf())
                recyclerViewTimerAdapter!!.notifyDataSetChanged()
                setupBarChart(it["timer${mOutput + 1}"] ?: arrayListOf())

                // Example: with mOutput 0 and a map of {"timer1": [a, b]}, mTimer holds 2 entries
                // and the list, chart and week header are shown. With an empty or missing list,
                // control status 0 is sent for this output and only textViewSearch is shown.
                if(mTimer.size > 0) {
                    requireView().findViewById<TextView>(R.id.textViewSearch).visibility = View.GONE
                    requireView().findViewById<LinearLayoutCompat>(R.id.linearLayoutCompat).visibility = View.VISIBLE
                    requireView().findViewById<BarChart>(R.id.barChartWeek).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutWeek).visibility = View.VISIBLE
                }
                else {
                    setupCtrl(0)
                    requireView().findViewById<TextView>(R.id.textViewSearch).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayoutCompat>(R.id.linearLayoutCompat).visibility = View.GONE
                    requireView().findViewById<BarChart>(R.id.barChartWeek).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutWeek).visibility = View.GONE
                }
            } catch (ex: Exception) { }
        }, {
            try {
                Dialog(activity!!).onErrorAction(it)
            } catch (ex: Exception) { }
        }, {
            try {
                requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer).visibility = View.VISIBLE
                requireView().findViewById<BarChart>(R.id.barChartWeek).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            } catch (ex: Exception) { }
        })
    }

    /**
     * Converts the timer strings to bar entries through Timer().timersToEntries and shows them as
     * one unlabeled data set in the primary color. notifyDataSetChanged followed by invalidate
     * makes the chart recompute and redraw with the new data.
     */
    internal fun setupBarChart(timers: ArrayList<String>) {
        val barDataSet = BarDataSet(Timer().timersToEntries(timers), "")
        val barData = BarData(barDataSet)
        // getColor(int) without a theme is the older Resources overload; it resolves the color
        // from the activity's resources.
        barDataSet.setColor(activity!!.resources.getColor(R.color.colorPrimary))
        requireView().findViewById<BarChart>(R.id.barChartWeek).data = barData
        requireView().findViewById<BarChart>(R.id.barChartWeek).notifyDataSetChanged()
        requireView().findViewById<BarChart>(R.id.barChartWeek).invalidate()
    }

    /**
     * Runs once, before any data arrives. It makes the chart non-interactive and hides the
     * description, grid lines, labels, axis lines and legend. It also removes the minimum offset
     * so the bars fill the view.
     */
    private fun setupBarChartWeek() {
        requireView().findViewById<BarChart>(R.id.barChartWeek).setTouchEnabled(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).setScaleEnabled(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).setScaleXEnabled(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).setScaleYEnabled(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).setPinchZoom(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).setDoubleTapToZoomEnabled(false)

        requireView().findViewById<BarChart>(R.id.barChartWeek).description.isEnabled = false
        requireView().findViewById<BarChart>(R.id.barChartWeek).xAxis.setDrawGridLines(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).xAxis.setDrawLabels(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).xAxis.setDrawAxisLine(false)

        requireView().findViewById<BarChart>(R.id.barChartWeek).axisRight.setDrawGridLines(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).axisRight.setDrawLabels(false)
        // Both y-axes get an axisMaximum of 1f, so the bars are drawn against a fixed top of 1 and
        // are not scaled to the largest value.
        requireView().findViewById<BarChart>(R.id.barChartWeek).axisRight.axisMaximum = 1f
        requireView().findViewById<BarChart>(R.id.barChartWeek).axisRight.setEnabled(false)

        requireView().findViewById<BarChart>(R.id.barChartWeek).axisLeft.setDrawGridLines(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).axisLeft.setDrawLabels(false)
        requireView().findViewById<BarChart>(R.id.barChartWeek).axisLeft.axisMaximum = 1f
        requireView().findViewById<BarChart>(R.id.barChartWeek).axisLeft.setEnabled(false)

        requireView().findViewById<BarChart>(R.id.barChartWeek).legend.isEnabled = false

        requireView().findViewById<BarChart>(R.id.barChartWeek).setMinOffset(0f)
    }

    /**
     * Sends the given control status for this output. The success callbacks do nothing and
     * failures are shown in a Dialog. setupView calls this with 0 when the output has no timers.
     */
    internal fun setupCtrl(status: Int) {
        val device: Device = SharedPreference(activity!!).get()!!
        API().patchCtrl(device, mOutput, status, { }, { }, {
            try {
                Dialog(activity!!).onErrorAction(it)
            } catch (ex: Exception) { }
        }, { })
    }

    /**
     * Sends mode 0 for this output whenever the page becomes visible. The last callback reveals
     * the list and hides the progress bar, as setupView does.
     */
    private fun setupMode() {
        val device: Device = SharedPreference(activity!!).get()!!
        API().patchMode(device, mOutput, 0, { }, { }, {
            try {
                Dialog(activity!!).onErrorAction(it)
            } catch (ex: Exception) { }
        }, {
            try {
                requireView().findViewById<RecyclerView>(R.id.recyclerViewTimer).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            } catch (ex: Exception) { }
        })
    }

    /**
     * The two strings are stored in the arguments Bundle, which the framework keeps when it
     * recreates the fragment, and onCreate reads them back from there.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            OutputDetailTimerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
