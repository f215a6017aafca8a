package analytics

import android.app.job.JobParameters

/**
 * Implemented by the job service: finishes the job that [params] describe.
 */
interface JobCallback {
    fun finishJob(params: JobParameters?)
}
