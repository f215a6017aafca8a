package jobs

/**
 * Keeps the job service that runs the upload job.
 */
class JobHelper(@JvmField val service: Any)
