/*
 * Opens the detail screen for a secured network named Office and checks its password rules. It
 * then checks that a valid password is sent with dhcp 1 and that the app returns to MainActivity.
 */
package com.talrivo.smarttimer.app.Settings

import android.content.Intent
import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.WhichButton
import com.talrivo.smarttimer.app.Api.Wifi
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.click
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

@RunWith(RobolectricTestRunner::class)
class WirelessDetailActivityTest {
    private val device = storeDevice()

    @After
    fun stopDevice() = device.stop()

    @Test
    fun passwordIsCheckedThenSentAndTheDeviceRestarts() {
        // The Wifi extra supplies the network the screen edits; its sta_ssid is the name used in
        // the messages and in what is sent.
        val intent = Intent(RuntimeEnvironment.getApplication(), WirelessDetailActivity::class.java)
            .putExtra("Wifi", Wifi("WPA2", -60, "Office"))
        val activity = Robolectric.buildActivity(WirelessDetailActivity::class.java, intent).setup().get()
        val password = activity.findViewById<EditText>(R.id.editTextPassword)
        val save = activity.findViewById<View>(R.id.buttonSave)

        save.performClick()
        awaitDialog("You should enter wifi password")
        // Seven characters, one short of the 8 - 30 range.
        password.setText("1234567")
        save.performClick()
        awaitDialog("You should enter wifi password 8 - 30 characters")

        password.setText("office-pass")
        save.performClick()
        // After the positive button the test waits for the screen to finish before reading what
        // the device stored.
        awaitDialog("Device is connecting to Office").click(WhichButton.POSITIVE)
        idleUntil { activity.isFinishing }
        assertEquals(listOf("Office", 1, "office-pass"),
            listOf(device.system["sta_ssid"].asString, device.system["dhcp"].asInt, device.system["sta_pass"].asString))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
