/*
 * Adapts a Kotlin lambda to Runnable; run simply invokes the stored callback.
 */
package uts.sdk.modules.limeStreamAudio

open class MyRunnable(private var cb: () -> Unit) : Runnable {
    override fun run() {
        cb();
    }
}
