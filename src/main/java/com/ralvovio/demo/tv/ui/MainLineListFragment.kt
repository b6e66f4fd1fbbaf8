package com.ralvovio.demo.tv.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.VerticalGridPresenter as o000
import androidx.leanback.widget.Presenter as o00000OO
import androidx.leanback.widget.RowPresenter as o0000O00
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.connect.Line
import com.ralvovio.demo.AppContext2
import com.ralvovio.demo.UserSession as AppRepository
import androidx.leanback.app.BackgroundManager as b3
import com.ralvovio.demo.R.color as ColorIds
import com.ralvovio.demo.R.drawable as DrawableIds
import com.ralvovio.demo.LinePresenter
import com.ralvovio.demo.Logger
import rx.Observable as ai1
import androidx.leanback.widget.OnItemViewClickedListener as zi1
import androidx.leanback.widget.OnItemViewSelectedListener as aj1
import androidx.leanback.widget.ArrayObjectAdapter as q0
import androidx.leanback.widget.Row as f82
import rx.android.schedulers.AndroidSchedulers as o0OOO00
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.R.string as StringIds
import rx.Subscription as xo2
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.LineListViewModel
import androidx.lifecycle.ViewModelProviders as t73
import java.util.Collections
import java.util.concurrent.TimeUnit

class MainLineListFragment : VerticalGridSupportFragment() {

    private lateinit var linesViewModel: LineListViewModel
    private var linesSubscription: xo2? = null

    private var defaultBackground: Drawable? = null

    private lateinit var mBackgroundManager: b3
    private lateinit var mMetrics: DisplayMetrics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val gridPresenter = o000()
        gridPresenter.numberOfColumns = 3
        setGridPresenter(gridPresenter)

        // Registered here and unregistered in o0000O0O, so the @Subscribe handlers receive events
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
        linesViewModel = t73.of(this).get(LineListViewModel::class.java)
        // Every result delivered by the view model goes through onLinesResource.
        linesViewModel.observerData(this) { result -> onLinesResource(result) }

        // When signed out nothing loads; a later sign_in_status_changed event triggers the
        // refresh.
        if (AppRepository.isSignedIn()) {
            refreshLines()
        }
    }

    private fun setupBackground() {
        mBackgroundManager = b3.getInstance(activity)
        mBackgroundManager.attach(requireActivity().window)
        defaultBackground = ContextCompat.getDrawable(requireActivity(), DrawableIds.default_background)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    private fun onLinesResource(result: Resource<*>?) {
        when (result) {
            is Resource.Success<*> -> {
                // Unchecked cast: Success data is assumed to be a list of Line; null data binds
                // nothing.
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
                // Reached for a null result and for any other Resource type.
                Logger.d("else - empty")
            }
        }

        // Runs for every outcome, including Failure and a null result.
        progressBarManager.hide()
    }

    private fun selectLine(line: Line?) {
        val sessionManager = AppContext2.sessionManager
        // line_changed is posted here only when the selection actually changes.
        if (line != sessionManager.selectedLine()) {
            RxBus.get().post("line_changed", "")
        }
        sessionManager.setSelectedLine(line)
    }

    private fun setupUIElements() {
        setTitle(getString(StringIds.line_list))
        setSearchAffordanceColor(ContextCompat.getColor(requireActivity(), ColorIds.search_opaque))
    }

    private fun refreshLines() {
        progressBarManager.show()

        // Drops the previous subscription so repeated refreshes leave only the newest one active.
        linesSubscription?.unsubscribe()
        linesSubscription = ai1.timer(1000L, TimeUnit.MILLISECONDS)
            .observeOn(o0OOO00.mainThread())
            .subscribe({ _ ->
                linesViewModel.list()
            })

    }


    private fun setupEventHandlers() {
        setOnItemViewClickedListener(LineClickedListener())
        setOnItemViewSelectedListener(LineSelectedListener())
    }

    private fun bindLines(list: List<Line>) {

        // Sorts the given list in place by type; the sort is stable, so lines of equal type keep
        // their order.
        if(list.size > 1) {
            Collections.sort(list, LineTypeComparator())
        }

        val linePresenter = LinePresenter()
        val rowsAdapter = q0(linePresenter)

        for (i in list.indices) {
            rowsAdapter.add(list[i])
        }

        setAdapter(rowsAdapter)

        // Keeps the current selection if an equal line is still in the list; otherwise falls back
        // to the first line.
        var sl: Line? = null
        var sid: Long = -1
        val sessionManager = AppContext2.sessionManager
        if (sessionManager.selectedLine() != null) {
            for (line in list) {
                if (line == sessionManager.selectedLine()) {
                    sl = line
                    sid = line.id
                }
            }

        }

        // sid stays -1 when no matching line was found.
        if(sid < 0 && list.isNotEmpty()) {
            sl = list[0]
        }

        // For an empty list this clears the selection, and indexOf(null) then passes -1.
        selectLine(sl)

        setSelectedPosition(list.indexOf(sl))

        // Posted after every bind, whether or not the selection changed.
        RxBus.get().post("line_changed", "")
    }

    private inner class LineSelectedListener : aj1 {
        override fun onItemSelected(
            viewHolder: o00000OO.ViewHolder?, item: Any?,
            rowViewHolder: o0000O00.ViewHolder?, row: f82?
        ) {

        }
    }

    private inner class LineClickedListener : zi1 {
        override fun onItemClicked(
            viewHolder: o00000OO.ViewHolder?, item: Any?,
            rowViewHolder: o0000O00.ViewHolder?, row: f82?
        ) {

            // The selection is stored before line_connect is posted, so its handlers see the
            // clicked line.
            if (item != null) {
                selectLine(item as Line)

                RxBus.get().post("line_connect", "")
            }
        }
    }

    @Subscribe(
        tags = [Tag("sign_in_status_changed")],
        thread = EventThread.MAIN_THREAD
    )
    /**
     * Both bus events reload the list on the main thread.
     */
    fun onSignStatusChanged(status: SignInStatus) {
        refreshLines()
    }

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
