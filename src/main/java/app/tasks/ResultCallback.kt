package app.tasks

/**
 * Receives the result of a [ResultCallable], null when the call failed.
 */
fun interface ResultCallback<T> {
    fun onResult(result: T?)
}
