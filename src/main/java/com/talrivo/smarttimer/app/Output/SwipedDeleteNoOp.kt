/*
 * No-op callback: invoke takes no arguments and performs no work.
 */
package com.talrivo.smarttimer.app.Output

internal object SwipedDeleteNoOp : (() -> Unit)
{
    override fun invoke() {
    }
}
