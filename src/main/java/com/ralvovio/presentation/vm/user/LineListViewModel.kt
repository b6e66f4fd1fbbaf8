/*
 * Builds the list of connection lines shown to the user and keeps it cached. Subscription sources
 * come from the signed-in user's clash link and, when free access is enabled, the first loginless
 * link. Relative links are resolved against ConnectSettings.baseUrl() and get copies on each
 * alternative domain. list() merges these sources through AppSession, or prefers the cached lines,
 * then zips them with the network node info. The node info fixes the order, ids and levels of the
 * lines, which are then saved back to the cache and published through request().
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import android.net.Uri
import android.text.TextUtils
import com.ralvovio.connect.Line
import com.ralvovio.demo.AppSession
import com.ralvovio.demo.ConnectSettings
import rx.Observable
import com.ralvovio.demo.Subscription
import com.ralvovio.demo.UserSession
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource
import java.net.URL
import java.util.UUID

class LineListViewModel(application: Application) :
    BaseViewModel<@JvmSuppressWildcards List<Line>, Resource<@JvmSuppressWildcards List<Line>>>(application) {

    // Moves the URL onto each alternative domain, dropping a /v2b/ or /ssp/ path segment
    private fun generalOtherUrls(baseUrl: String): List<String> {
        // Empty input gives no alternatives; any other string that is not a valid URL makes URL()
        // below throw MalformedURLException.
        if (TextUtils.isEmpty(baseUrl)) return ArrayList()
        var baseUrl0 = baseUrl
        val v2bSegment = Regex("/v2b/[^/]+")
        if (v2bSegment.containsMatchIn(baseUrl)) {
            val replacement = v2bSegment.find(baseUrl)?.value ?: ""
            baseUrl0 = baseUrl.replace(replacement, "")
        }
        val sspSegment = Regex("/ssp/[^/]+")
        if (sspSegment.containsMatchIn(baseUrl)) {
            val replacement = sspSegment.find(baseUrl)?.value ?: ""
            baseUrl0 = baseUrl.replace(replacement, "")
        }
        val list = ArrayList<String>()
        val url = URL(baseUrl0)
        val domains = List(ConnectSettings.otherUrls()?.size ?: 0) {
            (ConnectSettings.otherUrls()?.get(it) ?: "").replace("https://", "").replace("http://", "")
        }
        for (domain in domains) {
            if (url.host != domain) {
                list.add(baseUrl0.replace(url.host, domain))
            }
        }
        return list
    }

    private fun generalSpareUrl(baseUrl: String): String {
        if (TextUtils.isEmpty(baseUrl)) return ""
        val url = URL(baseUrl)
        val domain = ConnectSettings.baseUrl().replace("https://", "").replace("http://", "")
        if (url.host != domain) {
            return baseUrl.replace(url.host, domain)
        }
        return ""
    }

    /**
     * Relative paths such as /api/sub are prefixed with the base URL; absolute URLs pass through
     * unchanged.
     */
    private fun wrapUrl(url: String): String {
        return if (url.startsWith("/")) {
            ConnectSettings.baseUrl() + url
        } else {
            url
        }
    }

    private fun loginlessSub(): ArrayList<Subscription> {
        val result = ArrayList<Subscription>()
        ConnectSettings.loginlessUrls()?.forEach {
            val uri = Uri.parse(it)
            val level = uri.getQueryParameter("lt")
            if (level != null) {
                when (level) {
                    "1" -> result.add(Subscription.create(11, wrapUrl(it)))
                    "2" -> result.add(Subscription.create(12, wrapUrl(it)))
                    "3" -> result.add(Subscription.create(13, wrapUrl(it)))
                    "5" -> result.add(Subscription.create(15, wrapUrl(it)))
                    "6" -> result.add(Subscription.create(16, wrapUrl(it)))
                }
            }
        }
        return result
    }

    /**
     * The lt query parameter picks the level: 1, 2, 3, 5 and 6 map to 11, 12, 13, 15 and 16. Links
     * with no lt, or any other value, are left out, so the result can be empty.
     */
    private fun loginlessSubWithOtherUrls(): List<Subscription> {
        val result = ArrayList<Subscription>()
        ConnectSettings.loginlessUrls()?.forEach {
            val uri = Uri.parse(it)
            val level = uri.getQueryParameter("lt")
            if (level != null) {
                when (level) {
                    "1" -> result.add(genSub(it, 11))
                    "2" -> result.add(genSub(it, 12))
                    "3" -> result.add(genSub(it, 13))
                    "5" -> result.add(genSub(it, 15))
                    "6" -> result.add(genSub(it, 16))
                }
            }
        }
        return result
    }

    /**
     * Only relative links get alternative-domain copies, computed from the resolved URL; absolute
     * links get an empty alternative list.
     */
    private fun genSub(base: String, level: Int): Subscription {
        return if (base.startsWith("/")) {
            val target = ConnectSettings.baseUrl() + base
            Subscription.create(level, target, generalOtherUrls(target))
        } else {
            Subscription.create(level, base, ArrayList())
        }
    }

    private fun sub(): ArrayList<Subscription> {
        val result = ArrayList<Subscription>()
        val subLink = UserSession.getInstance().subLink()
        subLink?.clash?.let {
            if (it.isNotEmpty()) {
                result.add(Subscription.createSpare(9, it, generalSpareUrl(it)))
            }
        }
        return result
    }

    /**
     * Gives null when there is no session link, no clash entry or an empty one; otherwise a level
     * 9 subscription with its alternative-domain URLs.
     */
    private fun subClash(): Subscription? {
        val subLink = UserSession.getInstance().subLink()
        subLink?.clash?.let {
            if (it.isNotEmpty()) {
                return Subscription.create(9, it, generalOtherUrls(it))
            }
        }
        return null
    }

    /**
     * Only the first loginless subscription is used; null when free access is off or no link
     * carries a known lt value.
     */
    private fun subFree(): Subscription? {
        if (ConnectSettings.isFreeEnabled()) {
            val others = loginlessSubWithOtherUrls()
            if (others.isNotEmpty()) {
                return others[0]
            }
        }
        return null
    }

    /**
     * The result is delivered through request(), not returned. When cache is true, the cached
     * lines are used if any exist; otherwise the merged subscription query runs instead.
     */
    fun list(cache: Boolean = true) {
        var result = AppSession.mergeLines(subClash(), subFree())
        if (cache) {
            val netQuery = result
            result = AppSession.cachedLines()
                .let {
                    if (it != null && it.isNotEmpty()) {
                        Observable.just(it)
                    } else {
                        // This error only serves to trigger the fallback below; onErrorResumeNext
                        // swaps in the network query for this or any other error.
                        Observable.error<List<Line>>(NullPointerException("none"))
                    }
                }.onErrorResumeNext {
                    netQuery
                }
        }
        // zip emits only once both the line source and the node info have emitted; an error from
        // either ends the request.
        val highLevel = getNetDataStore().lines()
        request(
            Observable.zip(result, highLevel) { lines, json ->
                // Orders and levels the lines as listed in the node info; unknown names get placeholder lines
                val sets = json.getJSONArray("nodeinfo")
                if (sets != null && sets.isNotEmpty()) {
                    val highLines = ArrayList<Line>(sets.size)
                    var i = 0
                    while (i < sets.size) {
                        val set = sets.getJSONObject(i)
                        val name = set?.getString("name")
                        // A missing class field, or a null entry, gives level 0.
                        val clazz = set?.getIntValue("class") ?: 0
                        // Matching is by exact name, and only the first line with that name is
                        // used; lines not named in the node info are dropped from the result.
                        val line = lines.firstOrNull { it.name == name }
                        if (line != null) {
                            // The ids follow the node info order, so entry 0 gets 10000 and entry
                            // 2 gets 10002; matched lines are changed in place.
                            line.id = 10000L + i
                            line.level = clazz
                            highLines.add(line)
                        } else {
                            // A placeholder line keeps the node's position and level even when no
                            // subscription line has that name; if the name is missing, a random
                            // UUID stands in.
                            highLines.add(Line().also {
                                it.id = 10000L + i
                                it.level = clazz
                                it.name = name ?: UUID.randomUUID().toString()
                                it.host = "baidu.com"
                            })
                        }
                        i += 1
                    }
                    // The reordered list replaces the cache, so the next list(true) call returns
                    // it without waiting for the subscription query.
                    AppSession.saveLines(highLines)
                    return@zip highLines
                }
                // A missing or empty nodeinfo array leaves the lines unchanged, and they are not
                // written to the cache.
                lines
            }
        )
    }
}
