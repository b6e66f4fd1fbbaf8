/*
 * Hosts PlaybackVideoFragment as the whole content view.
 */
package com.ralvovio.demo.tv.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Plays a video.
 */
class PlaybackActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, PlaybackVideoFragment())
                    .commit()
        }
    }

}
