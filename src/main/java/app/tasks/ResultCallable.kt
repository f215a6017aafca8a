package app.tasks

/**
 * A call that TaskRunner type 0 runs in the background; it may throw.
 */
fun interface ResultCallable<T> {
    @Throws(Exception::class)
    fun call(): T
}
