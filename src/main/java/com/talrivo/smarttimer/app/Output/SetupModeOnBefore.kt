/*
 * Does nothing when invoked; one shared instance serves every caller.
 */
package com.talrivo.smarttimer.app.Output

internal object SetupModeOnBefore : (() -> Unit)
{
    override fun invoke() {
    }
}
