package com.talrivo.smarttimer.app.Main

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.talrivo.smarttimer.app.Api.Status
import com.talrivo.smarttimer.app.Output.OutputActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.RecordingNsdManager
import com.talrivo.smarttimer.app.Utilities.SharedPreference
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.click
import com.talrivo.smarttimer.app.idleUntil
import com.talrivo.smarttimer.app.latestDialog
import com.talrivo.smarttimer.device.DeviceStandIn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingNsdManager::class])
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so discovery is already
     * registered when each test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The item animator is cleared so removed rows leave at once instead of waiting for an
     * animation.
     */
    private val list = activity.findViewById<RecyclerView>(R.id.recyclerViewDevice).apply { itemAnimator = null }
    private val hint = activity.findViewById<TextView>(R.id.textViewSearch)

    private fun service(name: String) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "_smartthings._tcp"
    }

    private fun rowTexts(): List<String> {
        // Robolectric does no layout by itself, so a manual measure and layout is needed before
        // childCount reflects the adapter's rows.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewName).text.toString() }
    }

    @Test
    fun discoveryListsFoundServicesAndDropsLostOnes() {
        val discovery = RecordingNsdManager.discovery!!
        // Before any service is found, the list is empty and the hint shows.
        assertEquals(View.VISIBLE, hint.visibility)

        discovery.onServiceFound(service("Timer A"))
        discovery.onServiceFound(service("Timer B"))
        assertEquals(listOf("Timer A", "Timer B"), rowTexts())
        assertEquals(View.GONE, hint.visibility)

        // The lost services are new objects carrying only the same name and type, yet the rows go.
        // Removal therefore does not depend on the exact instance that was found.
        discovery.onServiceLost(service("Timer A"))
        discovery.onServiceLost(service("Timer B"))
        assertEquals(emptyList<String>(), rowTexts())
        assertEquals(View.VISIBLE, hint.visibility)

        // The Bonjour discovery beside it has no Wi-Fi here, and says so.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error during Discovery"))
    }

    @Test
    fun aDiscoveryThatFailedToStartIsNotStopped() {
        val discovery = RecordingNsdManager.discovery!!
        // The platform drops the listener before it reports the failure.
        RecordingNsdManager.discovery = null
        discovery.onStartDiscoveryFailed("_smartthings._tcp", NsdManager.FAILURE_INTERNAL_ERROR)
        // After a pause and resume, the recorded discovery listener is the same object again, so
        // restarting reuses the activity's listener.
        controller.pause().resume()
        assertEquals(discovery, RecordingNsdManager.discovery)
    }

    @Test
    fun loginChecksThePasswordAndOpensTheOutputs() {
        // The device accepts password1, and the finally block stops it even when an assertion
        // fails.
        val device = DeviceStandIn(InetSocketAddress("127.0.0.1", 80), "password1").start()
        try {
            RecordingNsdManager.discovery!!.onServiceFound(service("Timer A"))
            rowTexts()
            // Tapping the row asks for the service to be resolved; the test answers through the
            // recorded resolve listener.
            list.getChildAt(0).performClick()
            val resolved = service("Timer A").apply { host = InetAddress.getByName("127.0.0.1") }

            RecordingNsdManager.resolve!!.onServiceResolved(resolved)
            var dialog = latestDialog()!!
            // Passwords of 8 to 30 characters are accepted. "short" has 5, so the positive button
            // is disabled and the field shows the length error.
            dialog.getInputField().setText("short")
            assertFalse(dialog.getActionButton(WhichButton.POSITIVE).isEnabled)
            assertEquals("You should enter password 8 - 30 characters", dialog.getInputField().error)
            // This password has a valid length (10) but is not the device's password, so the login
            // fails and no Device is stored.
            dialog.getInputField().setText("wrongpass1")
            dialog.click(WhichButton.POSITIVE)
            awaitDialog("You have entered an invalid password")
            assertNull(SharedPreference(activity).get())

            // Resolving again reopens the password dialog for a second try.
            RecordingNsdManager.resolve!!.onServiceResolved(resolved)
            dialog = latestDialog()!!
            dialog.getInputField().setText("password1")
            assertTrue(dialog.getActionButton(WhichButton.POSITIVE).isEnabled)
            dialog.click(WhichButton.POSITIVE)
            // A successful login starts OutputActivity and finishes MainActivity.
            idleUntil { activity.isFinishing }

            val next = shadowOf(activity).nextStartedActivity
            assertEquals(OutputActivity::class.java.name, next.component!!.className)
            // The Status handed on carries the two outputs the device reported.
            assertEquals(2, next.getParcelableExtra<Status>("Status")!!.output.size)
            // The saved Device holds the resolved host and the accepted password.
            assertEquals("127.0.0.1", SharedPreference(activity).get()!!.ipAddress)
            assertEquals("password1", SharedPreference(activity).get()!!.password)
        } finally {
            device.stop()
        }
    }
}
