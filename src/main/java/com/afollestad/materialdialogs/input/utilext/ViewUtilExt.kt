/*
 * Queues a block on the view's message queue and later runs it with the view as receiver.
 */
package com.afollestad.materialdialogs.input.utilext

import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

@RestrictTo(LIBRARY_GROUP) fun <T : View> T.postApply(exec: T.() -> Unit) = post { exec(this) }
