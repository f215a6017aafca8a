/*
 * Checks the message acknowledgement job. It must send the message id to the messaging service
 * reached through IpcClient's intent, and always count down its latch. The test application
 * resolves that intent to a binder that records each request and replies to it.
 */
package app.tasks

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.google.android.gms.messaging.MessagingServiceStandIn
import messaging.IpcClient
import messaging.ReceivedMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MessageAckTest {
    private val application = RuntimeEnvironment.getApplication()
    private val service = MessagingServiceStandIn()

    init {
        val intent = Intent(IpcClient.ACTION).setPackage(IpcClient.SERVICE_PACKAGE)
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(IpcClient.SERVICE_PACKAGE, "MessagingService"), service.binder
        )
    }

    private fun acknowledge(intent: Intent): CountDownLatch {
        val latch = CountDownLatch(1)
        TaskRunner(17, latch, application, ReceivedMessage(intent)).run()
        // The service's handler runs on the main looper, so a request is recorded only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle()
        return latch
    }

    @Test
    fun messageIdReachesServiceAndLatchIsCountedDown() {
        val latch = acknowledge(Intent().putExtra("google.message_id", "m1"))
        assertEquals(0L, latch.count)
        val request = service.received.single()
        assertEquals(2, request.what)
        assertEquals("m1", request.data.getString("google.message_id"))
        assertEquals(true, request.data.getBoolean("supports_message_handled"))
    }

    @Test
    fun fallbackIdProductIdAndMissingIdFollowTheRules() {
        // "message_id" is used when "google.message_id" is absent. The product id is copied only
        // when present. An intent with no id sends nothing but still releases its latch. Each
        // request's arg1 is one more than the last.
        acknowledge(Intent().putExtra("message_id", "m2").putExtra("google.product_id", 7))
        acknowledge(Intent().putExtra("message_id", "m3"))
        assertEquals(0L, acknowledge(Intent()).count)
        val (first, second) = service.received
        assertEquals(listOf("m2", "m3"), service.received.map { it.data.getString("google.message_id") })
        assertEquals(7, first.data.getInt("google.product_id"))
        assertEquals(false, second.data.containsKey("google.product_id"))
        assertEquals(first.arg1 + 1, second.arg1)
    }
}
