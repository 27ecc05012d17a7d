/*
 * Drives the Wi-Fi list against a device from storeDevice whose scan holds Home, Cafe and Office.
 * Rows show each network's security, with a connect icon only on the current one. Tapping a
 * secured row opens the detail screen, tapping an open one connects after a confirmation, and
 * tapping the connected row disconnects. It also covers an empty scan, a failed fetch and a reused
 * row.
 */
package com.talrivo.smarttimer.app.Settings

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.WhichButton
import com.talrivo.smarttimer.app.Api.Wifi
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.awaitDialog
import com.talrivo.smarttimer.app.click
import com.talrivo.smarttimer.app.idleUntil
import com.talrivo.smarttimer.app.startLoaded
import com.talrivo.smarttimer.app.storeDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WirelessActivityTest {
    private val device = storeDevice()

    @After
    fun stopDevice() = device.stop()

    /**
     * Measures and lays out the list at 1000 by 1000 so it creates its row views; before layout
     * getChildAt has nothing to return.
     */
    private fun row(activity: WirelessActivity, index: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewWireless)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return list.getChildAt(index)
    }

    @Test
    fun networksAreListedAndTappedAsTheyAreSecured() {
        val activity = startLoaded(WirelessActivity::class.java)
        val rows = (0 until 3).map { row(activity, it) }
        // Visibility 0 is VISIBLE and 8 is GONE, so only Home, the connected network, shows the
        // icon.
        assertEquals(listOf("Home WPA2 0", "Cafe OPEN 8", "Office WPA2 8"), rows.map {
            "${it.findViewById<TextView>(R.id.textViewWireless).text} ${it.findViewById<TextView>(R.id.textViewProtocol).text} " +
                it.findViewById<View>(R.id.imageViewConnect).visibility
        })

        rows[2].performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(WirelessDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("Office", detail.getParcelableExtra<Wifi>("Wifi")!!.sta_ssid)

        // An open network is sent with an empty password and dhcp 1, then the screen closes and
        // opens MainActivity.
        rows[1].performClick()
        awaitDialog("Are you sure to connect to Cafe it has no security?").click(WhichButton.POSITIVE)
        idleUntil { activity.isFinishing }
        assertEquals(listOf("Cafe", 1, ""), listOf(device.system["sta_ssid"].asString, device.system["dhcp"].asInt, device.system["sta_pass"].asString))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val again = startLoaded(WirelessActivity::class.java)
        row(again, 1).performClick()
        // Cafe is now the connected row, so the same tap asks to disconnect instead.
        awaitDialog("Are you sure to disconnect?").click(WhichButton.POSITIVE)
        idleUntil { again.isFinishing }
        assertEquals("", device.system["sta_ssid"].asString)
    }

    @Test
    fun anEmptyScanShowsTheHint() {
        // Removed from the highest index down, so each index still exists when it is removed.
        device.networks.remove(2)
        device.networks.remove(1)
        device.networks.remove(0)
        val activity = startLoaded(WirelessActivity::class.java)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.textViewSearch).visibility)
    }

    @Test
    fun aFailedFetchSaysWhyAndGivesTheListBack() {
        device.system.addProperty("password", "changed1")
        val activity = startLoaded(WirelessActivity::class.java)
        awaitDialog("http : 401 Unauthorized")
        // The list is shown again after the error.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recyclerViewWireless).visibility)
    }

    @Test
    fun aReboundRowShowsOnlyItsOwnConnection() {
        val list = startLoaded(WirelessActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewWireless)
        // One holder is bound first to the connected row and then to another, which shows that a
        // rebind must hide the icon again rather than keep it from the last bind.
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.imageViewConnect).visibility)
        list.adapter!!.bindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.imageViewConnect).visibility)
    }
}
