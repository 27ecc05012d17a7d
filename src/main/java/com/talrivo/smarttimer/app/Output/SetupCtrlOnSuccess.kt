/*
 * Stateless no-op function object; calling invoke leaves all state unchanged.
 */
package com.talrivo.smarttimer.app.Output

internal object SetupCtrlOnSuccess : (() -> Unit)
{
    override fun invoke() {
    }
}
