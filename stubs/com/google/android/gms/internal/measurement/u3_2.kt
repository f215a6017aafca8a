// Stand-in: the listener that receives a string value in a Bundle; the caller implements it.
package com.google.android.gms.internal.measurement

import android.os.Bundle
import android.os.RemoteException

interface u3_2 {
    @Throws(RemoteException::class)
    fun a(bundle: Bundle)
}
