/*
 * Shows a message in a dialog with a fixed title and a single Ok button.
 */
package com.talrivo.smarttimer.app.Utilities

import android.app.Activity

import com.afollestad.materialdialogs.MaterialDialog

class Dialog(private val activity: Activity) {
    fun onErrorAction(message: String) {
        MaterialDialog(activity).title(text = "Something went wrong")
            .message(text = message)
            .positiveButton(text = "Ok")
            .show()
    }
}
