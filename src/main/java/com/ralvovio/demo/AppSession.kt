package com.ralvovio.demo

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.os.Handler
import com.alibaba.fastjson.JSON
import com.ralvovio.connect.Line
import com.ralvovio.presentation.NetDataStore
import org.yaml.snakeyaml.Yaml
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import java.io.IOException

/**
 * The VPN session: the service that runs the tunnel, the line list and the selected line, the
 * route mode, and whether the line changed while connected.
 */
object AppSession {
    const val REQUEST_VPN = 0x5650

    private var service: ClashService? = null
    private var boundActivity: Activity? = null
    private var permission: PublishSubject<Boolean>? = null
    private var selectedLine: Line? = null
    private var lines: List<Line>? = null
    private var lineChanged = false

    private val prefs
        get() = AppContext.context.getSharedPreferences("vpn_session", Context.MODE_PRIVATE)

    fun setService(service: ClashService?) {
        this.service = service
    }

    fun isReady(): Boolean = service != null

    fun isConnected(): Boolean = service?.state == VpnState.Connected

    fun getConnectedDuration(): Long = service?.connectedDuration() ?: 0L

    fun selectedLine(): Line? = selectedLine

    /** Choosing another line than the running one while connected marks the line as changed. */
    fun setSelectedLine(line: Line?) {
        if (isConnected() && line != service?.line) lineChanged = true
        selectedLine = line
    }

    fun currentLine(): Line? = selectedLine

    fun isLineChanged(): Boolean = lineChanged

    fun notifyLineChanged(activity: Activity) {
        lineChanged = service?.line != selectedLine
    }

    fun routeMode(): RouteMode = RouteMode.valueOf(prefs.getString("route_mode", null) ?: RouteMode.BYPASS_LAN_CHN.name)

    fun setRouteMode(mode: RouteMode) {
        prefs.edit().putString("route_mode", mode.name).apply()
    }

    fun isAutoConnect(): Boolean = prefs.getBoolean("auto_connect", true)

    fun setAutoConnect(autoConnect: Boolean) {
        prefs.edit().putBoolean("auto_connect", autoConnect).apply()
    }

    fun hasLines(): Boolean = !cachedLines().isNullOrEmpty()

    fun cachedLines(): List<Line>? {
        if (lines == null) {
            lines = prefs.getString("lines", null)?.let { JSON.parseArray(it, Line::class.java) }
        }
        return lines
    }

    fun saveLines(list: List<Line>) {
        lines = list
        prefs.edit().putString("lines", JSON.toJSONString(list)).apply()
    }

    fun update(list: List<Line>?) {
        if (list == null) {
            selectedLine = null
        } else {
            saveLines(list)
        }
    }

    fun clear() {
        lines = null
        prefs.edit().remove("lines").apply()
    }

    /** Stops a running tunnel and forgets a pending line change. */
    fun reset() {
        if (isConnected()) service?.stopTunnel()
        lineChanged = false
    }

    /** Fetches every given subscription and joins their lines, in the order given. */
    fun mergeLines(vararg subscriptions: Subscription?): Observable<List<Line>> =
        Observable.fromCallable { subscriptions.filterNotNull().flatMap { fetchLines(it) } }
            .subscribeOn(Schedulers.io())

    /** Tries the subscription's URL, then its other URLs, then its spare URL. */
    private fun fetchLines(subscription: Subscription): List<Line> {
        var error: Exception = IOException("no subscription URL")
        for (url in subscription.urls()) {
            try {
                return parseLines(NetDataStore.fetch(url), subscription.level)
            } catch (e: Exception) {
                error = e
            }
        }
        throw error
    }

    @Suppress("UNCHECKED_CAST")
    fun parseLines(yaml: String, level: Int): List<Line> {
        val config = Yaml().load<Any>(yaml) as? Map<String, Any?> ?: throw IOException("not a Clash config")
        val proxies = config["proxies"] as? List<Map<String, Any?>> ?: emptyList()
        return proxies.map {
            Line(name = it["name"]?.toString(), host = it["server"]?.toString(),
                port = (it["port"] as? Number)?.toInt() ?: it["port"].toString().toInt(),
                type = level, protocol = it["type"]?.toString())
        }
    }

    fun bind(activity: Activity, handler: Handler) {
        boundActivity = activity
    }

    fun unbind() {
        boundActivity = null
    }

    /**
     * Checks the login at the server, asks for the VPN permission through the bound activity
     * when Android wants it, then starts the tunnel with the selected line.
     */
    fun verifyLogin(activity: Activity): Observable<Line> =
        NetDataStore.userInfo().observeOn(AndroidSchedulers.mainThread()).flatMap {
            val host = boundActivity ?: activity
            val intent = VpnService.prepare(host)
            if (intent == null) {
                Observable.just(true)
            } else {
                PublishSubject.create<Boolean>().also {
                    permission = it
                    host.startActivityForResult(intent, REQUEST_VPN)
                }
            }
        }.map { granted ->
            if (!granted) throw IllegalAccessException("VPN permission denied")
            val line = selectedLine ?: throw IllegalStateException("no line selected")
            lineChanged = false
            service!!.startTunnel(line, routeMode())
            line
        }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_VPN) return
        permission?.let {
            permission = null
            it.onNext(resultCode == Activity.RESULT_OK)
            it.onCompleted()
        }
    }

    /** While connected this stops the tunnel; otherwise it starts it with the selected line. */
    fun startVpn() {
        val service = service ?: return
        if (isConnected()) {
            service.stopTunnel()
        } else {
            selectedLine?.let { service.startTunnel(it, routeMode()) }
        }
    }
}
