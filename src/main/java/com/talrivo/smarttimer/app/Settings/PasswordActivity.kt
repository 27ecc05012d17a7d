/*
 * Changes the password stored for the saved device. Pressing Save first fetches the current system
 * record through API, checks the three text fields against that record's password, and only then
 * sends a patch with the new password. Both requests swap the form for a progress bar while they
 * run, and each callback path decides when the form comes back. After a successful patch, the
 * device kept in SharedPreference gets the new password, and the app restarts at MainActivity with
 * the task cleared.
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
import com.talrivo.smarttimer.app.Main.MainActivity
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Device
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference

class PasswordActivity : AppCompatActivity() {
    /**
     * Device read from SharedPreference in onCreate. patchSystem overwrites its password and
     * writes it back, so it must be non-null by the time a patch succeeds.
     */
    var mDevice: Device? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_password)

        setSupportActionBar(this.findViewById(R.id.toolbar))
        this.setupNavigation()
        this.setupButtonSave()

        // Loaded after the Save listener is attached, which is still early enough because clicks
        // can only arrive after onCreate returns. The !! throws at startup if no device has been
        // saved.
        this.mDevice = SharedPreference(this).get()!!
    }

    private fun setupButtonSave() {
        this.findViewById<Button>(R.id.buttonSave).setOnClickListener {
            this.getSystem()
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, showing exactly one dialog, so it
     * returns true only from the final else. Lengths must be 8 to 30 inclusive: 8 and 30 pass, 7
     * and 31 fail. Example: with a stored password of "abcdefgh", typing "abcdefgh" in all three
     * fields passes every format and match check but fails the last one, which rejects reusing the
     * old password.
     */
    private fun isValidate(oldPassword: String): Boolean {
        if (this.findViewById<TextInputEditText>(R.id.editTextOldPassword).text.toString().isEmpty()) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "You should enter old password.")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextOldPassword).text.toString().length < 8 || this.findViewById<TextInputEditText>(R.id.editTextOldPassword).text.toString().length > 30) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "You should enter old password 8 - 30 characters.")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextNewPassword).text.toString().isEmpty()) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "You should enter new password.")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextNewPassword).text.toString().length < 8 || this.findViewById<TextInputEditText>(R.id.editTextNewPassword).text.toString().length > 30) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "You should enter new password 8 - 30 characters.")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextConfirmPassword).text.toString().isEmpty()) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "You should enter confirm password.")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextConfirmPassword).text.toString().length < 8 || this.findViewById<TextInputEditText>(R.id.editTextConfirmPassword).text.toString().length > 30) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "You should enter confirm password 8 - 30 characters.")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextConfirmPassword).text.toString() != this.findViewById<TextInputEditText>(R.id.editTextNewPassword).text.toString()) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "Your new password and confirm password do not match")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextOldPassword).text.toString() != oldPassword) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "Your old password do not match")
                .positiveButton(text = "Ok")
                .show()
        } else if (this.findViewById<TextInputEditText>(R.id.editTextNewPassword).text.toString() == oldPassword) {
            MaterialDialog(this)
                .title(text = "Validate")
                .message(text = "Old password is equal new password")
                .positiveButton(text = "Ok")
                .show()
        } else {
            return true
        }

        // Reached from every failing branch.
        return false
    }

    // Loads the current password from the server, validates the input against it and then saves the new one
    private fun getSystem() {
        // The first callback hides the form, the second receives the system record and the third
        // an error. The fourth is empty here, so the validation-failure and error paths each
        // restore the form themselves.
        API().getSystem(
            SharedPreference(this).get()!!,
            {
                this.findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            },
            { system ->
                try {
                    // When validation passes, the progress bar is left visible, because
                    // patchSystem's own callbacks take over the loading state. Any exception
                    // thrown inside this callback, including from the !! on the record or its
                    // password, is swallowed by the empty catch.
                    if (this.isValidate(system!!.password!!)) {
                        this.patchSystem()
                    } else {
                        this.findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                        this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                } catch (e: Exception) {}
            },
            { error ->
                try {
                    Dialog(this).onErrorAction(error)
                    this.findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                    this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } catch (e: Exception) {}
            },
            { }
        )
    }

    private fun patchSystem() {
        // Only the "password" key is sent, read from the new-password field when the patch starts.
        val params = HashMap<String, String>().also {
            it["password"] = this.findViewById<TextInputEditText>(R.id.editTextNewPassword).text.toString()
        }

        API().patchSystem(
            SharedPreference(this).get()!!,
            params,
            {
                this.findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            },
            {
                // Runs only for a successful patch. The field is read again rather than taken from
                // params, so it matches as long as the text is unchanged.
                SharedPreference(this).also {
                    // Keeps the saved device's password the same as the one just written to the
                    // server.
                    this.mDevice!!.password = this.findViewById<TextInputEditText>(R.id.editTextNewPassword).text.toString()
                    it.put(this.mDevice!!)
                    try {
                        // Cancelling the dialog and pressing Ok do the same thing. Both start
                        // MainActivity and call finishAffinity, so the user cannot go back to this
                        // screen or to the activities beneath it.
                        MaterialDialog(this)
                                .title(text = "Setting")
                                .message(text = "Password has changed.")
                                .onCancel {
                                    val intent = Intent(this, MainActivity::class.java)
                                    this.startActivity(intent)
                                    this.finishAffinity()
                                }
                                .positiveButton(text = "Ok") {
                                    val intent = Intent(this, MainActivity::class.java)
                                    this.startActivity(intent)
                                    this.finishAffinity()
                                }
                                .show()
                    } catch (e: Exception) {}
                }
            },
            { error -> try { Dialog(this).onErrorAction(error) } catch (e: Exception) {} },
            {
                // Restores the form after the patch. Unlike getSystem, the error callback here
                // does not do this itself and relies on this fourth callback.
                try {
                    this.findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                    this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } catch (e: Exception) {}
            }
        )
    }

    private fun setupNavigation() {
        // The toolbar's navigation icon behaves the same as the system back action.
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this.onBackPressed() }
    }
}
