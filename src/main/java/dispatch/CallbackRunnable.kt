package dispatch

import app.tasks.ResultCallback

/**
 * Runnable that delivers a value; its [type] 2 hands [result] to [callback].
 */
class CallbackRunnable(
    private val type: Int,
    private val callback: ResultCallback<*>?,
    private val result: Any?
) : Runnable {

    override fun run() {
        if (type == 2) {
            @Suppress("UNCHECKED_CAST")
            (callback as ResultCallback<Any?>).onResult(result)
        }
    }
}
