/*
 * Application subclass that initializes Clash while the base context is attached, then in onCreate
 * starts a ClashService and posts a startup event. The service receives a notification config
 * whose tap intent reorders the main activity to the front, and is registered with the session
 * manager.
 */
package com.ralvovio.dome

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.AppContext
import com.ralvovio.demo.AppEvent
import com.ralvovio.demo.ClashService
import com.ralvovio.demo.NotificationConfig
import com.ralvovio.demo.clash.Clash
import com.ralvovio.demo.tv.BaseApplication
import com.ralvovio.feito.R

class MergeApplication : BaseApplication() {
    var clashService: ClashService? = null

    val notificationConfig: NotificationConfig = object : NotificationConfig {
        override fun pendingIntent(): PendingIntent {
            // Android 12 and above require an explicit mutability flag on PendingIntent, so
            // FLAG_MUTABLE is passed there and no flags below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return PendingIntent.getActivity(
                    this@MergeApplication,
                    0,
                    Intent(
                        this@MergeApplication, ActivityRouter.mainActivityClass()
                    ).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                return PendingIntent.getActivity(
                    this@MergeApplication,
                    0,
                    Intent(
                        this@MergeApplication, ActivityRouter.mainActivityClass()
                    ).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    0
                )
            }
        }

        override fun color(): Int {
            return AppContext.instance().context.resources.getColor(R.color.colorPrimary)
        }

        override fun smallIcon(): Int {
            return R.drawable.ic_logo_notification
        }

        override fun largeIcon(): Int {
            return R.drawable.ic_logo_notification
        }
    }

    public override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs before onCreate, so Clash is initialized before the service starts.
        Clash.init(this)
    }

    override fun onCreate() {
        super.onCreate()
        startClashService()
        AppContext.instance().postEvent(AppEvent.STARTUP)
    }

    fun startClashService() {
        val service = ClashService()
        clashService = service
        // The notification config is applied after start, then the same instance is handed to the
        // session manager.
        service.start(this, ActivityRouter.classFor(ActivityRouter.mainActivityClass()))
        clashService?.setNotificationConfig(notificationConfig)
        AppContext.sessionManager.setService(clashService)
    }
}
