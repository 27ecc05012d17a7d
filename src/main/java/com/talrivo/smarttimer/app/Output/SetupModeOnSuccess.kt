/*
 * An object used as a callback, with an empty invoke body.
 */
package com.talrivo.smarttimer.app.Output

internal object SetupModeOnSuccess : (() -> Unit)
{
    override fun invoke() {
    }
}
