/*
 * Lets the user switch a device between automatic (DHCP) and manual network settings, and sends
 * the chosen settings to it. onCreate wires the listeners, then setupView loads the current System
 * through API().getSystem and fills in the form. Save runs isValidate, fetches the System again,
 * and calls patchSystem with a map built from the checked radio button. Each API call here takes
 * four lambdas, used in this order: hide the form and show progress, handle the result, show an
 * error, and show the form again. A successful patch opens a dialog whose Ok and cancel both
 * restart at MainActivity.
 */
package com.talrivo.smarttimer.app.Settings

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Api.System
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference

import kotlinx.android.synthetic.main.activity_network.*

class NetworkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network)

        // The radio listener is registered before setupView runs, so when setupView checks
        // radioButtonManual from the loaded data, the listener fires and reveals the three manual
        // input layouts.
        setupButtonSave()
        setupRadioGroupMode()
        setupView()
        setupNavigation()
    }

    private fun setupButtonSave() {
        buttonSave.setOnClickListener {

            // Only a form that passes validation triggers a fresh fetch and then the patch. In
            // automatic mode validation always passes.
            if (isValidate())
                getSystem()
        }
    }

    private fun isValidate(): Boolean {

        // All checks are skipped when radioButtonAuto is checked. Any other state, including no
        // button checked, gets the full manual validation.
        if (radioGroupMode.checkedRadioButtonId != radioButtonAuto.id) {
            // The empty checks run in the order ip, subnet, gateway. The first failure shows a
            // single dialog and returns false, so the user sees one problem at a time.
            if ("${editTextIpAddress.text}".isEmpty()) {
                MaterialDialog(this)
                        .title(text = "Validate")
                        .message(text = "You should enter ip address.")
                        .positiveButton(text = "Ok")
                        .show()
                return false
            }
            if ("${editTextSubnet.text}".isEmpty()) {
                MaterialDialog(this)
                        .title(text = "Validate")
                        .message(text = "You should enter subnet.")
                        .positiveButton(text = "Ok")
                        .show()
                return false
            }
            if ("${editTextGateway.text}".isEmpty()) {
                MaterialDialog(this)
                        .title(text = "Validate")
                        .message(text = "You should enter gateway.")
                        .positiveButton(text = "Ok")
                        .show()
                return false
            }

            if (!Patterns.IP_ADDRESS.matcher("${editTextIpAddress.text}").matches()) {
                MaterialDialog(this)
                        .title(text = "Validate")
                        .message(text = "Please enter a valid ip address.")
                        .positiveButton(text = "Ok")
                        .show()
                return false
            }

            if (!Patterns.IP_ADDRESS.matcher("${editTextSubnet.text}").matches()) {
                MaterialDialog(this)
                        .title(text = "Validate")
                        .message(text = "Please enter a valid subnet.")
                        .positiveButton(text = "Ok")
                        .show()
                return false
            }

            if (!Patterns.IP_ADDRESS.matcher("${editTextGateway.text}").matches()) {
                MaterialDialog(this)
                        .title(text = "Validate")
                        .message(text = "Please enter a valid gateway.")
                        .positiveButton(text = "Ok")
                        .show()
                return false
            }
        }

        return true
    }

    private fun setupView() {
        // The !! throws here during onCreate if SharedPreference.get() returns null, before any
        // request is made.
        API().getSystem(SharedPreference(this).get()!!, {
            constraintLayout.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }, {
            try {
                // The subtitle shows sta_ssid and falls back to ap_ssid when sta_ssid is null. A
                // null result throws at it!!, and the empty catch swallows the error.
                toolbar.subtitle = it!!.sta_ssid ?: it.ap_ssid
                // dhcp 0 checks manual and fills the fields, with null values becoming empty text.
                // 1 checks auto. Any other value leaves the radio group as the layout set it.
                when (it.dhcp) {
                    0 -> {
                        run {
                            radioButtonManual.isChecked = true
                            editTextIpAddress.setText(it.ip ?: "")
                            editTextSubnet.setText(it.subnet ?: "")
                            editTextGateway.setText(it.gw ?: "")
                        }
                    }

                    1 -> {
                        radioButtonAuto.isChecked = true
                    }
                }
            } catch (error: Exception) {
            }
        }, {
            try {
                // The try keeps the callback from crashing if the dialog cannot be shown, for
                // example once the activity has gone away.
                Dialog(this).onErrorAction(it)
            } catch (error: Exception) {
            }
        }, {
            try {
                constraintLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } catch (error: Exception) {
            }
        })
    }

    private fun getSystem() {
        // The System is fetched again on Save so the patch carries the device's current sta_ssid
        // and sta_pass. The last lambda is empty, so on success the form stays hidden while
        // patchSystem shows its own progress.
        API().getSystem(SharedPreference(this).get()!!, {
            constraintLayout.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }, {
            try {
                // If sta_ssid or sta_pass is null, the !! in patchSystem throws. No patch is sent,
                // the catch says why and the form is shown again.
                patchSystem(it!!)
            } catch (error: Exception) {
                try {
                    Dialog(this).onErrorAction("Device has no Wi-Fi network to connect to.")
                    constraintLayout.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                } catch (e: Exception) {
                }
            }
        }, {
            try {
                // With the final lambda doing nothing, this error path must restore the form
                // itself, or the progress bar would stay on screen.
                Dialog(this).onErrorAction(it)
                constraintLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } catch (error: Exception) {
            }
        }, {})
    }

    private fun patchSystem(itSystem: System) {

        val api = API()

        // The checked button picks the payload. If neither id matches, no request is sent and the
        // form stays hidden.
        when (radioGroupMode.checkedRadioButtonId) {
            radioButtonAuto.id -> {
                // The automatic payload resends the existing Wi-Fi credentials with dhcp set to 1
                // and no address fields.
                api.patchSystem(SharedPreference(this).get()!!,
                        HashMap<String, Any>().apply {
                            put("sta_ssid", itSystem.sta_ssid!!)
                            put("dhcp", 1)
                            put("sta_pass", itSystem.sta_pass!!)
                        },
                        {
                            constraintLayout.visibility = View.GONE
                            progressBar.visibility = View.VISIBLE
                        },
                        {
                            try {
                                MaterialDialog(this)
                                        .title(text = "Restart")
                                        .message(text = "Device is connecting to ${itSystem.sta_ssid!!}")
                                        .onCancel {
                                            // Cancelling the dialog, for example with back, leads
                                            // to the same place as Ok. finishAffinity closes this
                                            // activity and those below it in the task, so the user
                                            // starts fresh at MainActivity.
                                            startActivity(Intent(this, MainActivity::class.java))
                                            finishAffinity()
                                        }
                                        .apply { positiveButton(text = "Ok") {
                                            // The qualified this@NetworkActivity is needed because
                                            // inside apply, this is the MaterialDialog. In the
                                            // onCancel lambda above, plain this already refers to
                                            // the activity.
                                            startActivity(Intent(this@NetworkActivity, MainActivity::class.java))
                                            finishAffinity()
                                        }}.show()
                            } catch (error: Exception) {
                            }
                        },
                        {
                            try {
                                Dialog(this).onErrorAction(it)
                            } catch (error: Exception) {
                            }
                        },
                        {
                            try {
                                constraintLayout.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            } catch (error: Exception) {
                            }
                        })
            }

            radioButtonManual.id -> {
                api.patchSystem(SharedPreference(this).get()!!,
                        HashMap<String, Any>().apply {
                            put("sta_ssid", itSystem.sta_ssid!!)
                            put("dhcp", 0)
                            put("sta_pass", itSystem.sta_pass!!)
                            // The dns value is fixed and does not come from the form.
                            put("dns", "8.8.8.8")
                            put("gw", "${editTextGateway.text}")
                            put("ip", "${editTextIpAddress.text}")
                            put("subnet", "${editTextSubnet.text}")
                        },
                        {
                            constraintLayout.visibility = View.GONE
                            progressBar.visibility = View.VISIBLE
                        },
                        {
                            try {
                                MaterialDialog(this)
                                        .title(text = "Restart")
                                        .message(text = "Device is connecting to ${itSystem.sta_ssid!!}")
                                        .onCancel {
                                            startActivity(Intent(this, MainActivity::class.java))
                                            finishAffinity()
                                        }
                                        .apply { positiveButton(text = "Ok") {
                                            startActivity(Intent(this@NetworkActivity, MainActivity::class.java))
                                            finishAffinity()
                                        }}.show()
                            } catch (error: Exception) {
                            }
                        },
                        {
                            try {
                                Dialog(this).onErrorAction(it)
                            } catch (error: Exception) {
                            }
                        },
                        {
                            try {
                                constraintLayout.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            } catch (error: Exception) {
                            }
                        })
            }
        }
    }

    // The same listener reacts to user taps and to the isChecked calls made in setupView. Manual
    // shows the three extra input layouts and auto hides them, using GONE so the layout closes the
    // gap.
    private fun setupRadioGroupMode() {
        radioGroupMode.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                radioButtonManual.id -> {
                    // beginDelayedTransition records the current layout before the visibility
                    // changes, so the fields animate in and out instead of jumping.
                    TransitionManager.beginDelayedTransition(constraintLayout)
                    textInputLayout2.visibility = View.VISIBLE
                    textInputLayout3.visibility = View.VISIBLE
                    textInputLayout4.visibility = View.VISIBLE
                }

                radioButtonAuto.id -> {
                    TransitionManager.beginDelayedTransition(constraintLayout)
                    textInputLayout2.visibility = View.GONE
                    textInputLayout3.visibility = View.GONE
                    textInputLayout4.visibility = View.GONE
                }
            }
        }
    }

    private fun setupNavigation() {
        // The toolbar's navigation icon behaves like the system back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
}
