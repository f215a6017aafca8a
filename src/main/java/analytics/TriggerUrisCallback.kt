/*
 * Makes one-way binder calls to the caller. A request Parcel starts with the interface token, and
 * sendRequest transacts it and then recycles it.
 */
package analytics

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

/**
 * The caller's binder that receives the trigger URIs of an app.
 */
class TriggerUrisCallback(private val binder: IBinder) {

    fun obtainRequest(): Parcel {
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(DESCRIPTOR)
        return parcel
    }

    @Throws(RemoteException::class)
    fun sendRequest(parcel: Parcel) {
        try {
            // FLAG_ONEWAY returns without waiting and reads no reply. The parcel must not be used
            // after this call.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        const val DESCRIPTOR = "analytics.TriggerUrisCallback"
    }
}
