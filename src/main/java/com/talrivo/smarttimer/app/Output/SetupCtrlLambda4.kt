package com.talrivo.smarttimer.app.Output

/**
 * No-op callback; invoking it leaves every view and field untouched.
 */
internal object SetupCtrlLambda4 : (() -> Unit)
{
    override fun invoke() {
    }
}
