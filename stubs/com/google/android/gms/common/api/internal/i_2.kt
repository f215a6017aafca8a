// Stand-in: the lifecycle callbacks interface of the platform services library (no registry
// serves it); the caller implements it.
package com.google.android.gms.common.api.internal

import android.os.Bundle

interface i_2 {
    fun onCreate(savedState: Bundle?)

    fun onStart()

    fun onResume()

    fun onStop()

    fun onDestroy()
}
