/*
 * Builds a leanback browse screen with six movie rows and a text-only preferences row, and changes
 * the window background to the backdrop of whichever movie has focus. Setup runs in
 * onActivityCreated in a fixed order: background manager and display metrics first, then title and
 * colors, then rows, then listeners, because the listeners and the background loader read the
 * fields set earlier. Focus on a movie stores its backdrop URI and restarts a 300 ms Timer. When
 * the Timer fires, its task posts to the main-thread handler, which loads the image with Glide
 * into a BackgroundTarget sized to the screen. Clicks open a details screen for movies, an error
 * screen for the matching preference item, or a toast.
 */
package com.ralvovio.demo.tv.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.ListRowPresenter
import com.ralvovio.demo.CardPresenter
import com.ralvovio.demo.R
import com.ralvovio.demo.Movie
import com.ralvovio.demo.MovieRepository
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.Row
import androidx.leanback.widget.ListRow
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import com.bumptech.glide.Glide
import androidx.leanback.widget.OnItemViewClickedListener
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

/**
 * Main entry screen. Shows content browse categories and a preferences row.
 */
class MainFragment : BrowseSupportFragment() {
    companion object {
        val TAG = "MainFragment"

        /**
         * Debounce delay: a background load starts only after focus has stayed on one movie this
         * long, because each new selection restarts the timer.
         */
        const val DELAY_MILLIS = 300

        const val CARD_WIDTH = 200
        const val CARD_HEIGHT = 200

        /**
         * Six movie rows, each titled MovieRepository.genres[i], so genres must hold at least six
         * entries; the preferences row takes header id 6.
         */
        private const val ROW_COUNT = 6
        private const val ITEMS_PER_ROW = 15

         private fun loadBackgroundOf(fragment: MainFragment, uri: String?) {
            fragment.loadBackground(uri)
        }

         private fun getCardHeight(): Int {
            return CARD_HEIGHT
        }

         private fun getCardWidth(): Int {
            return CARD_WIDTH
        }

         /**
          * Lets BackgroundTarget reach the private background manager from outside this class;
          * usable only after setupBackground has run.
          */
         internal fun getBackgroundManager(fragment: MainFragment): BackgroundManager {
            return fragment.mBackgroundManager
        }
    }

    private var defaultBackground: Drawable? = null

    private lateinit var mBackgroundManager: BackgroundManager
    private lateinit var mMetrics: DisplayMetrics
    private var backgroundUri: String? = null
    private var timer: Timer? = null

