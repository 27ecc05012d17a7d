/*
 * Lets the user enter a password for one chosen network and sends it to the device as a system
 * patch. The Wifi comes from the launching intent. The save button runs the length check and calls
 * the patch only if it passes. The four callbacks given to the API swap the form for a progress
 * bar, show a restart dialog, report errors, and bring the form back.
 */
package com.talrivo.smarttimer.app.Settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.google.android.material.textfield.TextInputEditText
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.Api.Wifi
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference

class WirelessDetailActivity : AppCompatActivity() {
    /**
     * This is read on first use, so the intent must carry a parcelable Wifi under the key "Wifi".
     * The first access is the toolbar subtitle set during onCreate.
     */
    val mWifi: Wifi by lazy { intent.getParcelableExtra<Wifi>("Wifi") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wireless_detail)

        setSupportActionBar(findViewById(R.id.toolbar))
        setupNavigation()
        setupButtonSave()
    }

    private fun setupNavigation() {
        findViewById<Toolbar>(R.id.toolbar).subtitle = "Connect to \"" + mWifi.sta_ssid + "\""
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupButtonSave() {
        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            if (isValidate()) {
                patchSystem()
            }
        }
    }

    /**
     * Returns true only for a password of 8 to 30 characters inclusive. For example, 7 characters
     * gets the range dialog and 30 passes, while an empty field gets its own dialog.
     */
    private fun isValidate(): Boolean {
        var res = false
        if (findViewById<TextInputEditText>(R.id.editTextPassword).text.toString().isEmpty()) {
            MaterialDialog(this).title(text = "Validate")
                .message(text = "You should enter wifi password")
                .positiveButton(text = "Ok")
                .show()
        } else {
            if (findViewById<TextInputEditText>(R.id.editTextPassword).text.toString().length in 8..30) {
                res = true
            } else {
                MaterialDialog(this).title(text = "Validate")
                    .message(text = "You should enter wifi password 8 - 30 characters")
                    .positiveButton(text = "Ok")
                    .show()
            }
        }
        return res
    }

    private fun patchSystem() {
        // The patch body holds the chosen SSID, dhcp fixed at 1, and the typed password. The !!
        // needs the Wifi to carry an SSID.
        val map = hashMapOf<String,Any>(
            "sta_ssid" to mWifi.sta_ssid!!,
            "dhcp" to 1,
            "sta_pass" to findViewById<TextInputEditText>(R.id.editTextPassword).text.toString()
        )
        // The first argument is the value stored in SharedPreference, which must be non-null here.
        API().patchSystem(
            SharedPreference(this).get()!!,
            map,
            {
                findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE;
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE;
            },
            {
                try {
                    // Cancelling this dialog and pressing Ok do the same thing: start MainActivity
                    // and finish this activity together with those below it in the task that share
                    // its affinity.
                    MaterialDialog(this).
                    title(text = "Restart").
                    message(text = "Device is connecting to " + mWifi.sta_ssid!!).
                    onCancel() {
                        startActivity(Intent(this, MainActivity::class.java))
                        finishAffinity()
                    }.positiveButton(text = "Ok") {
                        startActivity(Intent(this, MainActivity::class.java))
                        finishAffinity()
                    }.show()
                } catch (e: Exception) {}
            },
            {
                // Errors go to Dialog.onErrorAction. Any exception thrown while showing it is
                // dropped, as in the other callbacks.
                try {
                    Dialog(this)
                        .onErrorAction(it)
                } catch (e: Exception) {}
            },
            {
                try {
                    // Runs after onBefore hid the form, restoring it for another try.
                    findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE;
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE;
                } catch (e: Exception) {}
            }
        )
    }
}
