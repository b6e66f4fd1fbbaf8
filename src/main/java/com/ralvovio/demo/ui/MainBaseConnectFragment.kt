/*
 * Drives a connect screen: it gates the connect button on readiness and plan checks, tracks the
 * line list's load state, and reflects VPN state changes through overridable UI hooks. Line data
 * comes from LineListViewModel, whose success result picks the selected line in AppSession and
 * sets the page state. Connect status flows from onVpnConnectStateChanged into onIdle,
 * onConnecting and onConnected, which subclasses render through updateUi. A config-change dialog
 * sets reconnectPending before calling startConnect, and the next Stopped event turns that flag
 * into a delayed checkAndConnect. Decorative Lottie views are added after layout from
 * ConnectSettings.animators().
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.ralvovio.common.widget.dialog.MessageDialog
import com.ralvovio.demo.tv.ui.ParentFragment
import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.AppSession
import com.ralvovio.demo.Tracker
import com.ralvovio.demo.ConnectSettings
import rx.functions.Action1
import com.ralvovio.demo.NetworkInfo
import rx.Observable
import com.ralvovio.demo.R
import rx.android.schedulers.AndroidSchedulers
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.Subscriptions
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.VpnState
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.LineListViewModel
import com.ralvovio.presentation.vm.user.UserSignInViewModel
import java.util.concurrent.TimeUnit

/**
 * 主连接页面的业务逻辑.
 * 1.连接状态.
 * 2.线路列表.
 */
open class MainBaseConnectFragment : ParentFragment {
    constructor() : super()
    constructor(@LayoutRes layoutId: Int) : super(layoutId)

    /**
     * Load state of the line list; reqLine uses Loading to skip a second request while one is
     * already shown as loading.
     */
    enum class PageState {
        None, Loading, Error, Empty, Success,
    }

    enum class ConnectStatus {
        None, Verifying, VerifyError, Connecting, Connected, Disconnecting, Testing,
    }

    // 线路相关
    private var pageState = PageState.None
    /**
     * Both view models are assigned in onViewCreated, so anything reading them must run after the
     * view exists.
     */
    private lateinit var userViewModel: UserSignInViewModel
    private lateinit var linesViewModel: LineListViewModel
    /**
     * Set only from the config-change dialog, and consumed and cleared by the next
     * VpnState.Stopped event.
     */
    private var reconnectPending: Boolean = false
    /**
     * Holds the delayed reconnect so onDestroy can cancel it before it calls checkAndConnect on a
     * destroyed fragment.
     */
    private var reconnectTimer: rx.Subscription? = null

    /**
     * Integer division runs first, so the scale factor is truncated: a 1080-pixel-wide screen
     * gives 3 per unit, and a 1000-pixel-wide one gives 2.
     */
    private fun toScreenPixels(pixels: Int): Int = NetworkInfo.screenWidth() / 360 * pixels

    private fun startConnect() {
        AppSession.startVpn()
    }

