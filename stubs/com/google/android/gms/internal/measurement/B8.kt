// Stand-in: the storage of each thread's propagated value.
package com.google.android.gms.internal.measurement

object B8 {
    private val current = ThreadLocal<P8?>()

    fun c(): ThreadLocal<P8?> = current

    /** Sets the value and returns the one it replaced. */
    fun b(storage: ThreadLocal<P8?>, value: P8?): P8? {
        val previous = storage.get()
        storage.set(value)
        return previous
    }
}
