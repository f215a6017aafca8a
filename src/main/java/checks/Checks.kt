/*
 * Argument guards: notNull throws NullPointerException, and notEmpty rejects null or empty
 * strings.
 */
package checks

import android.text.TextUtils

object Checks {

    fun notNull(value: Any?) {
        if (value == null) {
            throw NullPointerException("null reference")
        }
    }

    fun notEmpty(value: String?) {
        require(!TextUtils.isEmpty(value)) { "Given String is empty or null" }
    }
}
