/*
 * Each test hosts a real screen under Robolectric and drives it through its listeners rather than
 * by rendering and clicking. It then checks the intents, toasts and adapter contents that result.
 * host adds a bare fragment to an empty activity for screens that have no activity of their own.
 * Every activity goes through launch, so tearDown can destroy it before the next test.
 */
package com.ralvovio

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import com.ralvovio.demo.Movie
import com.ralvovio.demo.MovieRepository
import com.ralvovio.demo.R
import com.ralvovio.demo.tv.ui.BrowseErrorActivity
import com.ralvovio.demo.tv.ui.DetailsActivity
import com.ralvovio.demo.tv.ui.ErrorFragment
import com.ralvovio.demo.tv.ui.MainActivity
import com.ralvovio.demo.tv.ui.MainFragment
import com.ralvovio.demo.tv.ui.PlaybackActivity
import com.ralvovio.demo.tv.ui.PlaybackVideoFragment
import com.ralvovio.demo.tv.ui.VideoDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Browse, details, playback and the error screen. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Without this, activities from one test would stay alive into the next.
     */
    @org.junit.After
    fun tearDown() = closeActivities()

    private fun host(fragment: Fragment): FragmentActivity {
        val activity = launch(FragmentActivity::class.java).get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // commitNow attaches the fragment at once, and this also waits until its view exists
        // before the test touches it.
        waitUntil { fragment.view != null }
        return activity
    }

    /**
     * The repository's first movie is the fixed subject of the details and playback tests.
     */
    private fun movie(): Movie = MovieRepository.getMovies()[0]

    @Test
    fun browseRowsOpenDetailsErrorOrToastAndLoadTheBackdrop() {
        val fragment = MainFragment()
        val activity = host(fragment)
        val rows = fragment.adapter as ArrayObjectAdapter
        // Six category rows plus the preferences row.
        assertEquals(7, rows.size())
        assertEquals(listOf("Drama", "Comedy", "Documentary", "Action", "Family", "Music", "PREFERENCES"),
            (0 until 7).map { (rows[it] as ListRow).headerItem.name })
        val preferences = (rows[6] as ListRow).adapter

        // Bare view holders are enough because the listeners are called directly, not through a
        // rendered grid.
        val card = Presenter.ViewHolder(ImageCardView(activity))
        val rowHolder = androidx.leanback.widget.RowPresenter.ViewHolder(android.view.View(activity))
        val movie = ((rows[0] as ListRow).adapter[0]) as Movie
        fragment.onItemViewClickedListener.onItemClicked(card, movie, rowHolder, rows[0] as ListRow)
        // The click must start DetailsActivity with the clicked movie serialised under the key
        // Movie.
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        assertEquals(movie.title, (details.getSerializableExtra("Movie") as Movie).title)

        // In the preferences row, the second item opens the error activity and the first only
        // shows the grid-view toast.
        fragment.onItemViewClickedListener.onItemClicked(card, preferences[1], rowHolder, rows[6] as ListRow)
        assertEquals(BrowseErrorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        fragment.onItemViewClickedListener.onItemClicked(card, preferences[0], rowHolder, rows[6] as ListRow)
        assertEquals(activity.getString(R.string.grid_view), ShadowToast.getTextOfLatestToast())

        val background = BackgroundManager.getInstance(activity)
        fragment.onItemViewSelectedListener.onItemSelected(card, movie, rowHolder, rows[0] as ListRow)
        // The backdrop is polled for rather than read at once, because the selection sets it
        // later.
        waitUntil { background.drawable != null }
    }

    @Test
    fun detailsShowOverviewAndRelatedAndOpenPlayback() {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), DetailsActivity::class.java).putExtra("Movie", movie())
        val activity = launch(DetailsActivity::class.java, intent).get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.details_fragment) as VideoDetailsFragment
        val adapter = fragment.adapter as ArrayObjectAdapter
        val overview = adapter[0] as DetailsOverviewRow
        assertEquals(listOf("Watch trailer", "Rent By Day", "Buy and Own"),
            (0 until 3).map { (overview.actionsAdapter[it] as androidx.leanback.widget.Action).label1 })
        // The related row holds ten movies.
        assertEquals(10, (adapter[1] as ListRow).adapter.size())

        // The action listener sits on the overview row's presenter, which is found through the
        // adapter's presenter selector.
        val presenter = adapter.presenterSelector.getPresenter(overview) as FullWidthDetailsOverviewRowPresenter
        presenter.onActionClickedListener.onActionClicked(overview.actionsAdapter[1] as androidx.leanback.widget.Action)
        // Renting only shows a toast; the trailer action is the one that opens playback.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Rent By Day"))
        presenter.onActionClickedListener.onActionClicked(overview.actionsAdapter[0] as androidx.leanback.widget.Action)
        val playback = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, playback.component!!.className)
        assertEquals(movie().title, (playback.getSerializableExtra("Movie") as Movie).title)

        // A related card opens its own movie.
        val related = adapter[1] as ListRow
        // The related movie has a different title, so the started intent cannot be mistaken for
        // one carrying the current movie.
        val other = (0 until related.adapter.size()).map { related.adapter[it] as Movie }.first { it.title != movie().title }
        val rowHolder = androidx.leanback.widget.RowPresenter.ViewHolder(android.view.View(activity))
        fragment.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(ImageCardView(activity)), other, rowHolder, related)
        assertEquals(other.title, (shadowOf(activity).nextStartedActivity.getSerializableExtra("Movie") as Movie).title)

        // Launched with no movie extra, the details screen sends the user to MainActivity instead.
        val empty = launch(DetailsActivity::class.java).get()
        assertEquals(MainActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)
    }

    @Test
    fun playbackPlaysTheMovieAndPausesOnPause() {
        // ShadowMediaPlayer only prepares sources it knows, so this registers the movie's URL with
        // a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie().videoUrl), ShadowMediaPlayer.MediaInfo(60000, 0))
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), PlaybackActivity::class.java).putExtra("Movie", movie())
        val controller = launch(PlaybackActivity::class.java, intent)
        val fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackVideoFragment
        val glue = fragment.transportControlGlue
        assertEquals(movie().title, glue.title)
        assertEquals(movie().subtitle, glue.subtitle)
        // The video surface comes up, as the display would give it.
        val surface = fragment.surfaceView
        // Robolectric creates no real surface, so each callback registered on the fake holder is
        // told by hand that the surface exists.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        waitUntil { glue.isPlaying }
        // Moving the activity to paused must stop playback.
        controller.pause()
        waitUntil { !glue.isPlaying }
    }

    @Test
    fun errorScreens() {
        val fragment = ErrorFragment()
        val activity = host(fragment)
        assertEquals(activity.getString(R.string.app_name), fragment.title)
        // The error activity must inflate its browse layout.
        val error = launch(BrowseErrorActivity::class.java).get()
        assertNotNull(error.findViewById(R.id.main_browse_fragment_left))
    }
}
