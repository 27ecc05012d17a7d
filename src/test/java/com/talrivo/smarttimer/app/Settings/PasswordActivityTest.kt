/*
 * Tests the password change form in three cases. Nine invalid inputs each get their own message
 * and leave the device unchanged. A valid change is written to both the device and
 * SharedPreference, and a 401 returns the form.
 */
package com.talrivo.smarttimer.app.Settings

import android.view.View
import android.widget.EditText

import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.SharedPreference
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.storeDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordActivityTest {
    private val device = storeDevice("password1")
    /**
     * Declared after device, since field initializers run in order and the screen must find the
     * Device that storeDevice writes.
     */
    private val activity = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()

    @After
    fun stopDevice() = device.stop()

    /**
     * Fills all three fields, saves and waits for message; the message alone shows which rule
     * fired.
     */
    private fun save(old: String, new: String, confirm: String, message: String) {
        activity.findViewById<EditText>(R.id.editTextOldPassword).setText(old)
        activity.findViewById<EditText>(R.id.editTextNewPassword).setText(new)
        activity.findViewById<EditText>(R.id.editTextConfirmPassword).setText(confirm)
        activity.findViewById<View>(R.id.buttonSave).performClick()
        awaitDialog(message)
    }

    @Test
    fun eachBrokenRuleHasItsOwnMessage() {
        save("", "newpass99", "newpass99", "You should enter old password.")
        // "short" has 5 characters, below the 8 - 30 range; the same string tests each field's
        // length rule.
        save("short", "newpass99", "newpass99", "You should enter old password 8 - 30 characters.")
        save("password1", "", "newpass99", "You should enter new password.")
        save("password1", "short", "newpass99", "You should enter new password 8 - 30 characters.")
        save("password1", "newpass99", "", "You should enter confirm password.")
        save("password1", "newpass99", "short", "You should enter confirm password 8 - 30 characters.")
        save("password1", "newpass99", "newpass98", "Your new password and confirm password do not match")
        // Passes every format rule, so only the comparison with the current password rejects it.
        save("password2", "newpass99", "newpass99", "Your old password do not match")
        save("password1", "password1", "password1", "Old password is equal new password")
        assertEquals("password1", device.system["password"].asString)
    }

    @Test
    fun changedPasswordIsSentAndStored() {
        save("password1", "newpass99", "newpass99", "Password has changed.")
        assertEquals("newpass99", device.system["password"].asString)
        // The stored Device must follow, since requests use its password and a mismatch gets a
        // 401.
        assertEquals("newpass99", SharedPreference(activity).get()!!.password)
    }

    @Test
    fun aFailedFetchGivesTheFormBack() {
        device.system.addProperty("password", "changed1")
        // The local checks pass, so the dialog shown is the 401 from the device.
        save("password1", "newpass99", "newpass99", "http : 401 Unauthorized")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.constraintLayout).visibility)
    }
}
