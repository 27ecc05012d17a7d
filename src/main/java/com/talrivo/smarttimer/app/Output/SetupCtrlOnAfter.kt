/*
 * Callback with no action, invoked without arguments and returning nothing.
 */
package com.talrivo.smarttimer.app.Output

internal object SetupCtrlOnAfter : (() -> Unit)
{
    override fun invoke() {
    }
}
