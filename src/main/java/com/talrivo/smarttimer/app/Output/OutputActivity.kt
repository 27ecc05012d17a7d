/*
 * Shows the outputs of a device described by the Status parcel in the launching intent, and offers
 * buttons that open settings screens, sync the device clock and start a firmware update. onCreate
 * wires every view once, and a tap on a list row opens OutputDetailActivity for that row's index.
 * Each network call goes through API with the device record stored in SharedPreference and passes
 * four callbacks: before, success, error and a closing one. The before callback hides the content
 * behind the progress bar and the closing one shows it again. An accepted firmware update clears
 * the task and restarts at MainActivity.
 */
package com.talrivo.smarttimer.app.Output

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Api.Status
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Settings.NetworkActivity
import com.talrivo.smarttimer.app.Settings.PasswordActivity
import com.talrivo.smarttimer.app.Settings.WirelessActivity
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference

class OutputActivity : AppCompatActivity() {
    /**
     * Lazy, so the intent extra is read only on first use, which is in setupRecyclerViewOutput
     * during onCreate; the same instance is shared by the adapter and the click lambda.
     */
    private val mStatus by lazy {
        intent.getParcelableExtra<Status>("Status")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_output)

        setSupportActionBar(findViewById(R.id.toolbar))

        setupActionBar()
        setupRecyclerViewOutput()
        setupButtonWireless()
        setupButtonPassword()
        setupButtonNetwork()
        setupButtonUpdate()
        setupButtonFirmware()
    }

    private fun setupRecyclerViewOutput() {
        // Receives the adapter position of the tapped row; isTimer is true whenever the status
        // carries any non-null mode.
        val mOnClickListener = { index: Int ->
            Intent(this, OutputDetailActivity::class.java).run {
                putExtra("Output", index)
                putExtra("isTimer", (mStatus.mode != null))
                startActivity(this)
            }
        }
        val adapter = RecyclerViewOutputAdapter(mStatus, mOnClickListener)
        findViewById<RecyclerView>(R.id.recyclerViewOutput).apply {
            layoutManager = LinearLayoutManager(this@OutputActivity)
            this.adapter = adapter
        }
    }

    private fun setupActionBar() {
        findViewById<Toolbar>(R.id.toolbar).run {
            // Uses the name of the stored device record; if no record is stored the safe call
            // yields null and the toolbar has no title.
            title = SharedPreference(this@OutputActivity)
                .get()?.name
            setNavigationOnClickListener {
                onBackPressed()
            }
        }
    }

    private fun setupButtonWireless() {
        findViewById<TextView>(R.id.textViewWireless).setOnClickListener {
            startActivity(Intent(this, WirelessActivity::class.java))
        }
    }

    private fun setupButtonPassword() {
        findViewById<TextView>(R.id.textViewPassword).setOnClickListener {
            startActivity(Intent(this, PasswordActivity::class.java))
        }
    }

    private fun setupButtonNetwork() {
        findViewById<TextView>(R.id.textViewNetwork).setOnClickListener {
            startActivity(Intent(this, NetworkActivity::class.java))
        }
    }

    private fun setupButtonUpdate() {
        findViewById<TextView>(R.id.textViewUpdate).setOnClickListener {
            // Converts milliseconds to whole seconds by integer division, so 1234567 ms becomes
            // 1234 and the remainder is dropped.
            patchSystemTimeSync(System.currentTimeMillis() / 1000)
        }
    }

    private fun setupButtonFirmware() {
        // Runs the fetch immediately during onCreate, not on a tap. The update listener is
        // attached only in the success callback, so until the fetch succeeds, tapping
        // textViewFirmwareUpdate does nothing. The !! requires a device record to be stored.
        API().getSystem(SharedPreference(this).get()!!,
            {
                findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }, { system ->
                try {
                    // A null system produces the text "Current Version : null" rather than
                    // failing.
                    findViewById<TextView>(R.id.textViewFirmwareVersion).text =
                        "Current Version : " + system?.version.toString()
                    findViewById<TextView>(R.id.textViewFirmwareUpdate).setOnClickListener {
                        MaterialDialog(this).title(text = "Update Firmware")
                            .message(text = "Are you sure to update firmware?")
                            .positiveButton(text = "Update") {
                                // The patch is sent only from the positive button; Cancel just
                                // dismisses the dialog.
                                patchSystemForFirmware()
                            }.negativeButton(text = "Cancel")
                            .show()

                    }
                } catch (ex: Exception) {
                }
            }, { error ->
                try {
                    Dialog(this).onErrorAction(error)
                } catch (ex: Exception) {
                }
            }, {
                try {
                    // Shows the content again after both success and error, undoing the loading
                    // state set in onBefore.
                    findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } catch (ex: Exception) {
                }
            })
    }

    fun patchSystemForFirmware() {
        // Sends the value 1 under firmware_update as the request to start the update.
        val body = hashMapOf("firmware_update" to 1)

        API().patchSystem(SharedPreference(this).get()!!, body,
            {
                findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }, {
                try {
                    // finishAffinity removes this task's activities, so the freshly started
                    // MainActivity is left as the only screen.
                    startActivity(Intent(this, MainActivity::class.java))
                    finishAffinity()
                } catch (ex: Exception) {
                }
            }, { error ->
                try {
                    Dialog(this).onErrorAction(error)
                } catch (ex: Exception) {
                }
            }, {
                try {
                    findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } catch (ex: Exception) {
                }
            })
    }

    private fun patchSystemTimeSync(timeStamp: Long?) {
        // Both the body and the stored record are force-unwrapped; the only caller passes a
        // non-null value computed from the current clock.
        val body = hashMapOf("local_time" to timeStamp!!)
        API().patchSystem(SharedPreference(this).get()!!, body,
            {
                findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }, {
                try {
                    // Shown only on success; errors go to Dialog.onErrorAction instead.
                    MaterialDialog(this).title(text = "Time Sync")
                        .message(text = "Device time has been successfully updated")
                        .positiveButton(text = "Ok")
                        .show()

                } catch (ex: Exception) {
                }
            }, { error ->
                try {
                    Dialog(this).onErrorAction(error)
                } catch (ex: Exception) {
                }
            }, {
                try {
                    findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } catch (ex: Exception) {
                }
            })
    }

    /**
     * The toolbar navigation icon routes here too. super finishes this screen, then a new
     * MainActivity is started on top of whatever remains in the back stack.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, MainActivity::class.java))
    }
}
