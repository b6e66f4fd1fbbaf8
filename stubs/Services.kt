// Stand-ins for outside services that are not rebuilt here: the customer-service widget,
// in-app subscriptions (always unpaid unless a test sets it), the lifecycle hooks of those
// SDKs, and the plug-in host (no plug-in is loaded).
package com.ralvovio.demo

import android.app.Application
import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment

object ServiceController {
    fun open(context: Context?) {}

    fun refresh() {}
}

object Subscriptions {
    @VisibleForTesting
    var subscribed = false

    fun register(fragment: Fragment) {}

    fun isSubscribed(fragment: Fragment): Boolean = subscribed

    fun onConnectedChanged(fragment: Fragment) {}

    fun onResumed(fragment: Fragment) {}
}

object LifecycleBus {
    fun onViewCreated(fragment: Fragment) {}

    fun onConnecting(fragment: Fragment) {}

    fun onResume(fragment: Fragment) {}

    fun onPause(fragment: Fragment) {}

    fun onDestroy(fragment: Fragment) {}
}

interface Plugin {
    fun attach(application: Application)
}

object PluginRegistry {
    fun current(): Plugin? = null
}
