package com.ralvovio.demo

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.hwangjr.rxbus.RxBus
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.bean.UserEditor

/**
 * The signed-in user, the session token and the saved login, kept in SharedPreferences so that
 * they survive a restart. Every change of the signed-in state is posted on
 * `sign_in_status_changed`.
 */
class UserSession private constructor() {
    private val prefs: SharedPreferences
        get() = AppContext.context.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)

    fun isLoggedIn(): Boolean = !token().isNullOrEmpty()

    fun subLink() = currentUser().subLink

    fun email(): String = prefs.getString("email", "") ?: ""

    fun password(): String = prefs.getString("password", "") ?: ""

    fun code(): String = prefs.getString("code", "") ?: ""

    fun isRemembered(): Boolean = prefs.getBoolean("remember", false)

    fun isAutoSign(): Boolean = prefs.getBoolean("auto_sign", false)

    fun hasSavedCredentials(): Boolean = isRemembered() && email().isNotEmpty()

    /** Saves the login that signed in, with the token and user the server gave for it. */
    fun signIn(editor: UserEditor, token: String, user: User) {
        prefs.edit().putString("token", token).putString("user", JSON.toJSONString(user))
            .putString("email", editor.email).putString("password", editor.password).putString("code", editor.code)
            .putBoolean("remember", true).putBoolean("auto_sign", true).apply()
        RxBus.get().post("sign_in_status_changed", SignInStatus.User)
    }

    fun update(user: User) {
        prefs.edit().putString("user", JSON.toJSONString(user)).apply()
    }

    fun signOut() {
        prefs.edit().remove("token").remove("user").apply()
        RxBus.get().post("sign_in_status_changed", SignInStatus.None)
    }

    companion object {
        @JvmField
        val instance = UserSession()

        fun getInstance(): UserSession = instance

        /** The signed-in user, or an empty one (not logged in) when nobody is signed in. */
        fun currentUser(): User =
            instance.prefs.getString("user", null)?.let { JSON.parseObject(it, User::class.java) } ?: User()

        fun isSignedIn(): Boolean = currentUser().isLoggedIn
    }
}

fun formatVipLevel(): String = UserSession.currentUser().let { it.planName ?: "VIP${it.planLevel}" }
