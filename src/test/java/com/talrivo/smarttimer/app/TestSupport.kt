package com.talrivo.smarttimer.app

import android.app.Activity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.talrivo.smarttimer.app.Utilities.Device
import com.talrivo.smarttimer.app.Utilities.SharedPreference
import com.talrivo.smarttimer.device.DeviceStandIn

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

import java.net.InetSocketAddress

/** Runs the main looper until condition holds, while answers arrive from the stand-in. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun latestDialog(): MaterialDialog? = ShadowDialog.getLatestDialog() as MaterialDialog?

fun MaterialDialog.messageText(): String =
    view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

fun MaterialDialog.click(which: WhichButton) = getActionButton(which).performClick()

/** Waits for a shown dialog whose message is message. */
fun awaitDialog(message: String): MaterialDialog {
    idleUntil { latestDialog()?.let { it.isShowing && it.messageText() == message } == true }
    return latestDialog()!!
}

/** Starts a screen and waits until its first request has been answered. */
fun <T : Activity> startLoaded(type: Class<T>): T {
    val activity = Robolectric.buildActivity(type).setup().get()
    idleUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    return activity
}

/** Starts a stand-in device on a free loopback port and stores a Device that points at it. */
fun storeDevice(password: String = "password1"): DeviceStandIn {
    val device = DeviceStandIn(InetSocketAddress("127.0.0.1", 0), password).start()
    SharedPreference(RuntimeEnvironment.getApplication()).put(Device("Timer", "127.0.0.1:${device.port}", password))
    return device
}

/** Plays Android's NSD service: keeps the listeners the app registers, for the test to answer. */
@Implements(NsdManager::class)
class RecordingNsdManager {
    @Implementation
    fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        discovery = listener
    }

    /** Like the platform, refuses a listener that is not registered. */
    @Implementation
    fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        require(listener == discovery) { "listener not registered" }
        discovery = null
    }

    @Implementation
    fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        resolve = listener
    }

    companion object {
        var discovery: NsdManager.DiscoveryListener? = null
        var resolve: NsdManager.ResolveListener? = null
    }
}
