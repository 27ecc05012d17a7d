package com.talrivo.smarttimer.app.Output

/**
 * Does nothing when invoked; it exists only to satisfy the type.
 */
internal object SetupModeLambda1 : (() -> Unit)
{
    override fun invoke() {
    }
}
