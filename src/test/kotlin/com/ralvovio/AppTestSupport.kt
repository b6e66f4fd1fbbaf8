package com.ralvovio

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ralvovio.stubs.PanelServer
import org.robolectric.Shadows.shadowOf

/** Starts the stub panel and points the app's base-URL setting at it. */
fun startPanel(): PanelServer {
    val server = PanelServer().start()
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("base_url", server.url).commit()
    return server
}

/**
 * Runs the main looper, its clock moving with the real one, until the condition holds; work on
 * other threads goes on meanwhile.
 */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** The texts of the visible TextViews below the view. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

/** Signs in at the stub panel through the app's own client, as the sign-in screen does. */
fun signIn(email: String, password: String = "secret") {
    com.ralvovio.presentation.NetDataStore.signIn(com.ralvovio.presentation.bean.UserEditor().apply {
        this.email = email
        this.password = password
    }).toBlocking().single()
}

/** The first item of an observable that delivers on the main thread. */
fun <T : Any> await(observable: rx.Observable<T>): T {
    var item: T? = null
    observable.subscribe({ item = it }, { throw AssertionError(it) })
    waitUntil { item != null }
    return item!!
}

private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

/** Starts an activity the way Android does, to be destroyed by closeActivities. */
fun <T : Activity> launch(activityClass: Class<T>, intent: android.content.Intent? = null): org.robolectric.android.controller.ActivityController<T> =
    org.robolectric.Robolectric.buildActivity(activityClass, intent).setup().also { launched += it }

/** Destroys what the test started, so that nothing stays registered for the next test's events. */
fun closeActivities() {
    launched.reversed().forEach { runCatching { if (!it.get().isDestroyed) it.pause().stop().destroy() } }
    launched.clear()
}

/** Forgets the lines, the selection and a running tunnel that an earlier test left behind. */
fun resetVpnSession() {
    com.ralvovio.demo.AppSession.clear()
    com.ralvovio.demo.AppSession.setSelectedLine(null)
    com.ralvovio.demo.clash.Clash.stop()
}
