package com.ralvovio.demo.tv.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.transition.Transition as bv2
import com.bumptech.glide.request.target.SimpleTarget as li2

internal class BackgroundTarget(width: Int, height: Int,val fragment: MainFragment)
    : li2<Drawable>(width, height) {

    override fun onResourceReady(
        resource: Drawable,
        transition: bv2<in Drawable>?
    ) {
        // Hands the drawable to the fragment's private background manager through the companion
        // accessor.
        MainFragment.getBackgroundManager(fragment).setDrawable(resource)
    }
}