    /**
     * Created with the looper of the thread that builds the fragment, normally the main thread, so
     * timer callbacks posted here run on the UI thread.
     */
    private val handler = Handler()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupBackground()
        setupUIElements()
        loadRows()
        setupEventHandlers()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels a pending background load so the timer does not fire after the fragment is
        // destroyed.
        timer?.cancel()
    }

    private fun setupEventHandlers() {
        setOnSearchClickedListener { onSearchClicked(it) }

        setOnItemViewClickedListener(ItemClickedListener())
        setOnItemViewSelectedListener(ItemSelectedListener())
    }

    private fun setupBackground() {
        mBackgroundManager = BackgroundManager.getInstance(activity)
        mBackgroundManager.attach(requireActivity().window)
        defaultBackground = ContextCompat.getDrawable(requireActivity(), R.drawable.default_background)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    /**
     * Cancelling before replacing leaves only the latest selection's task; for example, moving
     * focus across three cards within 300 ms produces one load, for the third card.
     */
    private fun scheduleBackgroundTimer() {
        timer?.cancel()
        timer = Timer()
        timer?.schedule(BackgroundTimerTask(), DELAY_MILLIS.toLong())
    }

    private fun setupUIElements() {
        setTitle(getString(R.string.browse_title))
        setHeadersState(HEADERS_ENABLED)
        setHeadersTransitionOnBackEnabled(true)
        setBrandColor(ContextCompat.getColor(requireActivity(), R.color.fastlane_background))
        setSearchAffordanceColor(ContextCompat.getColor(requireActivity(), R.color.search_opaque))
    }

    private fun loadRows() {
        val list = MovieRepository.getMovies()

        val rowPresenter = ListRowPresenter()
        val rowsAdapter = ArrayObjectAdapter(rowPresenter)
        val cardPresenter = CardPresenter()

        // Row 0 uses the repository order; every later row first shuffles the same list in place,
        // so each row shows a different arrangement.
        for (i in 0 until ROW_COUNT) {
            if (i != 0) {
                Collections.shuffle(list)
            }

            val listRowAdapter = ArrayObjectAdapter(cardPresenter)

            for (j in 0 until ITEMS_PER_ROW) {
                // Only the first five entries of the current list are used, cycled three times
                // over the 15 slots: j = 7 gives index 2 and j = 14 gives index 4, so the list
                // needs at least five movies.
                listRowAdapter.add(list[j % 5])
            }

            val header = HeaderItem(i.toLong(), MovieRepository.genres[i])
            rowsAdapter.add(ListRow(header, listRowAdapter))
        }

        // Uses id ROW_COUNT (6), so it never clashes with the movie row ids 0 to 5.
        val gridHeader = HeaderItem(ROW_COUNT.toLong(), "PREFERENCES")

        val textItemPresenter = TextItemPresenter()
        val gridRowAdapter = ArrayObjectAdapter(textItemPresenter)

        // ItemClickedListener matches on these strings; the error_fragment text opens
        // BrowseErrorActivity.
        gridRowAdapter.add(resources.getString(R.string.grid_view))
        gridRowAdapter.add(getString(R.string.error_fragment))
        gridRowAdapter.add(resources.getString(R.string.personal_settings))

        rowsAdapter.add(ListRow(gridHeader, gridRowAdapter))

        setAdapter(rowsAdapter)
    }

    /**
     * Renders preference strings as focusable, card-sized TextViews, so a remote can move through
     * them the same way it moves through movie cards.
     */
    private inner class TextItemPresenter : Presenter() {
        override fun onCreateViewHolder(viewGroup: ViewGroup): Presenter.ViewHolder {
            val textView = TextView(viewGroup.context)
            textView.layoutParams = ViewGroup.LayoutParams(getCardWidth(), getCardHeight())
            textView.isFocusable = true
            textView.isFocusableInTouchMode = true
            textView.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.default_background))
            textView.setTextColor(Color.WHITE)
            textView.gravity = Gravity.CENTER
            return Presenter.ViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
            (viewHolder.view as TextView).text = item as String
        }

        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}
    }

    private inner class ItemClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            viewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Movie items start DetailsActivity with a shared-element transition from the card
            // image under the name "hero"; the cast assumes the card view is an ImageCardView and
            // throws otherwise.
            if (item is Movie) {
                // The Movie is passed as a Serializable extra.
                val intent = Intent(requireActivity(), DetailsActivity::class.java)
                intent.putExtra("Movie", item)

                val bundle = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(
                        requireActivity(),
                        (viewHolder.view as ImageCardView).getMainImageView(),
                        "hero"
                    )
                    .toBundle()
                startActivity(intent, bundle)
            } else if (item is String) {
                item.let {
                    // Matching uses contains, so any string holding the error_fragment text opens
                    // the error screen; every other string only shows a toast.
                    if (it.contains(getString(R.string.error_fragment))) {
                        val intent = Intent(requireActivity(), BrowseErrorActivity::class.java)
                        startActivity(intent)

                    } else {
                        Toast.makeText(requireActivity(), item, Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }
    }


    private inner class ItemSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            viewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {
            // Non-movie items, such as preference texts, leave the background and any pending
            // timer unchanged.
            if (item is Movie) {
                backgroundUri = item.backdropUrl()
                scheduleBackgroundTimer()
            }
        }
    }

    /**
     * Width and height come from the display metrics captured in setupBackground, so the image is
     * center-cropped to the full screen; defaultBackground is passed as the error drawable.
     */
    private fun loadBackground(uri: String?) {
        val width = mMetrics.widthPixels
        val height = mMetrics.heightPixels
        Glide.with(requireActivity())
            .load(uri)
            .centerCrop()
            .error(defaultBackground)
            .into(BackgroundTarget(width, height,this))

        // Stops the Timer after its single task has started the load.
        timer?.cancel()
    }

    private fun onSearchClicked(view: View) {
        Toast.makeText(requireActivity(), "Implement your own in-app search", Toast.LENGTH_LONG)
            .show()
    }

    private inner class BackgroundTimerTask : TimerTask() {

        fun loadCurrentBackground(fragment: MainFragment) {
            loadBackgroundOf(fragment, backgroundUri)
        }

        /**
         * Runs on the Timer's own thread, so it only posts work; backgroundUri is read when the
         * posted block runs on the main thread, which gives the latest selection.
         */
        override fun run() {
            handler.post { loadCurrentBackground(this@MainFragment) }
        }
    }
}
