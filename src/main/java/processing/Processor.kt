package processing

import pipeline.ValueHolder

/**
 * A pipeline step; its [output] takes the value that the step passes on.
 */
class Processor<T> {
    @JvmField val output = ValueHolder<T>()
}
