package pipeline

object Transforms {

    /**
     * Returns the holder's value, or throws the failure it settled with.
     */
    fun <T> apply(holder: ValueHolder<T>): T? {
        holder.failure?.let { throw it }
        return holder.result
    }
}
