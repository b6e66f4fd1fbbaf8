/*
 * Platform helpers: finding the current process name to tell the main process from others,
 * creating the notification channel at startup, a fixed night mode, and immersive full screen.
 * processName prefers the API 28 Application call. Failing that, it matches this pid among the
 * running processes and then falls back to the package name. StartupTasks must run before
 * ClashService posts its notification, because from Android 8 a notification on a missing channel
 * is not shown.
 */
package com.ralvovio.demo

import android.app.ActivityManager
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatDelegate

object SdkVersion {
    fun sdkInt(): Int = Build.VERSION.SDK_INT

    fun processName(context: Context): String {
        if (sdkInt() >= Build.VERSION_CODES.P) {
            // This may return null, and then the ActivityManager lookup below is used.
            Application.getProcessName()?.let { return it }
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Falling back to the package name means an unmatched process counts as the main one in
        // isMainProcess.
        return manager.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
            ?: context.packageName
    }

    fun isMainProcess(context: Context): Boolean = processName(context) == context.packageName
}

/** Work done once when the application starts: the channel the connection notification uses. */
object StartupTasks {
    const val CHANNEL_ID = "vpn"

    fun init(application: Application) {
        if (SdkVersion.sdkInt() >= Build.VERSION_CODES.O) {
            val manager = application.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, application.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
}

object ThemeHelper {
    fun instance(): ThemeHelper = this

    /**
     * Always dark, whatever the system setting.
     */
    fun nightMode(): Int = AppCompatDelegate.MODE_NIGHT_YES
}

class ImmersiveModeHelper private constructor(private val activity: Activity) {
    fun enable() {
        // Sticky immersive: an edge swipe shows the bars briefly, and then they hide again.
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    companion object {
        fun obtain(activity: Activity) = ImmersiveModeHelper(activity)
    }
}
