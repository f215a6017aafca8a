/*
 * Counts a latch down when a task completes, so that a waiting thread resumes, and other types do
 * nothing.
 */
package messaging

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch

/**
 * Completion listener; its [type] 0 counts the latch down.
 */
class LatchListener(private val latch: CountDownLatch, private val type: Int) : OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {
        if (type == 0) {
            latch.countDown()
        }
    }
}
