/*
 * Drops clicks that come less than a second after the last accepted click; dropped clicks do not
 * restart that second.
 */
package com.ixleria.sdk.util

import android.os.SystemClock
import android.view.View

fun View.setSafeOnClickListener(action: (View) -> Unit) {
    var lastClickTime: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime?.let { now - it < 1000 } != true) {
            lastClickTime = now
            action(view)
        }
    }
}
