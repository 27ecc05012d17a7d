/*
 * Robolectric tests for OutputActivity, opened with a Status extra just as the login passes it.
 * Each test waits for the firmware version text to fill before acting. The tests then drive the
 * output list, the firmware update and the time update against the device from storeDevice, whose
 * system JSON they read back.
 */
package com.talrivo.smarttimer.app.Output

import android.content.Intent
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.WhichButton
import com.talrivo.smarttimer.app.Api.Status
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.click
import com.talrivo.smarttimer.app.idleUntil
import com.talrivo.smarttimer.app.storeDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutputActivityTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own device, and stopDevice
     * stops it afterwards.
     */
    private val device = storeDevice()

    @After
    fun stopDevice() = device.stop()

    /** Opens the screen as the login does, and waits for its GET /system. */
    private fun start(status: Status): OutputActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), OutputActivity::class.java).putExtra("Status", status)
        val activity = Robolectric.buildActivity(OutputActivity::class.java, intent).setup().get()
        idleUntil { activity.findViewById<TextView>(R.id.textViewFirmwareVersion).text.isNotEmpty() }
        return activity
    }

    private fun clickOutputRow(activity: OutputActivity, row: Int): Intent {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewOutput)
        list.measure(0, 0)
        // A manual measure and layout gives the list children to click under Robolectric.
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(row).performClick()
        // Returns the intent the click started and removes it from the shadow's queue.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun listsOneRowPerOutputAndOpensItsDetail() {
        // The arrays hold three entries and three rows appear, numbered from 1 while the Output
        // extra stays 0-based. Row 1 shows "Output 2" and sends Output 1.
        val activity = start(Status(intArrayOf(0, 1, 0), 1, floatArrayOf(0f, 1f, 0f), 3, 1))
        assertEquals("Timer", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewOutput)
        val next = clickOutputRow(activity, 1)
        assertEquals(listOf("Output 1", "Output 2", "Output 3"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        assertEquals(OutputDetailActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("Output", -1))
        // A Status with a mode array makes the row open the detail screen with isTimer true.
        assertTrue(next.getBooleanExtra("isTimer", false))

        // A device without modes has manual outputs only.
        val manual = clickOutputRow(start(Status(null, 1, floatArrayOf(0f), 1, 1)), 0)
        assertFalse(manual.getBooleanExtra("isTimer", true))
    }

    @Test
    fun firmwareUpdateIsSentAfterConfirming() {
        val activity = start(Status(intArrayOf(0), 1, floatArrayOf(0f), 1, 1))
        assertEquals("Current Version : 1", activity.findViewById<TextView>(R.id.textViewFirmwareVersion).text.toString())

        activity.findViewById<TextView>(R.id.textViewFirmwareUpdate).performClick()
        awaitDialog("Are you sure to update firmware?").click(WhichButton.POSITIVE)
        // Confirming sets firmware_update to 1 on the device, then returns to MainActivity and
        // finishes this screen.
        idleUntil { activity.isFinishing }

        assertEquals(1, device.system["firmware_update"].asInt)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun updateTimeSendsTheClockInEpochSeconds() {
        val activity = start(Status(intArrayOf(0), 1, floatArrayOf(0f), 1, 1))

        activity.findViewById<TextView>(R.id.textViewUpdate).performClick()
        awaitDialog("Device time has been successfully updated")

        // The sent time is compared with the test clock in seconds. A 10-second window covers the
        // delay between sending and checking.
        val sent = device.system["local_time"].asLong
        assertTrue("local_time $sent", Math.abs(sent - System.currentTimeMillis() / 1000) < 10)
    }
}
