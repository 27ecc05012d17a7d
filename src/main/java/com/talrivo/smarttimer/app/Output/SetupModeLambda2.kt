package com.talrivo.smarttimer.app.Output

/**
 * Empty callback; invoking it has no side effects of any kind.
 */
internal object SetupModeLambda2 : (() -> Unit)
{
    override fun invoke() {
    }
}
