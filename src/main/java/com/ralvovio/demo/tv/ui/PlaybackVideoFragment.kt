/*
 * Plays the Movie passed in the host activity's intent, wiring a MediaPlayerAdapter to leanback
 * transport controls shown in this fragment and pausing playback when the fragment pauses.
 */
package com.ralvovio.demo.tv.ui

import android.net.Uri
import android.os.Bundle
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.media.MediaPlayerAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.ralvovio.demo.Movie
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.app.VideoSupportFragmentGlueHost

/**
 * Plays a video within a [VideoSupportFragment].
 */
class PlaybackVideoFragment : VideoSupportFragment() {

    /**
     * Set in onCreate. If onPause runs before that, the access throws.
     */
    lateinit var transportControlGlue: PlaybackTransportControlGlue<MediaPlayerAdapter>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast fails with an exception if the activity is gone or the intent has no Movie
        // extra.
        val movie = activity?.intent?.getSerializableExtra("Movie") as Movie
        val title: String = movie.title
        val subtitle: String = movie.subtitle
        val videoUrl: String = movie.videoUrl

        val glueHost = VideoSupportFragmentGlueHost(this@PlaybackVideoFragment)
        val playerAdapter = MediaPlayerAdapter(activity)
        playerAdapter.setRepeatAction(PlaybackControlsRow.RepeatAction.INDEX_NONE)

        transportControlGlue = PlaybackTransportControlGlue(activity, playerAdapter)
        // Setting the host binds the glue's controls to this fragment.
        transportControlGlue.host = glueHost
        transportControlGlue.title = title
        transportControlGlue.subtitle = subtitle
        // Called before the data source is set so that playback starts by itself as soon as the
        // adapter reports it is prepared.
        transportControlGlue.playWhenPrepared()
        playerAdapter.setDataSource(Uri.parse(videoUrl))

    }

    override fun onPause() {
        super.onPause()

        transportControlGlue.pause()
    }
}
