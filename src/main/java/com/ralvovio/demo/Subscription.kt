package com.ralvovio.demo

/** A subscription source: its level, its URL, the same on other domains, and a spare URL. */
class Subscription private constructor(
    val level: Int,
    val url: String,
    val otherUrls: List<String>,
    val spareUrl: String,
) {
    fun urls(): List<String> = (listOf(url) + otherUrls + spareUrl).filter { it.isNotEmpty() }

    companion object {
        fun create(level: Int, url: String, otherUrls: List<String> = emptyList()) =
            Subscription(level, url, otherUrls, "")

        fun createSpare(level: Int, url: String, spareUrl: String) = Subscription(level, url, emptyList(), spareUrl)
    }
}
