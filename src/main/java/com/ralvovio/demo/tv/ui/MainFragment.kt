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
import androidx.leanback.widget.Presenter as o00000OO
import androidx.leanback.widget.RowPresenter as o0000O00
import androidx.leanback.widget.ListRowPresenter as oo0o0Oo
import com.ralvovio.demo.CardPresenter
import com.ralvovio.demo.R.color as ColorIds
import com.ralvovio.demo.R.drawable as DrawableIds
import com.ralvovio.demo.Movie
import com.ralvovio.demo.MovieRepository
import com.ralvovio.demo.R.string as StringIds
import androidx.leanback.widget.OnItemViewSelectedListener as aj1
import androidx.leanback.app.BackgroundManager as b3
import androidx.leanback.widget.Row as f82
import androidx.leanback.widget.ListRow as i21
import androidx.core.app.ActivityOptionsCompat as o0oO0Ooo
import androidx.leanback.widget.ArrayObjectAdapter as q0
import androidx.leanback.widget.HeaderItem as wg0
import com.bumptech.glide.Glide as ye0
import androidx.leanback.widget.OnItemViewClickedListener as zi1
import java.io.Serializable
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

/**
 * Main entry screen. Shows content browse categories and a preferences row.
 */
class MainFragment : BrowseSupportFragment() {
    companion object {
        val TAG = "MainFragment"

        const val DELAY_MILLIS = 300

        const val CARD_WIDTH = 200
        const val CARD_HEIGHT = 200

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
          * Lets BackgroundTarget reach the private background manager of a given fragment.
          */
         internal fun getBackgroundManager(fragment: MainFragment): b3 {
            return fragment.mBackgroundManager
        }
    }

    private var defaultBackground: Drawable? = null

    private lateinit var mBackgroundManager: b3
    private lateinit var mMetrics: DisplayMetrics
    private var backgroundUri: String? = null
    private var timer: Timer? = null

    private val handler = Handler()

    /**
     * Order matters: setupBackground initializes the lateinit mBackgroundManager and mMetrics that
     * later selection handling reads.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupBackground()
        setupUIElements()
        loadRows()
        setupEventHandlers()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops a pending background timer so its task does not fire after this point.
        timer?.cancel()
    }

    private fun setupEventHandlers() {
        setOnSearchClickedListener { onSearchClicked(it) }

        setOnItemViewClickedListener(ItemClickedListener())
        setOnItemViewSelectedListener(ItemSelectedListener())
    }

    private fun setupBackground() {
        mBackgroundManager = b3.getInstance(activity)
        mBackgroundManager.attach(requireActivity().window)
        defaultBackground = ContextCompat.getDrawable(requireActivity(), DrawableIds.default_background)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    /**
     * Each selection cancels the old timer and restarts the 300 ms delay, so fast scrolling only
     * loads the background of the item still selected when it expires.
     */
    private fun scheduleBackgroundTimer() {
        timer?.cancel()
        timer = Timer()
        timer?.schedule(BackgroundTimerTask(), DELAY_MILLIS.toLong())
    }

    private fun setupUIElements() {
        setTitle(getString(StringIds.browse_title))
        setHeadersState(1)
        setHeadersTransitionOnBackEnabled(true)
        setBrandColor(ContextCompat.getColor(requireActivity(), ColorIds.fastlane_background))
        setSearchAffordanceColor(ContextCompat.getColor(requireActivity(), ColorIds.search_opaque))
    }

