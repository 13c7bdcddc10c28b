// Stand-in for the host app runtime's JS Promise (see UTSObject.kt).
package io.dcloud.uts

/**
 * JS Promise. The executor runs at once; handlers run as soon as the promise settles (at once
 * when attached to a settled one). A throw inside a handler rejects the chained promise, and a
 * rejection with no handler for it passes down the chain.
 */
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var state = 0 // 0 pending, 1 fulfilled, 2 rejected
    private var result: Any? = null
    private val waiting = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(1, it) }, { settle(2, it) })
        } catch (e: Throwable) {
            settle(2, e)
        }
    }

    private fun settle(newState: Int, value: Any?) {
        if (state != 0) return
        state = newState
        result = value
        waiting.forEach { it() }
        waiting.clear()
    }

    private fun <R> chain(onFulfilled: ((T) -> R)?, onRejected: ((Any?) -> R)?): UTSPromise<R> {
        return UTSPromise { resolve, reject ->
            val run = {
                try {
                    @Suppress("UNCHECKED_CAST")
                    when {
                        state == 1 && onFulfilled != null -> resolve(onFulfilled(result as T))
                        state == 2 && onRejected != null -> resolve(onRejected(result))
                        state == 1 -> resolve(result as R)
                        else -> reject(result)
                    }
                } catch (e: Throwable) {
                    reject(e)
                }
            }
            if (state == 0) waiting.add(run) else run()
        }
    }

    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = chain(onFulfilled, null)

    fun <R> then(onFulfilled: () -> R): UTSPromise<R> = chain({ _ -> onFulfilled() }, null)

    fun <R> `catch`(onRejected: (Any?) -> R): UTSPromise<R> = chain(null, onRejected)
}
