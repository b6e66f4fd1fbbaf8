package com.ralvovio.demo.tv.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.o000
import androidx.leanback.widget.o00000OO
import androidx.leanback.widget.o0000O00
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.connect.Line
import com.ralvovio.demo.AppContext2
import com.ralvovio.demo.AppRepository
import com.ralvovio.demo.b3
import com.ralvovio.demo.ColorIds
import com.ralvovio.demo.DrawableIds
import com.ralvovio.demo.LinePresenter
import com.ralvovio.demo.Logger
import com.ralvovio.demo.ai1
import com.ralvovio.demo.zi1
import com.ralvovio.demo.aj1
import com.ralvovio.demo.q0
import com.ralvovio.demo.f82
import com.ralvovio.demo.o0OOO00
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.StringIds
import com.ralvovio.demo.xo2
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.LineListViewModel
import com.ralvovio.demo.t73
import java.util.Collections
import java.util.concurrent.TimeUnit

class MainLineListFragment : VerticalGridSupportFragment() {

    private lateinit var linesViewModel: LineListViewModel
    private var linesSubscription: xo2? = null

    private var defaultBackground: Drawable? = null

    private lateinit var mBackgroundManager: b3
    private lateinit var mMetrics: DisplayMetrics

    override fun o0000(savedInstanceState: Bundle?) {
        super.o0000(savedInstanceState)
        val gridPresenter = o000()
        gridPresenter.OooOo(3)
        o00O0Ooo(gridPresenter)

        // Registered here and unregistered in o0000O0O, so the @Subscribe handlers receive events
        // only between the two.
        RxBus.get().register(this)
    }

    override fun o00000OO(savedInstanceState: Bundle?) {
        super.o00000OO(savedInstanceState)

        setupBackground()
        setupUIElements()
        setupEventHandlers()
    }

    override fun o0000O0O() {
        super.o0000O0O()

        RxBus.get().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linesViewModel = t73.OooO00o(this).OooO00o(LineListViewModel::class.java)
        // Every result delivered by the view model goes through onLinesResource.
        linesViewModel.observerData(this) { result -> onLinesResource(result) }

        // When signed out nothing loads; a later sign_in_status_changed event triggers the
        // refresh.
        if (AppRepository.isSignedIn()) {
            refreshLines()
        }
    }

    private fun setupBackground() {
        mBackgroundManager = b3.OooO(OooOoO())
        mBackgroundManager.OooO00o(o000Ooo0().window)
        defaultBackground = ContextCompat.OooO0o0(o000Ooo0(), DrawableIds.default_background)
        mMetrics = DisplayMetrics()
        o000Ooo0().windowManager.defaultDisplay.getMetrics(mMetrics)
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
        o00O0O0o().OooO00o()
    }

    private fun selectLine(line: Line?) {
        val sessionManager = AppContext2.sessionManager
        // line_changed is posted here only when the selection actually changes.
        if (line != sessionManager.selectedLine) {
            RxBus.get().post("line_changed", "")
        }
        sessionManager.selectedLine = line
    }

    private fun setupUIElements() {
        o00O00o(Ooooooo(StringIds.line_list))
        o00O00Oo(ContextCompat.OooO0OO(o000Ooo0(), ColorIds.search_opaque))
    }

    private fun refreshLines() {
        o00O0O0o().OooO0o0()

        // Drops the previous subscription so repeated refreshes leave only the newest one active.
        linesSubscription?.unsubscribe()
        linesSubscription = ai1.Oooo(1000L, TimeUnit.MILLISECONDS)
            .OooOo(o0OOO00.OooO0O0())
            .Oooo00o({ _ ->
                linesViewModel.list()
            })

    }


    private fun setupEventHandlers() {
        o00O0o00(LineClickedListener())
        o00oOOo(LineSelectedListener())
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
            rowsAdapter.OooOOo0(list[i])
        }

        o00O0Oo(rowsAdapter)

        // Keeps the current selection if an equal line is still in the list; otherwise falls back
        // to the first line.
        var sl: Line? = null
        var sid: Long = -1
        val sessionManager = AppContext2.sessionManager
        if (sessionManager.selectedLine != null) {
            for (line in list) {
                if (line == sessionManager.selectedLine) {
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

        o00O0o0(list.indexOf(sl))

        // Posted after every bind, whether or not the selection changed.
        RxBus.get().post("line_changed", "")
    }

    private inner class LineSelectedListener : aj1 {
        override fun OooO0O0(
            viewHolder: o00000OO.OooO00o?, item: Any?,
            rowViewHolder: o0000O00.OooO0O0?, row: f82?
        ) {

        }
    }

    private inner class LineClickedListener : zi1 {
        override fun OooO00o(
            viewHolder: o00000OO.OooO00o?, item: Any?,
            rowViewHolder: o0000O00.OooO0O0?, row: f82?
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
