/*
 * Receives the drawable Glide decodes at the width and height given at construction, and hands it
 * to the owning MainFragment's background manager.
 */
package com.ralvovio.demo.tv.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.target.SimpleTarget

internal class BackgroundTarget(width: Int, height: Int,val fragment: MainFragment)
    : SimpleTarget<Drawable>(width, height) {

    override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
    ) {
        MainFragment.getBackgroundManager(fragment).setDrawable(resource)
    }
}
