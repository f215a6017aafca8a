// Stand-in: the consent types.
package com.google.android.gms.internal.measurement

enum class Z3 {
    ANALYTICS_STORAGE
}
