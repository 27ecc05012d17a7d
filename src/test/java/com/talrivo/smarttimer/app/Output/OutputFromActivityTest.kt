/*
 * Checks the ADD form for output 0 against a device from storeDevice. The first test trips each
 * save check in turn and shows that nothing is sent. The second fails one save with a 401, then
 * saves again and reads the stored code.
 */
package com.talrivo.smarttimer.app.Output

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton

import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Timer
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.idleUntil
import com.talrivo.smarttimer.app.latestDialog
import com.talrivo.smarttimer.app.messageText
import com.talrivo.smarttimer.app.storeDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutputFromActivityTest {
    private val device = storeDevice()
    /**
     * Monday to Friday 08:00-10:00. The first two fields are start and end in seconds of the day,
     * 600 and 300 are the on and off durations, and day bits 62 cover Monday (32) down to Friday
     * (2).
     */
    private val weekdays = "28800x36000x1x600x300x62"

    @After
    fun stopDevice() = device.stop()

    /**
     * The assert runs right after the click with no idling, so each of these messages must come
     * from checks that run inside the click, before any request.
     */
    private fun save(form: OutputFromActivity, message: String) {
        form.findViewById<View>(R.id.buttonSave).performClick()
        assertEquals(message, latestDialog()!!.messageText())
    }

    @Test
    fun eachBrokenRuleShowsItsDialogAndNothingIsSent() {
        device.timers["timer1"].asJsonArray.add(weekdays)
        val intent = Intent(RuntimeEnvironment.getApplication(), OutputFromActivity::class.java).putExtra("Mode", "ADD")
            .putExtra("Timers", hashMapOf("timer1" to arrayListOf(weekdays))).putExtra("Output", 0)
        val form = Robolectric.buildActivity(OutputFromActivity::class.java, intent).setup().get()
        val days = listOf(R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7)
            .map { form.findViewById<CheckBox>(it) }

        form.setStartTimer(Timer.Time(10, 0, 0))
        form.setEndTimer(Timer.Time(9, 0, 0))
        // 09:00 before 10:00 trips the first check; each later check is only reached once the
        // fields before it are valid.
        save(form, "End time should be greater than start time")

        form.setEndTimer(Timer.Time(12, 0, 0))
        days.forEach { it.isChecked = false }
        save(form, "You should select a day")

        // Monday 10:00-12:00 touches Monday 08:00-10:00.
        days[1].isChecked = true
        save(form, "this timer has overlaps other timers")

        // 11:00-12:00 is 3600 s, and 40 + 30 minutes is 4200 s, so the custom durations exceed the
        // range; moving the start off 10:00 also clears the overlap.
        form.setStartTimer(Timer.Time(11, 0, 0))
        form.findViewById<RadioButton>(R.id.radioButtonCustom).isChecked = true
        form.setOpenTimer(Timer.Time(0, 40, 0))
        form.setCloseTimer(Timer.Time(0, 30, 0))
        save(form, "On time and off time durations greater than active times range")

        form.setOpenTimer(Timer.Time(0, 0, 0))
        form.setCloseTimer(Timer.Time(0, 0, 0))
        save(form, "You should specify on time and off time")

        assertEquals(1, device.timers["timer1"].asJsonArray.size())
        assertFalse(form.isFinishing)
    }

    @Test
    fun aFailedAddIsSavedOnRetryAndAnEndOfMidnightClosesTheDay() {
        val intent = Intent(RuntimeEnvironment.getApplication(), OutputFromActivity::class.java).putExtra("Mode", "ADD")
            .putExtra("Timers", hashMapOf("timer1" to arrayListOf<String>())).putExtra("Output", 0)
        val form = Robolectric.buildActivity(OutputFromActivity::class.java, intent).setup().get()
        // Only the start is set; the expected code shows the rest taking an end of 86400 (24:00),
        // an on time of 7200 s equal to the range, off 0, and all seven day bits (127).
        form.setStartTimer(Timer.Time(22, 0, 0))

        // The stored Device keeps password1, so the device now answers 401; restoring it lets the
        // same form save on the second click.
        device.system.addProperty("password", "changed1")
        form.findViewById<View>(R.id.buttonSave).performClick()
        awaitDialog("http : 401 Unauthorized")
        device.system.addProperty("password", "password1")
        form.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { form.isFinishing }
        assertEquals("[\"79200x86400x1x7200x0x127\"]", device.timers["timer1"].toString())
    }
}
