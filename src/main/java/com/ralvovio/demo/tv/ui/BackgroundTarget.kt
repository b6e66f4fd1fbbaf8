package com.ralvovio.demo.tv.ui

import android.graphics.drawable.Drawable
import com.ralvovio.demo.bv2
import com.ralvovio.demo.li2

internal class BackgroundTarget(width: Int, height: Int,val fragment: MainFragment)
    : li2<Drawable>(width, height) {

    override fun OooO0O0(
        resource: Drawable,
        transition: bv2<in Drawable>?
    ) {
        // Hands the drawable to the fragment's private background manager through the companion
        // accessor.
        MainFragment.getBackgroundManager(fragment).OooOo00(resource)
    }
}
