/*
 * Exercises the network form on a device from storeDevice. Manual mode loads the stored address
 * and validates subnet and gateway before sending, while auto mode sends DHCP without them. A
 * failed save shows its reason and makes the form visible again.
 */
package com.talrivo.smarttimer.app.Settings

import android.view.View
import android.widget.EditText
import android.widget.RadioButton

import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.startLoaded
import com.talrivo.smarttimer.app.storeDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkActivityTest {
    private val device = storeDevice()

    @After
    fun stopDevice() = device.stop()

    private fun text(activity: NetworkActivity, id: Int) = activity.findViewById<EditText>(id)

    @Test
    fun manualAddressesAreShownCheckedAndSent() {
        // dhcp 0 is manual mode, so the screen must check the manual radio and show the address
        // fields.
        device.system.addProperty("dhcp", 0)
        device.system.addProperty("ip", "10.0.0.5")
        val activity = startLoaded(NetworkActivity::class.java)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioButtonManual).isChecked)
        assertEquals("10.0.0.5", text(activity, R.id.editTextIpAddress).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textInputLayout2).visibility)

        activity.findViewById<View>(R.id.buttonSave).performClick()
        awaitDialog("You should enter subnet.")
        text(activity, R.id.editTextSubnet).setText("255.255.255.0")
        // Three octets, so the gateway is rejected even though the subnet now passes.
        text(activity, R.id.editTextGateway).setText("10.0.0")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        awaitDialog("Please enter a valid gateway.")

        text(activity, R.id.editTextGateway).setText("10.0.0.1")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        // Home is the device's current sta_ssid; the assert below reads back what the device
        // stored.
        awaitDialog("Device is connecting to Home")
        assertEquals(listOf(0, "10.0.0.5", "255.255.255.0", "10.0.0.1"), listOf(device.system["dhcp"].asInt,
            device.system["ip"].asString, device.system["subnet"].asString, device.system["gw"].asString))
    }

    @Test
    fun autoSendsDhcpWithoutChecks() {
        device.system.addProperty("dhcp", 0)
        val activity = startLoaded(NetworkActivity::class.java)
        // Switching to auto leaves subnet and gateway empty, yet the save still goes through.
        activity.findViewById<RadioButton>(R.id.radioButtonAuto).isChecked = true
        activity.findViewById<View>(R.id.buttonSave).performClick()
        awaitDialog("Device is connecting to Home")
        assertEquals(1, device.system["dhcp"].asInt)
        // The existing Wi-Fi password is left as it was by the network save.
        assertEquals("homepass1", device.system["sta_pass"].asString)
    }

    @Test
    fun aFailedSaveSaysWhyAndGivesTheFormBack() {
        val activity = startLoaded(NetworkActivity::class.java)
        // The stored Device still holds password1, so the device answers 401.
        device.system.addProperty("password", "changed1")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        awaitDialog("http : 401 Unauthorized")
        // The form is shown again after the failure so it can be retried.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.constraintLayout).visibility)

        device.system.addProperty("password", "password1")
        // With sta_ssid gone the request is authorised, but the save reports that there is no
        // network.
        device.system.remove("sta_ssid")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        awaitDialog("Device has no Wi-Fi network to connect to.")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.constraintLayout).visibility)
    }
}
