package com.ralvovio.demo.tv.ui

import android.net.Uri
import android.os.Bundle
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.media.MediaPlayerAdapter
import com.ralvovio.demo.Movie
import com.ralvovio.demo.TransportControlGlue
import com.ralvovio.demo.VideoSupportFragmentGlueHost

/**
 * Plays a video within a [VideoSupportFragment].
 */
class PlaybackVideoFragment : VideoSupportFragment() {

    /**
     * Set in o0000. If o0000o0O runs before that, the access throws.
     */
    lateinit var transportControlGlue: TransportControlGlue<MediaPlayerAdapter>

    override fun o0000(savedInstanceState: Bundle?) {
        super.o0000(savedInstanceState)

        // The launching intent must carry a serializable Movie under "Movie". The non-null cast
        // throws if it is absent.
        val movie = OooOoO()?.intent?.getSerializableExtra("Movie") as Movie
        val title: String = movie.title
        val subtitle: String = movie.subtitle
        val videoUrl: String = movie.videoUrl

        val glueHost = VideoSupportFragmentGlueHost(this@PlaybackVideoFragment)
        val playerAdapter = MediaPlayerAdapter(OooOoO())
        playerAdapter.OooOOOo(0)

        transportControlGlue = TransportControlGlue(OooOoO(), playerAdapter)
        transportControlGlue.OooOo00(glueHost)
        transportControlGlue.o000oOoO(title)
        transportControlGlue.OoooOO0(subtitle)
        transportControlGlue.OooOOo0()
        // The source is set last, after the glue is attached to the host and titled.
        playerAdapter.OooOoO(Uri.parse(videoUrl))

    }

    override fun o0000o0O() {
        super.o0000o0O()

        transportControlGlue.OooOOOO()
    }
}
