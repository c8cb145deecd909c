/*
 * Runnable that calls updateActiveStream on its stream group when run.
 */
package com.amazon.video.sdk.stream

internal class UpdateActiveStreamTask @JvmOverloads constructor(private val impl: TimedTextStreamGroupImpl) : Runnable {
    override fun run() {
        impl.updateActiveStream()
    }
}
