// Stand-in for the Clash core and its VPN tunnel, a device-level engine that is not rebuilt here:
// it takes a Clash config, checks that it names a proxy, and reports running or stopped.
package com.ralvovio.demo.clash

import android.content.Context
import org.yaml.snakeyaml.Yaml

object Clash {
    private var running = false
    var config: String? = null
        private set

    fun init(context: Context) {}

    fun start(config: String) {
        val proxies = (Yaml().load<Any>(config) as? Map<*, *>)?.get("proxies") as? List<*>
        this.config = config
        running = !proxies.isNullOrEmpty()
    }

    fun stop() {
        running = false
    }

    fun isRunning(): Boolean = running
}