    private fun loadRows() {
        val list = MovieRepository.getMovies()

        val rowPresenter = oo0o0Oo()
        val rowsAdapter = q0(rowPresenter)
        val cardPresenter = CardPresenter()

        // Row 0 keeps the repository order; every later row first shuffles the same list in place.
        for (i in 0 until ROW_COUNT) {
            if (i != 0) {
                Collections.shuffle(list)
            }

            val listRowAdapter = q0(cardPresenter)

            // Cycles through the first five movies, so the 15 slots show each of them three times.
            // The list needs at least five movies, else indexing throws.
            for (j in 0 until ITEMS_PER_ROW) {
                listRowAdapter.add(list[j % 5])
            }

            // MovieRepository.genres must hold at least ROW_COUNT entries.
            val header = wg0(i.toLong(), MovieRepository.genres[i])
            rowsAdapter.add(i21(header, listRowAdapter))
        }

        // Id ROW_COUNT (6) follows the genre ids 0 to 5, so every header id stays distinct.
        val gridHeader = wg0(ROW_COUNT.toLong(), "PREFERENCES")

        val textItemPresenter = TextItemPresenter()
        val gridRowAdapter = q0(textItemPresenter)

        gridRowAdapter.add(resources.getString(StringIds.grid_view))
        gridRowAdapter.add(getString(StringIds.error_fragment))
        gridRowAdapter.add(resources.getString(StringIds.personal_settings))

        rowsAdapter.add(i21(gridHeader, gridRowAdapter))

        setAdapter(rowsAdapter)
    }

    /**
     * Presents the preferences row; every item added to its adapter is a String, which the bind
     * cast relies on.
     */
    private inner class TextItemPresenter : o00000OO() {
        override fun onCreateViewHolder(viewGroup: ViewGroup): o00000OO.ViewHolder {
            val textView = TextView(viewGroup.context)
            // LayoutParams take pixels, so each tile is 200 by 200 pixels.
            textView.layoutParams = ViewGroup.LayoutParams(getCardWidth(), getCardHeight())
            // Focusable so the tile can be reached and clicked with the D-pad.
            textView.isFocusable = true
            textView.isFocusableInTouchMode = true
            textView.setBackgroundColor(ContextCompat.getColor(requireActivity(), ColorIds.default_background))
            textView.setTextColor(Color.WHITE)
            textView.gravity = Gravity.CENTER
            return o00000OO.ViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: o00000OO.ViewHolder, item: Any) {
            (viewHolder.view as TextView).text = item as String
        }

        override fun onUnbindViewHolder(viewHolder: o00000OO.ViewHolder) {}
    }

    private inner class ItemClickedListener : zi1 {
        override fun onItemClicked(
            viewHolder: o00000OO.ViewHolder,
            item: Any,
            rowViewHolder: o0000O00.ViewHolder,
            row: f82
        ) {
            if (item is Movie) {
                // The Movie is passed as a Serializable extra; the cast throws if Movie does not
                // implement it.
                val intent = Intent(requireActivity(), DetailsActivity::class.java)
                intent.putExtra("Movie", item as Serializable)

                // The cast assumes movie items are bound to ImageCardView cards; any other view
                // throws ClassCastException.
                val bundle = o0oO0Ooo
                    .makeSceneTransitionAnimation(
                        requireActivity(),
                        (viewHolder.view as ImageCardView).getMainImageView(),
                        "hero"
                    )
                    .toBundle()
                startActivity(intent, bundle)
            } else if (item is String) {
                item.let {
                    // Only the error entry opens another screen; every other preference string
                    // just shows a toast.
                    if (it.contains(getString(StringIds.error_fragment))) {
                        val intent = Intent(requireActivity(), BrowseErrorActivity::class.java)
                        startActivity(intent)

                    } else {
                        Toast.makeText(requireActivity(), item, Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }
    }


    private inner class ItemSelectedListener : aj1 {
        override fun onItemSelected(
            viewHolder: o00000OO.ViewHolder?, item: Any?,
            rowViewHolder: o0000O00.ViewHolder, row: f82
        ) {
            if (item is Movie) {
                // The URI is read when the timer fires, not here, so the latest selection wins.
                backgroundUri = item.backdropUrl()
                scheduleBackgroundTimer()
            }
        }
    }

    private fun loadBackground(uri: String?) {
        // Requests the image at the full display size captured in setupBackground.
        val width = mMetrics.widthPixels
        val height = mMetrics.heightPixels
        ye0.with(requireActivity())
            .load(uri)
            .centerCrop()
            .error(defaultBackground)
            .into(BackgroundTarget(width, height,this))

        // Cancels any timer still scheduled once this load has started.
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
         * TimerTask runs on the Timer's own thread; posting to handler moves the load to the
         * thread that created the fragment.
         */
        override fun run() {
            handler.post { loadCurrentBackground(this@MainFragment) }
        }
    }
}
