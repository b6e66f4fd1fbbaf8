/*
 * Builds a leanback details screen for one Movie taken from the launching activity's intent, or
 * opens MainActivity when none is present. onCreate sets up the background controller, presenter
 * selector and row adapter, then adds an overview row (poster plus three actions) and a row of
 * related movies. Glide loads the poster and backdrop asynchronously; each completion callback
 * updates the row or background and notifies the adapter so rows rebind. Action clicks go through
 * onActionClicked, which starts playback for the trailer action, while clicks on related cards
 * open another details screen with a shared-element transition.
 */
package com.ralvovio.demo.tv.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter

import com.ralvovio.demo.CardPresenter
import com.ralvovio.demo.R
import androidx.leanback.app.DetailsSupportFragmentBackgroundController
import com.ralvovio.demo.DetailsDescriptionPresenter
import com.ralvovio.demo.Movie
import com.ralvovio.demo.MovieRepository
import com.bumptech.glide.request.transition.Transition
import androidx.leanback.widget.Row
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ClassPresenterSelector
import com.bumptech.glide.request.target.SimpleTarget
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import com.bumptech.glide.Glide
import androidx.leanback.widget.OnItemViewClickedListener

import java.util.Collections

/*
 * Details fragment showing a single Movie with actions and
 * a related Movies row.
 */
class VideoDetailsFragment : DetailsSupportFragment() {
    private var movie: Movie? = null
    private lateinit var detailsBackground: DetailsSupportFragmentBackgroundController
    private lateinit var presenterSelector: ClassPresenterSelector
    private lateinit var mAdapter: ArrayObjectAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        detailsBackground = DetailsSupportFragmentBackgroundController(this)

