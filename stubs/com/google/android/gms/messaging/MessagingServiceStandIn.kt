// Stand-in for the messaging service of the platform services app, which can't be had here: a
// Binder backed by a Messenger that records each request and answers it on its replyTo, with the
// same id and a copy of the request's data. The host registers binder for the intent that
// messaging.IpcClient binds to.
package com.google.android.gms.messaging

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

class MessagingServiceStandIn {
    @JvmField val received = ArrayList<Message>()
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { request ->
        received.add(Message.obtain(request))
        val reply = Message.obtain(null, request.what, request.arg1, 0)
        reply.data = Bundle(request.data)
        request.replyTo.send(reply)
        true
    })
    @JvmField val binder = messenger.binder
}
