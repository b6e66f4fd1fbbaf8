package com.ralvovio.connect

/** A proxy line; type is the level of the subscription it came from, level the node info's class. */
data class Line(
    var id: Long = 0,
    var name: String? = null,
    var host: String? = null,
    var port: Int = 0,
    var type: Int = 0,
    var level: Int = 0,
    var protocol: String? = null,
)
