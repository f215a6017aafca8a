// Stand-in: reports a throwable from a runnable that ran with a propagated value.
package com.google.android.gms.internal.measurement

import android.util.Log

object A8 {

    fun a(t: Throwable) {
        Log.e("Propagation", "Throwable while propagating", t)
    }
}
