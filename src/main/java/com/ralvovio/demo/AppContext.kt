package com.ralvovio.demo

import android.app.Application
import android.content.Context
import com.hwangjr.rxbus.RxBus

/** Application-wide holder: the application context, the VPN session and app events. */
object AppContext {
    lateinit var context: Context

    val sessionManager: AppSession
        get() = AppSession

    fun init(application: Application) {
        context = application
    }

    fun instance(): AppContext = this

    fun postEvent(event: AppEvent) {
        RxBus.get().post(event)
    }
}

enum class AppEvent { STARTUP }

/** What the notification of the running connection shows and opens. */
interface NotificationConfig {
    fun pendingIntent(): android.app.PendingIntent
    fun color(): Int
    fun smallIcon(): Int
    fun largeIcon(): Int
}

/** Posted on `sign_in_status_changed`. */
enum class SignInStatus { None, User }

/** Posted on `vpn_state_changed`. */
enum class VpnState { Idle, Connecting, Connected, Stopping, Stopped }

enum class RouteMode { ALL, BYPASS_LAN_CHN }

enum class DrawerAction { Open }
