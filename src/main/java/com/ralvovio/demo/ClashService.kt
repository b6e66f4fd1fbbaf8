/*
 * startTunnel moves the state through Connecting to Connected or Stopped, and stopTunnel moves it
 * through Stopping to Stopped. Each step is stored in state before it is posted, so readers of
 * state and bus subscribers agree. start must run first to set the context; without it no
 * notification is shown or cancelled, and setNotificationConfig gates the notification in the same
 * way. connectedAt is set only on a successful start and feeds connectedDuration.
 */
package com.ralvovio.demo

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.hwangjr.rxbus.RxBus
import com.ralvovio.connect.Line
import com.ralvovio.demo.clash.Clash

/**
 * Runs the tunnel: writes the Clash config for a line, drives the Clash core, shows the connection
 * notification and posts each state on `vpn_state_changed`.
 */
class ClashService {
    private var context: Context? = null
    private var notificationConfig: NotificationConfig? = null
    /**
     * Millis of the last successful start; it is read only while state is Connected.
     */
    private var connectedAt = 0L

    var state = VpnState.Idle
        private set
    /**
     * The last line passed to startTunnel, kept even after a failed start or a stop.
     */
    var line: Line? = null
        private set

    /**
     * Keeps the application context rather than the caller's, so no activity is held, then posts
     * Idle.
     */
    fun start(context: Context, activityClass: Class<*>) {
        this.context = context.applicationContext
        post(VpnState.Idle)
    }

    fun setNotificationConfig(config: NotificationConfig) {
        notificationConfig = config
    }

    /**
     * Example: started at 1000 ms and asked at 61000 ms, this gives 60000; in any other state it
     * gives 0.
     */
    fun connectedDuration(): Long = if (state == VpnState.Connected) System.currentTimeMillis() - connectedAt else 0L

    fun startTunnel(line: Line, mode: RouteMode) {
        this.line = line
        post(VpnState.Connecting)
        // Success is judged only by isRunning right after Clash.start returns.
        Clash.start(config(line, mode))
        if (Clash.isRunning()) {
            connectedAt = System.currentTimeMillis()
            post(VpnState.Connected)
            notifyConnected(line)
        } else {
            post(VpnState.Stopped)
        }
    }

    fun stopTunnel() {
        post(VpnState.Stopping)
        Clash.stop()
        // The notification is cancelled before Stopped is posted; with no context, nothing is
        // cancelled.
        notificationManager()?.cancel(NOTIFICATION_ID)
        post(VpnState.Stopped)
    }

    private fun post(newState: VpnState) {
        state = newState
        RxBus.get().post("vpn_state_changed", newState)
    }

    /**
     * Null when start has not run, since context is then null.
     */
    private fun notificationManager() = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    private fun notifyConnected(line: Line) {
        val context = context ?: return
        val config = notificationConfig ?: return
        val notification = NotificationCompat.Builder(context, StartupTasks.CHANNEL_ID)
            .setSmallIcon(config.smallIcon())
            .setColor(config.color())
            .setContentTitle(context.getString(R.string.connect_status_connected))
            .setContentText(line.name)
            .setContentIntent(config.pendingIntent())
            .setOngoing(true)
            .build()
        notificationManager()?.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        /**
         * The local port written as Clash's mixed-port, which takes both HTTP and SOCKS on one
         * port.
         */
        const val MIXED_PORT = 17890

        /** The Clash config for one line: a mixed port, the proxy, and rules for the route mode. */
        fun config(line: Line, mode: RouteMode): String {
            // In ALL mode no GEOIP rules are written, so the final MATCH sends everything to the
            // proxy; otherwise LAN and CN addresses match first and go direct.
            val rules = if (mode == RouteMode.ALL) "" else "  - GEOIP,LAN,DIRECT\n  - GEOIP,CN,DIRECT\n"
            // The proxy is named after the line and MATCH points at that name, so the two must
            // agree. A null protocol falls back to ss, and a null name is written as the text null
            // in both places.
            return "mixed-port: $MIXED_PORT\nallow-lan: true\nmode: rule\n" +
                "proxies:\n  - {name: \"${line.name}\", type: ${line.protocol ?: "ss"}, server: ${line.host}, port: ${line.port}}\n" +
                "rules:\n$rules  - MATCH,${line.name}\n"
        }
    }
}
