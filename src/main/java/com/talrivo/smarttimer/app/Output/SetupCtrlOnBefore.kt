/*
 * Singleton no-argument callback; invoking it has no effect at all.
 */
package com.talrivo.smarttimer.app.Output

internal object SetupCtrlOnBefore : (() -> Unit)
{
    override fun invoke() {
    }
}