    private fun addLottieAnimations() {
        val placeholder: FrameLayout = view?.findViewById(R.id.layoutLottie) ?: return
        // A null animator list adds nothing. Each entry gets its own view, sized, placed by corner
        // and then started looping.
        ConnectSettings.animators()?.forEach {
            val animationView = LottieAnimationView(requireContext())
            // A width and height of 1 both together mean fill the placeholder, and in that case no
            // margins are applied.
            val isFullParent = it.width == it.height && it.height == 1
            val params = FrameLayout.LayoutParams(
                if (isFullParent) ViewGroup.LayoutParams.MATCH_PARENT else toScreenPixels(it.width),
                if (isFullParent) ViewGroup.LayoutParams.MATCH_PARENT else toScreenPixels(it.height)
            )
            // direction picks the anchor corner: 1 is bottom-start, 2 is bottom-end, 3 is top-end,
            // and any other value is top-start.
            params.gravity = when (it.direction) {
                1 -> Gravity.BOTTOM or Gravity.START
                2 -> Gravity.BOTTOM or Gravity.END
                3 -> Gravity.TOP or Gravity.END
                else -> Gravity.TOP or Gravity.START
            }

            // ot 为 1 时偏移按父布局尺寸的百分比计算, 否则按屏幕宽度换算
            if (!isFullParent) {
                when (it.direction) {
                    1 -> {
                        // With ot equal to 1 and a placeholder 720 wide, the factor is 720/100 =
                        // 7, so x = 10 gives a 70-pixel margin. The percentage is truncated in the
                        // same way as in toScreenPixels.
                        params.marginStart =
                            if (it.ot == 1) placeholder.measuredWidth / 100 * it.x else toScreenPixels(
                                it.x
                            )
                        params.bottomMargin =
                            if (it.ot == 1) placeholder.measuredHeight / 100 * it.y else toScreenPixels(
                                it.y
                            )
                    }
                    2 -> {
                        params.marginEnd =
                            if (it.ot == 1) placeholder.measuredWidth / 100 * it.x else toScreenPixels(
                                it.x
                            )
                        params.bottomMargin =
                            if (it.ot == 1) placeholder.measuredHeight / 100 * it.y else toScreenPixels(
                                it.y
                            )
                    }
                    3 -> {
                        params.marginEnd =
                            if (it.ot == 1) placeholder.measuredWidth / 100 * it.x else toScreenPixels(
                                it.x
                            )
                        params.topMargin =
                            if (it.ot == 1) placeholder.measuredHeight / 100 * it.y else toScreenPixels(
                                it.y
                            )
                    }
                    else -> {
                        params.marginStart =
                            if (it.ot == 1) placeholder.measuredWidth / 100 * it.x else toScreenPixels(
                                it.x
                            )
                        params.topMargin =
                            if (it.ot == 1) placeholder.measuredHeight / 100 * it.y else toScreenPixels(
                                it.y
                            )
                    }
                }
            }
            // The view is attached before the animation is set up. Looping is infinite, so it runs
            // until the view is removed.
            placeholder.addView(animationView, params)
            animationView.apply {
                setSpeed(it.speed.toFloat())
                repeatCount = LottieDrawable.INFINITE
                setAnimationFromUrl(it.url)
                // A frame bound of zero or less leaves the animation's own start or end in place.
                if (it.minFlame > 0) {
                    setMinFrame(it.minFlame)
                }
                if (it.maxFlame > 0) {
                    setMaxFrame(it.maxFlame)
                }
                playAnimation()
            }
        }
    }

    // 改变连接UI, string如果有, 表示出错信息.
    protected open fun updateUi(
        status: ConnectStatus,
        string: String? = "",
    ) {
    }

    // 记录线路列表的页面状态, 子类可重写以更新UI.
    protected open fun setPageState(state: PageState) {
        // Only records the state here; reqLine and onResume read it back, so overrides should
        // still call super.
        pageState = state
    }

    protected open fun onConnectFailure(error: String = getString(R.string.error_retry)) {
        showVerifyError(error)
    }

