/*
 * Starts the app's screens with plain explicit intents and opens web pages with a view intent. The
 * panel pages are built from ConnectSettings.baseUrl() plus a hash route, so both pages follow the
 * configured base URL. The same package also holds a splash check and a one-shot Rx delay that
 * runs its action on the main thread.
 */
package com.ralvovio.demo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ralvovio.demo.tv.ui.MainActivity
import com.ralvovio.demo.tv.ui.SignInActivity

/** Navigation between the screens, and out to the panel's web pages. */
object ActivityRouter {
    fun mainActivityClass(): Class<out Activity> = MainActivity::class.java

    fun classFor(activityClass: Class<*>): Class<*> = activityClass

    fun startActivity(context: Context, activityClass: Class<*>) {
        context.startActivity(Intent(context, activityClass))
    }

    /**
     * With animate false, the transition is overridden to none right after starting, so the home
     * screen appears without the default animation; the calling activity is not finished here.
     */
    fun openHome(activity: Activity, animate: Boolean = true) {
        startActivity(activity, mainActivityClass())
        if (!animate) activity.overridePendingTransition(0, 0)
    }

    fun openLogin(activity: Activity) {
        startActivity(activity, SignInActivity::class.java)
    }

    /**
     * A null context makes this a no-op; if no app can view the URL, startActivity throws
     * ActivityNotFoundException.
     */
    fun openUrl(context: Context?, url: String) {
        context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openPlanPage(context: Context) = openUrl(context, ConnectSettings.baseUrl() + "/#/plan")

    fun openUserCenter(context: Context) = openUrl(context, ConnectSettings.baseUrl() + "/#/profile")
}

object SplashGuard {
    /** Nothing is routed from a splash that is already finishing. */
    fun shouldSkip(activity: Activity): Boolean = activity.isFinishing
}

object RxTimer {
    /**
     * The Int seconds are widened to Long for Observable.timer.
     */
    fun delay(seconds: Int) = Delay(seconds.toLong())

    class Delay(private val seconds: Long) {
        // Nothing happens until the returned Observable is subscribed. The timer then fires once
        // after the delay, and map runs the action on the main thread and emits Unit.
        fun thenRun(action: () -> Unit): rx.Observable<Unit> =
            rx.Observable.timer(seconds, java.util.concurrent.TimeUnit.SECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).map { action() }
    }
}