        // Reads the Movie stored under the key "Movie"; when it is absent, mAdapter and
        // presenterSelector stay uninitialized and the fragment only launches MainActivity.
        movie = requireActivity().intent.getSerializableExtra("Movie") as Movie?
        if (movie != null) {
            // Selector and adapter must exist before the setup calls, because those calls add rows
            // to mAdapter and register presenters on the selector; the overview row is added first
            // (index 0) and the related row second.
            presenterSelector = ClassPresenterSelector()
            mAdapter = ArrayObjectAdapter(presenterSelector)
            setupDetailsOverview()
            setupDetailsPresenter()
            setupRelatedMovies()
            setAdapter(mAdapter)
            loadBackgroundImage(movie)
            setOnItemViewClickedListener(ItemClickListener())
        } else {
            val intent = Intent(requireActivity(), MainActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupDetailsOverview() {
        Log.d(TAG, "doInBackground: $movie")
        val detailsOverview = DetailsOverviewRow(movie)
        // The default background drawable stays on the card until Glide delivers the poster or
        // fails and uses its error drawable.
        detailsOverview.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.default_background))
        // The poster is requested at card size in pixels, e.g. 274 dp at density 2.0 gives 548 px
        // for both width and height.
        val width = dpToPx(requireActivity(), CARD_WIDTH_DP)
        val height = dpToPx(requireActivity(), CARD_HEIGHT_DP)
        Glide.with(requireActivity())
                .load(movie?.posterUrl())
                .centerCrop()
                .error(R.drawable.default_background)
                .into(object : SimpleTarget<Drawable>(width, height) {
                    override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                        Log.d(TAG, "details overview card image url ready: $drawable")
                        detailsOverview.setImageDrawable(drawable)
                        // Notifying the whole item range makes the overview row rebind, so its
                        // presenter picks up the newly set drawable.
                        mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size())
                    }
                })
        // Each Action id here is what onActionClicked compares against to decide whether to start
        // playback.
        val actionAdapter = ArrayObjectAdapter()
        actionAdapter.add(
                Action(
                    WATCH_TRAILER_ID,
                        resources.getString(R.string.watch_trailer_1),
                        resources.getString(R.string.watch_trailer_2)))
        actionAdapter.add(
                Action(
                    RENT_ID,
                        resources.getString(R.string.rent_1),
                        resources.getString(R.string.rent_2)))
        actionAdapter.add(
                Action(
                    BUY_ID,
                        resources.getString(R.string.buy_1),
                        resources.getString(R.string.buy_2)))
        detailsOverview.setActionsAdapter(actionAdapter)
        mAdapter.add(detailsOverview)
    }

    private fun dpToPx(context: Context, dp: Int): Int {
        val scale = context.applicationContext.resources.displayMetrics.density
        // Math.round on the Float product rounds to the nearest Int, e.g. 274 × 1.5 = 411.0 gives
        // 411.
        return Math.round(dp * scale)
    }

    private fun setupDetailsPresenter() {
        val detailsPresenter = FullWidthDetailsOverviewRowPresenter(DetailsDescriptionPresenter())
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.selected_background))
        val sharedElementHelper = FullWidthDetailsOverviewSharedElementHelper()
        // The "hero" name matches the transition name ItemClickListener passes when opening
        // another details screen, so the card image animates into this overview.
        sharedElementHelper.setSharedElementEnterTransition(activity, "hero")
        detailsPresenter.setListener(sharedElementHelper)
        detailsPresenter.setParticipatingEntranceTransition(true)
        detailsPresenter.setOnActionClickedListener { action -> onActionClicked(action) }
        presenterSelector.addClassPresenter(DetailsOverviewRow::class.java, detailsPresenter)
    }

    private fun onActionClicked(action: Action) {
        // Only the trailer action starts playback, passing the movie under the same "Movie" key
        // onCreate reads; rent and buy just show a toast of the action's text.
        if (action.id == WATCH_TRAILER_ID) {
            val intent = Intent(requireActivity(), PlaybackActivity::class.java)
            intent.putExtra("Movie", movie)
            startActivity(intent)
        } else {
            Toast.makeText(requireActivity(), action.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupRelatedMovies() {
        val header = arrayOf(getString(R.string.related_movies))
        val list: MutableList<Movie> = MovieRepository.instance.movies
        // Shuffling reorders the returned list in place, so the related row shows a different
        // selection on each open.
        Collections.shuffle(list)
        val listRowAdapter = ArrayObjectAdapter(CardPresenter())
        // The index wraps over the first five shuffled movies: with a count of 10, j = 0..9 gives
        // indices 0,1,2,3,4,0,1,2,3,4, so each appears twice.
        for (j in 0 until RELATED_MOVIES_COUNT) {
            listRowAdapter.add(list[j % 5])
        }
        val headerItem = HeaderItem(0, header[0])
        mAdapter.add(ListRow(headerItem, listRowAdapter))
        presenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())
    }

    private fun loadBackgroundImage(movie: Movie?) {
        // Parallax is enabled before the backdrop arrives; the cover bitmap is set only when Glide
        // finishes, with the default background used on error.
        detailsBackground.enableParallax()
        Glide.with(requireActivity()).asBitmap().centerCrop()
            .error(R.drawable.default_background)
            .load(movie?.backdropUrl())
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                    detailsBackground.setCoverBitmap(bitmap)
                    mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size())
                }
            })
    }

    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?,
                             item: Any?,
                             rowViewHolder: RowPresenter.ViewHolder,
                             row: Row) {
            // Only Movie cards react; DetailsActivity is started with a scene transition from the
            // card's main image under the "hero" name.
            if (item is Movie) {
                Log.d(TAG, "Item: $item")
                val intent = Intent(requireActivity(), DetailsActivity::class.java)
                intent.putExtra(resources.getString(R.string.movie), item)
                val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        (itemViewHolder?.view as ImageCardView).mainImageView,
                        "hero")
                        .toBundle()
                startActivity(intent, bundle)
            }
        }
    }

    companion object {
        private const val TAG = "VideoDetailsFragment"
        private const val WATCH_TRAILER_ID: Long = 1
        private const val RENT_ID: Long = 2
        private const val BUY_ID: Long = 3
        private const val CARD_WIDTH_DP = 274
        private const val CARD_HEIGHT_DP = 274
        private const val RELATED_MOVIES_COUNT = 10
    }
}
