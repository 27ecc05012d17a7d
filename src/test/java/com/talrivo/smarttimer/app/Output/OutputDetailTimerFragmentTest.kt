/*
 * Robolectric tests for the Timer tab of output 0. They cover the list, the week chart and the
 * hint filled from the device's timer1 array, plus pull to refresh. They also cover adding and
 * editing a timer through OutputFromActivity, and swipe-to-delete with its confirm dialog. Tests
 * put timer strings into the device JSON and wait until the fragment's mTimers has loaded. They
 * then poll with reload until the adapter count and the laid-out rows both match. Every activity
 * built is collected in controllers, so close() destroys each one before stopping the device.
 */
package com.talrivo.smarttimer.app.Output

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.click
import com.talrivo.smarttimer.app.idleUntil
import com.talrivo.smarttimer.app.latestDialog
import com.talrivo.smarttimer.app.storeDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OutputDetailTimerFragmentTest {
    private val device = storeDevice()
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * The add test builds exactly this string from the form: 08:00 to 10:00, 10 minutes on, 5
     * minutes off, with checkBox1 and checkBox7 cleared. Rows render it as the first line of the
     * list test.
     */
    private val weekdays = "28800x36000x1x600x300x62"

    @After
    fun close() {
        controllers.forEach { it.destroy() }
        device.stop()
    }

    /**
     * The output index is 0-based and the key is 1-based, so output 0 reads "timer1", as the
     * fragment does with mOutput + 1.
     */
    private fun timers(output: Int): JsonArray = device.timers["timer${output + 1}"].asJsonArray

    /** Opens output 0's detail as OutputActivity does, and waits for the Timer tab's list. */
    private fun start(): OutputDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), OutputDetailActivity::class.java)
            .putExtra("Output", 0).putExtra("isTimer", true)
        val activity = Robolectric.buildActivity(OutputDetailActivity::class.java, intent).setup().also { controllers += it }.get()
        // The wait ends once the single timer fragment has set mTimers, so the list data has
        // arrived.
        idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<OutputDetailTimerFragment>().singleOrNull()?.mTimers != null }
        return activity
    }

    private fun startWithTwoTimers(): OutputDetailActivity {
        timers(0).add("0x3600x1x3600x0x1")
        timers(0).add(weekdays)
        // rows() lays the list out so its children exist for the clicks and swipes that follow.
        return start().also { rows(it) }
    }

    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewTimer).apply { itemAnimator = null }
        list.measure(0, 0)
        // A height of 2000 leaves room for both rows to be laid out.
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { row ->
            listOf(R.id.textViewTitle, R.id.textViewDetail, R.id.textViewDay)
                .joinToString(" | ") { list.getChildAt(row).findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Both the adapter count and the laid-out children must match. The count changes on
     * notifyDataSetChanged, before layout has rebuilt the rows.
     */
    private fun reload(activity: Activity, expectedRows: Int) =
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerViewTimer).adapter!!.itemCount == expectedRows && rows(activity).size == expectedRows }

    private fun openForm(intent: Intent): OutputFromActivity =
        Robolectric.buildActivity(OutputFromActivity::class.java, intent).setup().also { controllers += it }.get()

    /**
     * Clicks a form row to open its time dialog, sets the hour and minute pickers and confirms.
     */
    private fun pick(activity: Activity, row: Int, hour: Int, minute: Int) {
        activity.findViewById<View>(row).performClick()
        val dialog = latestDialog()!!
        dialog.getCustomView().findViewById<NumberPicker>(R.id.numberPickerHr).value = hour
        dialog.getCustomView().findViewById<NumberPicker>(R.id.numberPickerMin).value = minute
        dialog.click(WhichButton.POSITIVE)
    }

    @Test
    fun timerTabListsTheTimersAndFillsTheWeekChart() {
        timers(0).add(weekdays)
        timers(0).add("0x86400x1x86400x0x65")
        // Mode 1 makes the activity select Manual first, which the end of this test relies on.
        device.status["mode"].asJsonArray.set(0, JsonPrimitive(1))
        val activity = start()
        assertEquals(listOf("08:00:00 - 10:00:00 | On 00:10:00 then Off 00:05:00 |   จ  อ  พ  พฤ  ศ",
            "00:00:00 - 00:00:00 | Open All time |   อา  ส"), rows(activity))
        val values = activity.findViewById<BarChart>(R.id.barChartWeek).data.dataSets[0].values
        assertEquals(listOf(1f, 1f, 0f), listOf(32, 33, 34).map { values[it].y })
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.textViewSearch).visibility)

        // Pull to refresh reads the device again.
        timers(0).remove(1)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // One timer was removed on the device, so the refreshed list must reach one row.
        reload(activity, 1)

        // The status chose the Manual tab; showing the Timer tab sets the output's mode back to 0.
        idleUntil { activity.findViewById<TabLayout>(R.id.tabLayoutOutput).selectedTabPosition == 1 }
        activity.findViewById<TabLayout>(R.id.tabLayoutOutput).getTabAt(0)!!.select()
        idleUntil { device.status["mode"].asJsonArray[0].asInt == 0 }
    }

    @Test
    fun anEmptyListShowsTheHintAndSwitchesTheOutputOff() {
        // The output starts at 1f with no timers. The empty list calls setupCtrl(0), and the test
        // then waits for the output to become 0f.
        device.status["output"].asJsonArray.set(0, JsonPrimitive(1f))
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.textViewSearch).visibility)
        idleUntil { device.status["output"].asJsonArray[0].asFloat == 0f }
    }

    @Test
    fun addedTimerIsSentAndListed() {
        val activity = start()
        activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()
        // The floating button starts OutputFromActivity for a result with Mode ADD. Robolectric
        // does not launch it, so the test builds the form from that intent.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("ADD", request.getStringExtra("Mode"))
        val form = openForm(request)

        pick(form, R.id.constraintLayoutStartTime, 8, 0)
        pick(form, R.id.constraintLayoutStartEnd, 10, 0)
        // Clearing the first and last boxes leaves the five middle days, as in weekdays.
        form.findViewById<CheckBox>(R.id.checkBox1).isChecked = false
        form.findViewById<CheckBox>(R.id.checkBox7).isChecked = false
        form.findViewById<RadioButton>(R.id.radioButtonCustom).isChecked = true
        form.findViewById<Spinner>(R.id.spinnerUnitOfTime).setSelection(1)
        pick(form, R.id.constraintLayoutOpen, 0, 10)
        // The pickers set 0 h 10 min and 0 h 5 min, which are stored as 600 and 300 in weekdays.
        pick(form, R.id.constraintLayoutClose, 0, 5)
        form.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { form.isFinishing }

        assertEquals(listOf(weekdays), timers(0).map { it.asString })
        // Passes the form's result code back to the activity so the fragment reloads its list.
        shadowOf(activity).receiveResult(request, shadowOf(form).resultCode, null)
        reload(activity, 1)
    }

    @Test
    fun tappedTimerOpensFilledInAndSavingReplacesIt() {
        val activity = startWithTwoTimers()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewTimer)
        // Row 1 holds weekdays. The tap reloads the timers, and the editor opens only if the fresh
        // list has the same size and the same entry at position 1.
        list.getChildAt(1).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("EDIT", request.getStringExtra("Mode"))
        // Mode EDIT and Position 1 are the extras put by ItemClickOnSuccess.
        assertEquals(1, request.getIntExtra("Position", -1))

        val form = openForm(request)
        assertEquals(listOf("08:00:00", "10:00:00", "00:10:00", "00:05:00"),
            listOf(R.id.textViewStValue, R.id.textViewEnValue, R.id.textViewOpenValue, R.id.textViewCloseValue)
                .map { form.findViewById<TextView>(it).text.toString() })
        // The days come back from the stored value: first and last boxes off, the middle five on.
        assertEquals(listOf(false, true, true, true, true, true, false),
            listOf(R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7)
                .map { form.findViewById<CheckBox>(it).isChecked })
        assertEquals(1, form.findViewById<Spinner>(R.id.spinnerUnitOfTime).selectedItemPosition)

        // Moving the end to 11:00 changes only the second field, from 36000 to 39600, and the
        // entry stays at index 1.
        pick(form, R.id.constraintLayoutStartEnd, 11, 0)
        form.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { form.isFinishing }
        assertEquals(listOf("0x3600x1x3600x0x1", "28264h50349c1j704a000y28"), timers(0).map { it.asString })

        // When the device's timers changed meanwhile, the tap only reloads the list.
        timers(0).remove(0)
        // The device now holds one timer while mTimer still holds two. The size check fails, so no
        // editor opens.
        list.getChildAt(1).performClick()
        reload(activity, 1)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun swipedTimerIsDeletedOnlyAfterConfirming() {
        val activity = startWithTwoTimers()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewTimer)
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Reads ItemTouchHelper's private mCallback to reach RecyclerViewTimerSwipeListener and
        // call onSwiped directly.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback

        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // Cancel only reloads through setupView, so the device keeps both timers.
        awaitDialog("Are you sure to delete this timer?").click(WhichButton.NEGATIVE)
        reload(activity, 2)
        assertEquals(2, timers(0).size())

        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // Delete patches the map without index 0, leaving weekdays alone on the device.
        awaitDialog("Are you sure to delete this timer?").click(WhichButton.POSITIVE)
        reload(activity, 1)
        assertEquals(listOf(weekdays), timers(0).map { it.asString })
    }
}
