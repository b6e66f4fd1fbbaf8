// Stand-in for the ad SDK, not rebuilt here: nothing is shown.
package com.ralvovio.demo.tv.utils.adv

import android.app.Application

object AdsHelper {
    fun init(application: Application) {}
}
