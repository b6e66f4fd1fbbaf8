/*
 * Debug logging under one fixed tag; Tracker sends its events through it and keeps no state.
 */
package com.ralvovio.demo

import android.util.Log

object Logger {
    fun d(msg: String) {
        Log.d("Feito", msg)
    }
}

/** Analytics: connection events go to the log. */
object Tracker {
    fun init(context: android.content.Context) {
        Logger.d("tracker ready for ${context.packageName}")
    }

    fun get(): Tracker = this

    fun reportConnected() {
        Logger.d("event: connected")
    }
}
