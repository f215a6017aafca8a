package util

import analytics.MeasurementWorker

object Guards {

    /**
     * Throws when the worker has not been initialized.
     */
    fun check(worker: MeasurementWorker) = worker.ensureStarted()
}
