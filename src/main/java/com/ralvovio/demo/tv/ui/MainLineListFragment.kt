/*
 * Shows the user's connection lines in a three-column grid, fed by a LineListViewModel and kept in
 * step with the session's selected line. Loading starts in refreshLines, which waits one second
 * and then asks the ViewModel to list the lines. Results return through the observer registered in
 * onViewCreated to onLinesResource, which binds them and hides the progress bar. Binding sorts the
 * lines by type, restores the session's selected line or falls back to the first line, and posts
 * line_changed on RxBus. A click stores the chosen line and posts line_connect, and RxBus sign-in
 * and user-info events start a fresh load.
 */
package com.ralvovio.demo.tv.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.connect.Line
import com.ralvovio.demo.AppContext
import com.ralvovio.demo.UserSession
import androidx.leanback.app.BackgroundManager
import com.ralvovio.demo.R
import com.ralvovio.demo.LinePresenter
import com.ralvovio.demo.Logger
import rx.Observable
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Row
import rx.android.schedulers.AndroidSchedulers
import com.ralvovio.demo.SignInStatus
import rx.Subscription
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.LineListViewModel
import androidx.lifecycle.ViewModelProviders
import java.util.Collections
import java.util.concurrent.TimeUnit

class MainLineListFragment : VerticalGridSupportFragment() {

    private lateinit var linesViewModel: LineListViewModel
    private var linesSubscription: Subscription? = null

    private var defaultBackground: Drawable? = null

    private lateinit var mBackgroundManager: BackgroundManager
    private lateinit var mMetrics: DisplayMetrics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val gridPresenter = VerticalGridPresenter()
        // Lines are laid out three per row.
        gridPresenter.numberOfColumns = 3
        setGridPresenter(gridPresenter)

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers receive events
        // only between the two.
        RxBus.get().register(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupBackground()
        setupUIElements()
        setupEventHandlers()
    }

    override fun onDestroy() {
        super.onDestroy()

        RxBus.get().unregister(this)
        linesSubscription?.unsubscribe()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is scoped to this fragment; observerData routes each result to
        // onLinesResource.
        linesViewModel = ViewModelProviders.of(this).get(LineListViewModel::class.java)
        linesViewModel.observerData(this) { result -> onLinesResource(result) }

        // The first load runs only for a signed-in user; otherwise the grid stays empty until a
        // sign_in_status_changed event calls refreshLines.
        if (UserSession.isSignedIn()) {
            refreshLines()
        }
    }

    private fun setupBackground() {
        mBackgroundManager = BackgroundManager.getInstance(activity)
        mBackgroundManager.attach(requireActivity().window)
        defaultBackground = ContextCompat.getDrawable(requireActivity(), R.drawable.default_background)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    /**
     * The progress bar shown by refreshLines is hidden at the end whatever the outcome; a Success
     * with null data leaves the current grid as it is.
     */
    private fun onLinesResource(result: Resource<*>?) {
        when (result) {
            is Resource.Success<*> -> {
                val data = result.data as List<Line>?
                if (data != null) {
                    bindLines(data)
                }
                val lines = result.data as List<Line>?
                if (lines != null) {
                    for (line in lines) {
                        Logger.d("${line.name} ${line.host} ${line.port}")
                    }
                }

            }

            is Resource.Failure -> {

            }

            else -> {
                Logger.d("else - empty")
            }
        }

        progressBarManager.hide()
    }

    private fun selectLine(line: Line?) {
        val sessionManager = AppContext.sessionManager
        // line_changed is posted only when the new line differs from the stored one by equals, and
        // it is posted before the new line is stored.
        if (line != sessionManager.selectedLine()) {
            RxBus.get().post("line_changed", "")
        }
        sessionManager.setSelectedLine(line)
    }

    private fun setupUIElements() {
        setTitle(getString(R.string.line_list))
        setSearchAffordanceColor(ContextCompat.getColor(requireActivity(), R.color.search_opaque))
    }

    private fun refreshLines() {
        // Shown here and hidden in onLinesResource once the ViewModel reports a result.
        progressBarManager.show()

        // Unsubscribing the pending timer collapses calls made within one second into a single
        // list request, for the last call.
        linesSubscription?.unsubscribe()
        linesSubscription = Observable.timer(1000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _ ->
                linesViewModel.list()
            })

    }


    private fun setupEventHandlers() {
        setOnItemViewClickedListener(LineClickedListener())
        setOnItemViewSelectedListener(LineSelectedListener())
    }

    private fun bindLines(list: List<Line>) {

        if(list.size > 1) {
            // Sorts in place by type, so the caller's list is reordered and the indexOf below uses
            // the sorted positions.
            Collections.sort(list, LineTypeComparator())
        }

        val linePresenter = LinePresenter()
        val rowsAdapter = ArrayObjectAdapter(linePresenter)

        for (i in list.indices) {
            rowsAdapter.add(list[i])
        }

        setAdapter(rowsAdapter)

        // sid records whether the stored selection was found; the loop keeps the last equal line,
        // and a match whose id is negative counts as not found.
        var sl: Line? = null
        var sid: Long = -1
        val sessionManager = AppContext.sessionManager
        if (sessionManager.selectedLine() != null) {
            for (line in list) {
                if (line == sessionManager.selectedLine()) {
                    sl = line
                    sid = line.id
                }
            }

        }

        // Falls back to the first line in type order. Example: a stored line B in sorted [A, B, C]
        // selects position 1, while a missing stored line selects A at 0. With an empty list, sl
        // stays null, selectLine(null) clears the selection, and indexOf gives -1.
        if(sid < 0 && list.isNotEmpty()) {
            sl = list[0]
        }

        selectLine(sl)

        setSelectedPosition(list.indexOf(sl))

        // Posted on every bind, in addition to the conditional post in selectLine.
        RxBus.get().post("line_changed", "")
    }

    private inner class LineSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            viewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?, row: Row?
        ) {

        }
    }

    private inner class LineClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            viewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?, row: Row?
        ) {

            if (item != null) {
                // The item is cast to Line, so the grid must hold only Line objects; line_connect
                // is posted after the selection is stored and after any line_changed from
                // selectLine.
                selectLine(item as Line)

                RxBus.get().post("line_connect", "")
            }
        }
    }

    /**
     * Runs on the main thread; the status value is ignored and the list is reloaded.
     */
    @Subscribe(
        tags = [Tag("sign_in_status_changed")],
        thread = EventThread.MAIN_THREAD
    )
    fun onSignStatusChanged(status: SignInStatus) {
        refreshLines()
    }

    /**
     * Same reload as onSignStatusChanged; the info text is not used.
     */
    @Subscribe(
        tags = [Tag("user_info_updated")],
        thread = EventThread.MAIN_THREAD
    )
    fun onUserInfoUpdated(info: String) {
        refreshLines()
    }

    companion object {
        const val TAG = "LineFragment"
    }
}
