// Stand-in for Firebase Crashlytics, which no registry here serves: it only keeps the switch.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    var isCollectionEnabled = false
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCollectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
