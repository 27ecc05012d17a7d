/*
 * Shows the Wi-Fi networks reported for the stored device and lets the user disconnect, join an
 * open network, or open a detail screen for one. onCreate builds the list adapter over the shared
 * mWifi list, then loads data in two steps: setupView fetches the system state, and only its
 * success callback starts getWifi. getWifi hands that state to the adapter and refills the list.
 * Pull-to-refresh reruns the same chain. Connection changes go through patchSystem, which on
 * success returns to MainActivity and clears this task's activities.
 */
package com.talrivo.smarttimer.app.Settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Api.System
import com.talrivo.smarttimer.app.Api.Wifi
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference

class WirelessActivity : AppCompatActivity() {

    /**
     * Created in setupRecyclerViewWireless. Every later use dereferences it with !!, so that setup
     * has to run before any load callback fires.
     */
    private var recyclerViewWirelessAdapter: RecyclerViewWirelessAdapter? = null

    /**
     * This is the instance passed to the adapter's constructor. getWifi refills it in place with
     * clear and addAll instead of assigning a new list.
     */
    private var mWifi: ArrayList<Wifi> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wireless)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Must come before setupView, because the load callbacks reach the adapter through !!.
        setupRecyclerViewWireless()
        setupNavigation()
        setupView()

    }

    private fun setupRecyclerViewWireless() {

        recyclerViewWirelessAdapter = RecyclerViewWirelessAdapter(mWifi)
        recyclerViewWirelessAdapter!!.setOnItemClickListener(object : RecyclerViewWirelessAdapter.OnItemClickListener {
            // status 0: disconnect, 1: open network, otherwise open the detail screen
            override fun onItemClick(data: Wifi, status: Int) {
                // Statuses 0 and 1 only call patchSystem from the dialog's positive button, so
                // Cancel sends nothing. Any other status opens the detail screen directly, with no
                // dialog.
                when (status) {
                    0 -> {
                        MaterialDialog(this@WirelessActivity)
                            .title(text = "Please Confirm")
                            .message(text = "Are you sure to disconnect?")
                            .positiveButton(text = "Disconnect") {
                                patchSystem(0, "")
                            }
                            .negativeButton(text = "Cancel")
                            .show()
                    }
                    1 -> {
                        MaterialDialog(this@WirelessActivity)
                            .title(text = "Please Confirm")
                            .message(text = "Are you sure to connect to ${data.sta_ssid} it has no security?")
                            .positiveButton(text = "Connect") {
                                // A null sta_ssid throws here, inside the button callback.
                                patchSystem(1, data.sta_ssid!!)
                            }
                            .negativeButton(text = "Cancel")
                            .show()
                    }
                    else -> {
                        startActivity(Intent(this@WirelessActivity, WirelessDetailActivity::class.java).apply {
                            // The whole Wifi object is passed under the key "Wifi", so Wifi must
                            // be a type that putExtra accepts, such as Parcelable or Serializable.
                            putExtra("Wifi", data)
                        })
                    }
                }
            }
        })

        findViewById<RecyclerView>(R.id.recyclerViewWireless).layoutManager = LinearLayoutManager(this)
        // Takes the divider orientation from the layout manager set on the line above, so these
        // two lines must keep this order.
        findViewById<RecyclerView>(R.id.recyclerViewWireless).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.recyclerViewWireless).context, (findViewById<RecyclerView>(R.id.recyclerViewWireless).layoutManager as LinearLayoutManager).orientation))
        findViewById<RecyclerView>(R.id.recyclerViewWireless).adapter = recyclerViewWirelessAdapter

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh reloads both the system state and the network list, not only the list.
                setupView()
            }
        })
    }

    /**
     * The lambdas passed here are, in order: a start callback that swaps the list for the progress
     * bar, a success callback with the network list, an error callback with a message, and a last
     * callback that restores the list and hides the progress bar.
     */
    private fun getWifi(system: System) {
        val device = SharedPreference(this).get()!!
        API().getWifis(device,
            {
                findViewById<RecyclerView>(R.id.recyclerViewWireless).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewSearch).visibility = View.GONE
                // Stops the swipe spinner, because the centred progress bar shows loading instead.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            },
            { wifis ->
                try {
                    // Gives the adapter the system state before notifyDataSetChanged, so the
                    // rebind that follows already has it.
                    recyclerViewWirelessAdapter!!.setConnect(system)
                    mWifi.clear()
                    mWifi.addAll(wifis)
                    recyclerViewWirelessAdapter!!.notifyDataSetChanged()
                    // For example, zero networks makes textViewSearch visible above an empty list,
                    // and three networks hides it.
                    if (mWifi.size > 0) {
                        findViewById<TextView>(R.id.textViewSearch).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.textViewSearch).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {}
            },
            { message ->
                try {
                    Dialog(this).onErrorAction(message)
                } catch (e: Exception) {}
            },
            {
                try {
                    findViewById<RecyclerView>(R.id.recyclerViewWireless).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                } catch (e: Exception) {}
            })
    }

    /**
     * The last callback is empty on purpose of the chain: on success the list stays hidden and the
     * progress bar stays visible until getWifi's last callback restores them. For that reason the
     * error callback restores the list and progress bar itself.
     */
    private fun setupView() {
        val device = SharedPreference(this).get()!!
        API().getSystem(device,
            {
                findViewById<RecyclerView>(R.id.recyclerViewWireless).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewSearch).visibility = View.GONE
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            },
            { system ->
                try {
                    // A null system throws here and is caught. getWifi then never starts, and
                    // nothing in this callback restores the list or hides the progress bar.
                    getWifi(system!!)
                } catch (e: Exception) {}
            },
            { message ->
                try {
                    Dialog(this).onErrorAction(message)
                    findViewById<RecyclerView>(R.id.recyclerViewWireless).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } catch (e: Exception) {}
            },
            {})
    }

    /**
     * Status 0 and status 1 each send a different body to patchSystem. Any other status sends no
     * request at all. During the request the whole constraintLayout is hidden and the progress bar
     * shown. The last callback brings them back.
     */
    internal fun patchSystem(status: Int, ssid: String) {
        if (status == 0) {
            // Sends sta_ssid and sta_pass both as empty strings, with no dhcp key.
            val requestHashMap: HashMap<Any, Any> = hashMapOf("sta_ssid" to "", "sta_pass" to "")
            val device = SharedPreference(this).get()!!
            API().patchSystem(device, requestHashMap,
                {
                    findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                },
                {
                    try {
                        startActivity(Intent(this, MainActivity::class.java))
                        // Runs after startActivity, so MainActivity opens as this task's
                        // activities, including this screen, are finished. Back then does not
                        // return to the old list.
                        finishAffinity()

                    } catch (e: Exception) {}
                },
                { message ->
                    try {
                        Dialog(this).onErrorAction(message)
                    } catch (e: Exception) {}
                },
                {
                    try {
                        findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    } catch (e: Exception) {}
                })
        } else if (status == 1) {
            // Only used for the no-security dialog, so sta_pass is always sent empty, with dhcp
            // set to 1.
            val requestHashMap: HashMap<Any, Any> = hashMapOf("sta_ssid" to ssid, "dhcp" to 1, "sta_pass" to "")
            val device = SharedPreference(this).get()!!
            API().patchSystem(device, requestHashMap,
                {
                    findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                },
                {
                    try {
                        startActivity(Intent(this, MainActivity::class.java))
                        finishAffinity()

                    } catch (e: Exception) {}
                },
                { message ->
                    try {
                        Dialog(this).onErrorAction(message)
                    } catch (e: Exception) {}
                },
                {
                    try {
                        findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    } catch (e: Exception) {}
                })
        }
    }

    private fun setupNavigation() {
        // Makes the toolbar's navigation icon act like the system back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