    private fun showConfigChangedDialog() {
        // Shown only when the line changed while connected. Cancelling leaves the current
        // connection running with the old line.
        if (AppSession.isLineChanged() && AppSession.isConnected()) context?.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.connect_config_changed_dialog)
                .setPositiveButton(R.string.connect_config_changed_dialog_ok) { dialog, _ ->
                    this@MainBaseConnectFragment.reconnectPending = true
                    // 立即断开, 服务停止后会重新连接.
                    startConnect()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.connect_config_changed_dialog_cancel, null)
                .create()
                .show()
        }
    }

    override fun onRegisterEvents() {
        super.onRegisterEvents()
        // Registers with Subscriptions; checkAndConnect later asks
        // Subscriptions.isSubscribed(this) for unlimited users.
        Subscriptions.register(this)
    }

    /**
     * 处理用户连接.
     */
    protected fun checkAndConnect() {
        // Checks run in a fixed order and stop at the first failure: readiness, then plan presence
        // and validity, then plan level against line level, then subscription for unlimited users,
        // then traffic.
        if (!AppSession.isReady()) {
            showVerifyError(getString(R.string.connect_error_unready))
            return
        }
        val user = UserSession
        // 当套餐等级低于线路时, 无法访问
        if (user.currentUser().hasPlan() && user.currentUser().isPlanValid()) {
            val userLevel = user.currentUser().planLevel()
            // A line without a level, or no selected line at all, counts as level 0, so any valid
            // plan passes this comparison.
            val lineLevel = AppSession.selectedLine()?.level ?: 0
            if (userLevel < lineLevel) {
                MessageDialog.Builder(requireContext())
                    .setMessage("您当前的套餐等级低于该线路等级，请先升级套餐再进行连接" )
                    .setPositiveButton(R.string.text_confirm) { dialog, _ ->
                    ActivityRouter.openPlanPage(requireContext())
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.text_cancel, null).
                    show()
                return
            }
            if (user.currentUser().isUnlimited() && !Subscriptions.isSubscribed(this)) {
                showVerifyError(getString(R.string.user_vip_expired))
                return
            }
            if (!user.currentUser().hasPlan() && (AppSession.selectedLine()?.type ?: 0) < 10) {
                showVerifyError(getString(R.string.user_vip_expired))
                return
            }
            if (!user.currentUser().hasTraffic()) {
                showVerifyError(getString(R.string.user_traffic_out))
                return
            }
        }else {
            // A user without a valid plan gets a prompt whose confirm button opens the plan page,
            // and no connection is attempted.
            MessageDialog.Builder(requireContext())
                .setMessage("您当前还未开通套餐，请先升级套餐再进行连接" )
                .setPositiveButton(R.string.text_confirm) { dialog, _ ->
                    ActivityRouter.openPlanPage(requireContext())
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.text_cancel, null).
                show()
            return
        }
        activity?.let {
            // Only the login check runs here. Success moves the UI to Connecting, and any error
            // goes through onConnectFailure with its default retry message.
            AppSession.verifyLogin(it)
                .subscribe({
                    onConnecting()
                }, Action1<Throwable> { e ->
                    if (e is IllegalAccessException) {
                        onConnectFailure()
                    } else onConnectFailure()
                })
        }
    }

    /**
     * When connected, the tap goes to startConnect. Otherwise the full check chain runs before any
     * connect attempt.
     */
    protected fun toggleConnect() {
        if (AppSession.isConnected()) {
            startConnect()
        } else {
            checkAndConnect()
        }
    }

    /**
     * Reports the connection to Tracker and Subscriptions each time the Connected state arrives,
     * not only on a user tap.
     */
    protected open fun onConnected() {
        updateUi(ConnectStatus.Connected)
        Tracker.get().reportConnected()
        Subscriptions.onConnectedChanged(this)
    }

    protected open fun onStopping() {
    }

    protected open fun onConnecting() {
        updateUi(ConnectStatus.Connecting)
    }

    protected open fun onIdle() {
        updateUi(ConnectStatus.None)
    }

    protected open fun showVerifyError(error: String) {
        updateUi(ConnectStatus.VerifyError, error)
    }

    /**
     * The guard only blocks repeats once a loading call has set Loading. reqLine(false) from a
     * Success state requests the list but leaves the state at Success, so a second call is not
     * blocked.
     */
    protected open fun reqLine(showLoading: Boolean = true, force: Boolean = false) {
        if (pageState == PageState.Loading) return
        linesViewModel.list(force)
        if (showLoading) setPageState(PageState.Loading)
    }

    /**
     * Marks the list as loaded. AppSession is told of the line change only while connected, and
     * that feeds the isLineChanged check in the config-change dialog.
     */
    open fun onLineChanged(ev: String) {
        setPageState(PageState.Success)
        activity?.let {
            if (AppSession.isConnected()) AppSession.notifyLineChanged(it)
        }
    }

    override fun onResume() {
        super.onResume()
        if (AppSession.isConnected()) updateUi(ConnectStatus.Connected)
        // Loading and Error are left alone, so a request in flight or a shown error survives a
        // resume. The other three states are recomputed from whether AppSession holds lines.
        if (pageState in mutableListOf(PageState.None, PageState.Success, PageState.Empty)) setPageState(
            if (!AppSession.hasLines()) PageState.Empty else PageState.Success
        )
        showConfigChangedDialog()
        Subscriptions.onResumed(this)
    }

    open fun onSignStatusChanged(event: SignInStatus) {
        // Resetting to None lets the next onResume recompute the state instead of keeping a stale
        // one.
        setPageState(PageState.None)
    }

    open fun onUserInfoUpdated(ev: String) {
        // A silent refresh is used when lines already exist, so the list stays visible while it
        // reloads.
        val showLoading = !AppSession.hasLines()
        reqLine(showLoading)
    }

    open fun onUserPlanPurchased(ev: String) {
        reqLine(showLoading = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending reconnect from firing after the fragment is gone.
        reconnectTimer?.unsubscribe()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 绑定线路数据的处理 viewModel
        linesViewModel =
            ViewModelProviders.of(this).get(LineListViewModel::class.java).apply {
                // Only Success and Failure change the page state. A null data payload leaves the
                // state as it was, which may stay at Loading.
                observerData(this@MainBaseConnectFragment) { resource ->
                    if (resource is Resource.Success) {
                        resource.data?.let { list ->
                            // 新的线路列表加载完成, 如果本地有选中的线路信息, 尝试在新的数组中找到与之已存的对象, 并设置为selectedLine
                            var selectedId = -1L
                            val connectedLine = AppSession.selectedLine()
                            if (connectedLine != null) {
                                for (line in list) {
                                    // Matching uses equals. The matched element from the new list
                                    // replaces the stored one, so AppSession holds the fresh
                                    // instance.
                                    if (line == connectedLine) {
                                        AppSession.setSelectedLine(line)
                                        selectedId = line.id
                                    }
                                }
                            }
                            // Without a match the first line is chosen. If the list is empty, the
                            // old selection is kept, so the page shows Success when a line was
                            // already selected and Empty when none was.
                            if (selectedId < 0 && list.isNotEmpty()) {
                                // 没找到则选择第一个
                                AppSession.setSelectedLine(list.first())
                            }
                            setPageState(if (AppSession.selectedLine() == null) PageState.Empty else PageState.Success)
                        }
                    } else if (resource is Resource.Failure) {
                        setPageState(PageState.Error)
                    }
                }
            }
        userViewModel =
            ViewModelProviders.of(this).get(UserSignInViewModel::class.java).apply {
                observerData(this@MainBaseConnectFragment) { }
            }

        // 就绪后自动登录
        ConnectSettings.whenReady(true) { userViewModel.autoSign(true) }

        // The forced reload is issued before the cached-lines check, so with existing lines the
        // state is set to Success right after the request.
        if (ConnectSettings.shouldReloadLines()) {
            reqLine(force = true)
        }
        if (AppSession.hasLines()) {
            setPageState(PageState.Success)
        }

        val status =
            if (AppSession.isConnected()) ConnectStatus.Connected else ConnectStatus.None
        updateUi(status)
        // Posting to the view's queue delays the Lottie setup until the placeholder has a measured
        // size, which the ot equal to 1 offsets need.
        view.post { addLottieAnimations() }
    }

    open fun onVpnConnectStateChanged(e: VpnState) {
        when (e) {
            VpnState.Idle -> onIdle()
            VpnState.Stopped -> {
                onIdle()
                // The flag is cleared before the timer starts, so a later Stopped event does not
                // schedule a second reconnect.
                if (reconnectPending) {
                    this.reconnectPending = false
                    // Waits 500 ms after the stop, then runs checkAndConnect on the main thread,
                    // so every plan and readiness check applies again.
                    reconnectTimer = Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            checkAndConnect()
                        }
                }
            }
            VpnState.Connecting -> onConnecting()
            VpnState.Connected -> {
                onConnected()
            }
            VpnState.Stopping -> { onStopping() }
            else -> {}
        }
    }
}
