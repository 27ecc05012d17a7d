/*
 * Robolectric tests for OutputDetailActivity. Each test edits the device's status JSON (mode,
 * output) before or during the run and opens the screen with Output and isTimer extras. It then
 * checks the tab list, the selected page and the manual on/off switch against what the device
 * holds. The controller is kept so that close() can destroy the activity before stopping the
 * device.
 */
package com.talrivo.smarttimer.app.Output

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonPrimitive
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.idleUntil
import com.talrivo.smarttimer.app.storeDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OutputDetailActivityTest {
    private val device = storeDevice()
    private var controller: ActivityController<OutputDetailActivity>? = null

    @After
    fun close() {
        // controller is null when a test never called start, and the ?. call then skips it.
        controller?.destroy()
        device.stop()
    }

    /**
     * Returns the JsonArray held in status itself, so set() on it changes what the device reports
     * on the next request.
     */
    private fun array(name: String) = device.status[name].asJsonArray

    /** Opens the screen as OutputActivity does, and waits for the first status refresh. */
    private fun start(output: Int, isTimer: Boolean): OutputDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), OutputDetailActivity::class.java)
            .putExtra("Output", output).putExtra("isTimer", isTimer)
        val activity = Robolectric.buildActivity(OutputDetailActivity::class.java, intent).setup().also { controller = it }.get()
        // The pager turns visible once the first status refresh is done; the tests treat that as
        // ready.
        idleUntil { activity.findViewById<ViewPager>(R.id.viewPagerOutput).visibility == View.VISIBLE }
        return activity
    }

    private fun tabs(activity: OutputDetailActivity): List<String> {
        val tabLayout = activity.findViewById<TabLayout>(R.id.tabLayoutOutput)
        return (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun refreshSelectsTheTabFromTheOutputsMode() {
        // Mode 1 for output index 1 makes the screen open on the second tab, Manual.
        array("mode").set(1, JsonPrimitive(1))
        val activity = start(1, true)
        val pager = activity.findViewById<ViewPager>(R.id.viewPagerOutput)
        assertEquals(listOf("Timer", "Manual"), tabs(activity))
        assertEquals("Output 2", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        assertEquals(1, pager.currentItem)

        array("mode").set(1, JsonPrimitive(0))
        // setupViewPagerAndTabLayout fetches the status again, and mode 0 moves the pager back to
        // the Timer tab.
        activity.setupViewPagerAndTabLayout()
        idleUntil { pager.currentItem == 0 }
    }

    @Test
    fun withoutModesOnlyTheManualTabIsShown() {
        // With no mode key, only Manual shows and the pager adapter counts 1 page, as
        // PagerOutputDetailAdapter does with isTimer false.
        device.status.remove("mode")
        val activity = start(0, false)
        assertEquals(listOf("Manual"), tabs(activity))
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPagerOutput).adapter!!.count)
    }

    @Test
    fun manualTabSwitchesTheOutputOnAndOff() {
        // With a timer listed, the Timer tab leaves the output as it is.
        device.timers["timer1"].asJsonArray.add("0x3600x1x3600x0x127")
        array("output").set(0, JsonPrimitive(1f))
        val activity = start(0, true)
        // Selecting the Manual tab sets this output's mode to 1 on the device.
        activity.findViewById<TabLayout>(R.id.tabLayoutOutput).getTabAt(1)!!.select()
        idleUntil { array("mode")[0].asInt == 1 }

        val label = activity.findViewById<TextView>(R.id.textViewSwitch)
        val image = activity.findViewById<ImageView>(R.id.imageViewSwitch)
        // Output 1f makes the switch start ON. Each tap flips it and writes 0f or 1f to the
        // device.
        idleUntil { label.text.toString() == "ON" }
        image.performClick()
        idleUntil { label.text.toString() == "OFF" }
        assertEquals(0f, array("output")[0].asFloat)
        assertEquals(R.drawable.im_off, shadowOf(image.drawable).createdFromResId)
        image.performClick()
        idleUntil { label.text.toString() == "ON" }
        assertEquals(1f, array("output")[0].asFloat)

        // Changing the device's password makes the stored one stale. The next tap gets 401, an
        // error dialog shows and the label stays ON.
        device.system.addProperty("password", "another99")
        image.performClick()
        awaitDialog("http : 401 Unauthorized")
        assertEquals("ON", label.text.toString())
    }
}
