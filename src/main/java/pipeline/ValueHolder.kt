package pipeline

/**
 * Holds a settled value, or the [failure] it settled with.
 */
class ValueHolder<T>(@JvmField var result: T? = null, @JvmField var failure: Throwable? = null) {

    fun setValue(value: T?) {
        result = value
        failure = null
    }
}
