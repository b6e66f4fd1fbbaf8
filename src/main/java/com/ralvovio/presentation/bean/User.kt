package com.ralvovio.presentation.bean

import com.ralvovio.demo.UserSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A panel user as the server sends it; traffic in bytes, times in milliseconds. */
class User {
    var id: Long = 0
    var email: String? = null
    var nickname: String? = null
    var planLevel: Int = 0
    var planName: String? = null
    var unlimited: Boolean = false
    var expireAt: Long = 0
    var trafficTotal: Long = 0
    var trafficUsed: Long = 0
    var subLink: SubLink? = null

    val isLoggedIn: Boolean
        get() = id > 0

    fun email(): String = email ?: ""

    fun nickname(): String? = nickname

    fun planLevel(): Int = planLevel

    fun hasPlan(): Boolean = planLevel > 0

    fun isUnlimited(): Boolean = unlimited

    fun isPlanValid(): Boolean = unlimited || expireAt > System.currentTimeMillis()

    fun isVipActive(): Boolean = hasPlan() && isPlanValid()

    fun vipDaysLeft(): Long = maxOf(0L, (expireAt - System.currentTimeMillis()) / DAY)

    fun vipExpireDate(): String = if (expireAt > 0) SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(expireAt)) else ""

    fun hasTraffic(): Boolean = trafficUsed < trafficTotal

    /** Total first, then used. */
    fun traffic(): LongArray = longArrayOf(trafficTotal, trafficUsed)

    fun isVipExpireSoon(): Boolean = isVipActive() && !unlimited && expireAt - System.currentTimeMillis() < 3 * DAY

    fun isVipExpired(): Boolean = hasPlan() && !isPlanValid()

    fun isTrafficOutSoon(): Boolean = hasTraffic() && (trafficTotal - trafficUsed) * 10 < trafficTotal

    fun isTrafficOut(): Boolean = hasPlan() && !hasTraffic()

    fun logout() {
        UserSession.getInstance().signOut()
    }

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}

/** The user's subscription links; `clash` is the Clash YAML one. */
class SubLink {
    var clash: String? = null
}

/** What a sign-in, code or password-reset request sends. */
class UserEditor {
    var email: String? = null
    var password: String? = null
    var code: String? = null
    var auto: Boolean = false
    var captcha: String? = null

    fun captcha(value: String): UserEditor {
        captcha = value
        return this
    }
}

/** The server's answer to a request that returns no data of its own. */
class Response {
    var msg: String? = null
}

/** A check-in: the traffic it added, in bytes. */
class Result {
    var traffic: Long = 0
    var msg: String? = null
}

class Notification {
    var id: Long = 0
    var title: String? = null
    var content: String? = null
}

class Ticket {
    var id: Long = 0
    var subject: String? = null
    var status: Int = 0
}

class Reply {
    var id: Long = 0
    var message: String? = null
    var fromAdmin: Boolean = false
}
