package com.talrivo.smarttimer.app.Output

/**
 * No-op callback; invoking it changes nothing and returns at once.
 */
internal object SwipedNestedLambda2 : (() -> Unit)
{
    override fun invoke() {
    }
}
