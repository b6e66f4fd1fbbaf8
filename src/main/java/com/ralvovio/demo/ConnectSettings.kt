package com.ralvovio.demo

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ralvovio.presentation.NetDataStore
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Settings: the build-time flags, the API base URL (a setting: the `base_url` preference, else
 * the `api_base_url` string) and the config, hosts and token loaded from the server.
 */
object ConnectSettings {
    const val MENU_MODE_DRAWER = 1
    const val MENU_MODE_SETTING = 2
    const val MENU_MODE = MENU_MODE_SETTING
    const val PROXY_SHARE_ENABLED = true

    private val readyActions = ArrayList<() -> Unit>()

    private val prefs
        get() = AppContext.context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun config(): JSONObject? = prefs.getString("config", null)?.let { JSON.parseObject(it) }

    fun baseUrl(): String = prefs.getString("base_url", null) ?: AppContext.context.getString(R.string.api_base_url)

    fun otherUrls(): List<String>? = prefs.getString("hosts", null)?.let { JSON.parseArray(it, String::class.java) }

    fun guestToken(): String? = prefs.getString("token", null)

    fun loginlessUrls(): List<String>? = config()?.getJSONArray("loginlessUrls")?.toJavaList(String::class.java)

    fun isFreeEnabled(): Boolean = config()?.getBooleanValue("freeEnabled") ?: false

    fun signInCaptcha(): Int = config()?.getIntValue("signInCaptcha") ?: 0

    fun checkinCaptcha(): Int = config()?.getIntValue("checkinCaptcha") ?: 0

    fun getNotificationType(): Int = config()?.getIntValue("notificationType") ?: 0

    fun isServiceButtonVisible(): Boolean = config()?.getBooleanValue("serviceButton") ?: false

    fun shouldReloadLines(): Boolean = config()?.getBooleanValue("reloadLines") ?: false

    fun animators(): List<AnimatorConfig>? = config()?.getJSONArray("animators")?.toJavaList(AnimatorConfig::class.java)

    /** Until the first guest token arrives, the splash routes without waiting for the loads. */
    fun isFirstRun(): Boolean = !prefs.contains("token")

    /** Runs the action now when a config is loaded, else once the next config arrives. */
    fun whenReady(once: Boolean, action: () -> Unit) {
        if (prefs.contains("config")) action() else readyActions.add(action)
    }

    fun loadConfig(context: Context? = null): Observable<JSONObject> =
        NetDataStore.config().observeOn(AndroidSchedulers.mainThread()).doOnNext {
            prefs.edit().putString("config", it.toJSONString()).apply()
            val actions = ArrayList(readyActions)
            readyActions.clear()
            actions.forEach { action -> action() }
        }

    fun loadHosts(): Observable<List<String>> =
        NetDataStore.hosts().observeOn(AndroidSchedulers.mainThread()).doOnNext {
            prefs.edit().putString("hosts", JSON.toJSONString(it)).apply()
        }

    fun loadToken(): Observable<String> =
        NetDataStore.token().observeOn(AndroidSchedulers.mainThread()).doOnNext {
            prefs.edit().putString("token", it).apply()
        }
}

/** A Lottie animation on the connect screen: size, corner (direction), offsets (ot 1: percent). */
class AnimatorConfig {
    var url: String? = null
    var width: Int = 0
    var height: Int = 0
    var direction: Int = 0
    var ot: Int = 0
    var x: Int = 0
    var y: Int = 0
    var speed: Double = 1.0
    var minFlame: Int = 0
    var maxFlame: Int = 0
}
