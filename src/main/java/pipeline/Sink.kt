package pipeline

/**
 * Receives the holders that a pipeline step passes on.
 */
interface Sink {
    fun accept(holder: ValueHolder<*>)
}
