/*
 * Finds devices that advertise the _smartthings._tcp service on the local network, lists them, and
 * logs the user into the one that is tapped. Platform NSD discovery fills the shared device list
 * behind the RecyclerView adapter, and each change runs on the UI thread together with an adapter
 * notification and a search-hint update. An RxBonjour discovery of the same type runs alongside it
 * but only logs its events. Tapping a row resolves the service to a host, a password dialog takes
 * 8 to 30 characters, and API().getStatus gets the credentials; its status lambda stores the
 * device and opens OutputActivity. onCreate creates the adapter and NsdManager that discovery
 * needs, each onResume clears the list and starts both discoveries, and onPause stops them.
 */
package com.talrivo.smarttimer.app.Main

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Output.OutputActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Device
import com.talrivo.smarttimer.app.Utilities.SharedPreference

import de.mannodermaus.rxbonjour.BonjourEvent
import de.mannodermaus.rxbonjour.RxBonjour
import de.mannodermaus.rxbonjour.drivers.jmdns.JmDNSDriver
import de.mannodermaus.rxbonjour.platforms.android.AndroidPlatform

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    internal var mNsdManager: NsdManager? = null
    internal lateinit var recyclerViewDeviceAdapter: RecyclerViewDeviceAdapter
    // For this class the tag comes out as "MainActivityEvent".
    internal val tag = javaClass.simpleName+"Event"
    private val servicetype = "_smartthings._tcp"
    // This is the same list instance the adapter receives in setupRecyclerViewDevice, so every add
    // or remove here changes what the adapter shows and must be followed by a matching notify call
    // on the UI thread.
    internal val device: ArrayList<NsdServiceInfo> = ArrayList()
    private var disposable: Disposable? = null
    private var rxBonjour: RxBonjour? = null
    // One listener object is reused for every discovery session, so onPause has to unregister it
    // before onResume registers it again, because NsdManager rejects a listener that is still in
    // use.
    private val mDiscoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) {
            Log.d(tag, "Service discovery started")
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            Log.d(tag, "Service discovery success" + service)
            // The mutation is posted to the UI thread so the list and the adapter change together
            // on the thread the RecyclerView reads from. There is no duplicate check, so a service
            // reported twice gets two rows.
            runOnUiThread {
                device.add(service)
                // The new row is always the last one: after a third service is added, the size is
                // 3, the insert is at index 2 and the search hint is hidden.
                recyclerViewDeviceAdapter.notifyItemInserted(device.size-1)
                setupLookingForDevice(device.size)
            }
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            Log.e(tag, "service lost: " + service)
            runOnUiThread {
                val sum = device.size
                // Rows are matched on serviceName alone, and only the first match is removed. If
                // the service is not in the list, for example because onResume cleared it,
                // position is -1 and nothing changes.
                val position = device.indexOfFirst {
                    it.serviceName == service.serviceName
                }
                if (sum>0 && position!=-1){
                    device.removeAt(position)
                    recyclerViewDeviceAdapter.notifyItemRemoved(position)
                    // sum is the size taken before the removal, and rows from the removed position
                    // onward are refreshed so the rows below it rebind at their new positions.
                    recyclerViewDeviceAdapter.notifyItemRangeChanged(position, sum)
                    setupLookingForDevice(device.size)
                }
            }

        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.i(tag, "Discovery stopped: " + serviceType)
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            // The platform has already dropped the listener, so there is nothing to stop.
            Log.e(tag, "Discovery failed: Error code:$errorCode")
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(tag, "Discovery failed: Error code:$errorCode")
            // Tries again to stop discovery with this same listener.
            mNsdManager?.stopServiceDiscovery(this)
        }
    }

    override fun onPause() {
        Log.d(tag, "onPause")
        // After a failed start the listener is not registered, and stopping it throws.
        try { mNsdManager?.stopServiceDiscovery(mDiscoveryListener) } catch (e: IllegalArgumentException) {}
        // onResume starts the Bonjour discovery again.
        disposeServiceDiscovery()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "onResume")
        // Rows from an earlier session are dropped so the list is rebuilt only from services
        // reported after this point; notifyDataSetChanged is used because every row goes at once.
        device.clear()
        recyclerViewDeviceAdapter.notifyDataSetChanged()
        mNsdManager?.discoverServices(servicetype, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener)
        setupServiceDiscovery()
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy")
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(tag, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        setupRecyclerViewDevice()
        // The NsdManager is fetched only once per activity instance, before onResume first uses
        // it.
        if (mNsdManager == null)
            mNsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    // Disposing first means repeated calls never leave two subscriptions running. The RxBonjour
    // instance is built once and reused.
    private fun setupServiceDiscovery(){
        disposeServiceDiscovery()
        if (rxBonjour == null)
            rxBonjour = RxBonjour.Builder().platform(AndroidPlatform.create(this))
                .driver(JmDNSDriver.create()).create()

        // Discovery runs on the io scheduler and events arrive on the main thread. Added and
        // Removed events are only logged and never touch the device list.
        disposable = rxBonjour!!.newDiscovery(servicetype).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                // Handle Bonjour Events here
                when(event){
                    is BonjourEvent.Added -> {
                        Log.d(tag, "Resolved Service: " + event.service.host)
                    }
                    is BonjourEvent.Removed -> {
                        Log.d(tag, "Lost Service: " + event.service.host)

                    }
                }
            }, {
                // Handle Errors during Discovery
                runOnUiThread { Toast.makeText(this, "Error during Discovery: ${it.message}", Toast.LENGTH_SHORT).show()}

            })
    }
    private fun disposeServiceDiscovery(){
        // Setting the field to null makes a second dispose call do nothing.
        disposable?.dispose()
        disposable = null
    }


    private fun setupRecyclerViewDevice() {
        recyclerViewDeviceAdapter = RecyclerViewDeviceAdapter(device)
        recyclerViewDeviceAdapter.setOnItemClickListener(object : RecyclerViewDeviceAdapter.OnItemClickListener {
            override fun onItemClick(data: NsdServiceInfo) {
                // Each tap creates a new ResolveListener, and a successful resolution leads to the
                // login dialog.
                mNsdManager?.resolveService(data, resolveListener())
            }
        })

        recyclerViewDevice.layoutManager = LinearLayoutManager(this)
        recyclerViewDevice.addItemDecoration(DividerItemDecoration(recyclerViewDevice.context,
            (recyclerViewDevice.layoutManager as LinearLayoutManager).orientation))
        recyclerViewDevice.adapter = recyclerViewDeviceAdapter
    }

    private fun resolveListener():NsdManager.ResolveListener{
        return object :NsdManager.ResolveListener{
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                Log.d(tag, "onResolveFailed" + serviceInfo)
                runOnUiThread{
                    Toast.makeText(this@MainActivity, "Cannot found device", Toast.LENGTH_LONG).show()
                }
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                Log.d(tag, "onServiceResolved" + serviceInfo)
                runOnUiThread{
                    // If the resolved info is null, no dialog is shown.
                    serviceInfo?.let {
                        login(it)
                    }
                }
            }

        }
    }

    // The positive button starts disabled, and the input callback re-enables it on each text
    // change once the password length is valid.
    internal fun login(serviceInfo: NsdServiceInfo) {
        MaterialDialog(this).title(text = "login")
            .message(text = "Enter password for \"${serviceInfo.host.hostAddress}\"")
            .input(hint = "Password",inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            ,waitForPositiveButton = false
            ,callback = { dialog, text ->
                val inputField = dialog.getInputField()
                val isValid = text.length in (8..30)
                inputField.error = if (isValid) null else "You should enter password 8 - 30 characters"
                dialog.setActionButtonEnabled(WhichButton.POSITIVE, isValid)
            })
            .positiveButton(text = "login",click = {
                val inputText = it.getInputField().text.toString()
                callServiceLogin(serviceInfo, inputText)
            })
            .negativeButton(text = "Cancel")
            .apply { setActionButtonEnabled(WhichButton.POSITIVE, false) }
            .show()
    }

    private fun callServiceLogin(serviceInfo: NsdServiceInfo, password: String){
        // This local value hides the device list field inside this method and carries the entered
        // password along with the name and host address.
        val device = Device(serviceInfo.serviceName, serviceInfo.host.hostAddress,password)
        // The first lambda swaps the list for the progress bar, the second takes a status, the
        // third takes an error title and the last restores the list.
        API().getStatus(device,{
                recyclerViewDevice.visibility = View.GONE
                progressBar.visibility = View.VISIBLE },
            {status ->
                SharedPreference(this).put(device)
                startActivity(Intent(this@MainActivity, OutputActivity::class.java).apply { putExtra("Status", status) })
                finish()
            },
            {title ->
                try {
                    // API's 401 message gets a fixed invalid-password message. Any
                    // other title is shown as the message of a generic dialog.
                    when(title){
                        "http : 401 Unauthorized" ->
                            MaterialDialog(this).title(text = "$title")
                                .message(text = "You have entered an invalid password")
                                .positiveButton(text = "ok")
                                .show()
                        else ->
                            MaterialDialog(this).title(text = "Something went wrong")
                                .message(text = title)
                                .positiveButton(text = "ok")
                                .show()
                    }
                }catch (e: Exception){}
                                                    },
            {
                // Reverses the visibility swap made by the first lambda, and any exception it
                // throws is ignored.
                try{
                recyclerViewDevice.visibility = View.VISIBLE
                progressBar.visibility = View.GONE}catch(e: Exception){} })
    }

    // count is the current list size, so an empty list shows the searching hint and any entry
    // hides it.
    internal fun setupLookingForDevice(count: Int){
        if (count>0)
            textViewSearch.visibility = View.GONE
        else
            textViewSearch.visibility = View.VISIBLE
    }
}
