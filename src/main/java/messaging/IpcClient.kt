/*
 * Keeps one client per application context, made on demand by getInstance. send records a
 * completion source under the request id, then either delivers the Message at once or queues it
 * and starts binding. onServiceConnected flushes the queue in order. Replies arrive on the main
 * looper and complete the source whose id is in arg1. All other state is guarded by the instance
 * lock.
 */
package messaging

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Sends requests to the messaging service of the services app over a Messenger. Each request's
 * task completes with the reply that carries its id; requests made before the service is bound
 * wait for it.
 */
class IpcClient private constructor(private val context: Context) : ServiceConnection {
    @JvmField var nextRequestId = 0
    private val pending = HashMap<Int, TaskCompletionSource<Bundle>>()
    private val waiting = ArrayList<Message>()
    private var service: Messenger? = null
    private var binding = false
    /**
     * Runs on the main thread, and a reply whose id is unknown or already answered finds no source
     * and is ignored.
     */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { reply ->
        synchronized(this) { pending.remove(reply.arg1) }?.setResult(reply.data)
        true
    })

    @Synchronized
    fun send(request: IpcRequest): Task<Bundle> {
        val source = TaskCompletionSource<Bundle>()
        // Ids must be unique among pending requests, because a repeated id replaces the earlier
        // source.
        pending[request.id] = source
        val message = Message.obtain(null, request.what, request.id, request.flags)
        message.data = request.data
        message.replyTo = replies
        val messenger = service
        if (messenger != null) {
            deliver(messenger, message)
        } else {
            waiting.add(message)
            if (!binding) {
                // The bindService result is kept, so when it returns false the next send tries to
                // bind again.
                binding = context.bindService(Intent(ACTION).setPackage(SERVICE_PACKAGE), this, Context.BIND_AUTO_CREATE)
            }
        }
        return source.task
    }

    private fun deliver(messenger: Messenger, message: Message) {
        try {
            messenger.send(message)
        } catch (e: RemoteException) {
            // A failed send fails that request's task at once.
            pending.remove(message.arg1)?.setException(e)
        }
    }

    @Synchronized
    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        val messenger = Messenger(binder)
        service = messenger
        for (message in waiting) {
            deliver(messenger, message)
        }
        waiting.clear()
    }

    @Synchronized
    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        // Later sends queue their messages, and clearing binding lets the next one bind again.
        binding = false
    }

    companion object {
        const val ACTION = "messaging.intent.SEND"
        const val SERVICE_PACKAGE = "com.google.android.gms"
        private var instance: IpcClient? = null

        /** The client of the application that [context] belongs to. */
        @Synchronized
        fun getInstance(context: Context): IpcClient {
            val application = context.applicationContext
            // A call with a different application context replaces the kept instance.
            return instance?.takeIf { it.context === application } ?: IpcClient(application).also { instance = it }
        }
    }
}
