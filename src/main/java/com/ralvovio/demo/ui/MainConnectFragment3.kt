/*
 * Drives the main connect screen: onViewCreated wires the buttons, setPageState shows the selected
 * line, and updateUi switches between the connected and disconnected layouts. Connection hooks
 * from the base class start and stop two pieces of passing state: a shimmer animation kept in the
 * textShimmer view's tag while connecting, and an Rx ticker that refreshes the connected time once
 * a second. RxBus delivers line, sign-in, user-info, purchase and VPN-state events to the
 * annotated overrides on the main thread, between register in onCreate and unregister in
 * onDestroy. Lifecycle callbacks are also forwarded to LifecycleBus.
 */
package com.ralvovio.demo.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.widget.dialog.MessageDialog
import com.ralvovio.demo.tv.ui.LineListActivity
import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.ConnectSettings
import com.ralvovio.demo.AppSession
import com.ralvovio.demo.CharSequenceUtils
import com.ralvovio.demo.ConnectBinding
import com.ralvovio.demo.DrawerAction
import com.ralvovio.demo.ImageLoader
import com.ralvovio.demo.LifecycleBus
import com.ralvovio.demo.LineFlags
import com.ralvovio.demo.NetworkInfo
import com.ralvovio.demo.ServiceController
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.TrafficFormatter
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.ViewBindingDelegates
import com.ralvovio.demo.VpnState
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.Observable
import com.ralvovio.demo.ui.MainBaseConnectFragment.ConnectStatus
import com.ralvovio.demo.ui.MainBaseConnectFragment.PageState
import com.ralvovio.presentation.bean.User
import com.ralvovio.ui.R
import com.romainpiel.shimmer.Shimmer

import java.util.concurrent.TimeUnit

class MainConnectFragment3 :
    MainBaseConnectFragment(R.layout.fragment_main_connect3) {

    /**
     * Holds the elapsed-time ticker; startTimer and stopTimer unsubscribe it before replacing or
     * stopping it, so this field never drives two tickers at once. It is not cleared after
     * unsubscribing.
     */
    private var subscription: Subscription? = null

    /**
     * binding reads through this delegate, which is given ConnectBinding::bind to build the
     * binding from the fragment's view.
     */
    private val bindingDelegate =
        ViewBindingDelegates.viewBinding(this, ConnectBinding::bind)

    private val binding
            by this.bindingDelegate

    private fun openLineList(view: View) {
        ActivityRouter.startActivity(requireActivity(), LineListActivity::class.java)
    }

    private fun toggleDrawer(view: View) {
        RxBus.get().post("toggle_drawer", DrawerAction.Open)
    }

    /**
     * 网络共享
     */
    private fun showProxyShareDialog(view: View) {
        // Inflated with a null parent, so the root's layout attributes are not applied by the
        // inflater; the dialog supplies the container.
        val dialogView = LayoutInflater.from(context).inflate(
            R.layout.dialog_proxy_share,
            null
        )
        val dialog = MessageDialog.Builder(requireContext(), R.style.APP_Dialog_Message)
            .setView(dialogView)
            .build()
        // Listeners are attached after show; all of this runs on the main thread, so no click can
        // be handled before they are set.
        dialog.show()
        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dismissDialog(dialog, it)
        }
        dialogView.findViewById<TextView>(R.id.btnWifi).setOnClickListener {
            openTetherSettings(it)
        }
        // Shows the host address from NetworkInfo beside a fixed port text; the port is a literal
        // here, not read from any setting.
        dialogView.findViewById<TextView>(R.id.textHost).text = NetworkInfo.getHostAddress()
        dialogView.findViewById<TextView>(R.id.textPort).text = "17890"
    }

    private fun handleMainClick(view: View) {
        toggleConnect()
    }

    /**
     * 打开网络共享设置
     */
    private fun openTetherSettings(view: View) {
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.action = Intent.ACTION_MAIN
        // The explicit component names one activity in the com.android.settings package, so the
        // intent only resolves where that class exists; elsewhere startActivity throws
        // ActivityNotFoundException, caught below.
        val cn = ComponentName(
            "com.android.settings",
            "com.android.settings.Settings\$TetherSettingsActivity"
        )
        intent.component = cn
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Without that settings screen the dialog simply stays open.
        }
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun openWebsite(view: View) {
        ActivityRouter.openUrl(activity, "https://nav.example/")
    }

    private fun openNotifications(view: View) {
        ActivityRouter.startActivity(requireActivity(), NotificationActivity::class.java)
    }

    private fun openServiceSettings(view: View) {
        ServiceController.open(this.context)
    }

    private fun stopShimmer() {
        // The view's tag doubles as the running flag: non-null means startShimmer left a Shimmer
        // there. Cancelling and then clearing it lets a later startShimmer build a fresh one.
        if (binding.textShimmer.tag != null) {
            (binding.textShimmer.tag as Shimmer).cancel()
            binding.textShimmer.tag = null
        }
    }

    private fun startShimmer() {
        // The null check makes repeated onConnecting calls harmless: while one shimmer runs, no
        // second one starts. Each cycle lasts 1000 ms and repeats until stopShimmer cancels it.
        if (binding.textShimmer.tag == null) {
            val shimmer = Shimmer()
                .setDuration(1000)
                .setRepeatCount(ValueAnimator.INFINITE)
            binding.textShimmer.tag = shimmer
            shimmer.start(binding.textShimmer)
        }
    }

    private fun openLineListFromCard(view: View) {
        ActivityRouter.startActivity(requireActivity(), LineListActivity::class.java)
    }

    // 连接后每秒刷新一次已连接时长
    private fun startTimer() {
        // Unsubscribing first means calls from both onConnected and onResume never stack tickers.
        // If AppSession is not connected, the old ticker is cancelled and nothing replaces it.
        subscription?.unsubscribe()
        if (AppSession.isConnected()) {
            // interval ticks on a background scheduler; observeOn moves each tick to the main
            // thread so the binding is touched on the UI thread, and onBackpressureDrop discards
            // ticks the main thread has not yet taken instead of queuing them. The first tick
            // comes after one second.
            subscription = Observable
                .interval(1, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe {
                    // Skips ticks that arrive once the fragment has no activity.
                    if (activity != null) {
                        updateTimeText()
                    }
                }
        }
    }

    private fun updateTimeText() {
        // The duration is divided by 1000 before formatting, so a value of 65000 becomes 65 for
        // formatDuration.
        binding.textTime?.text = TrafficFormatter
            .formatDuration(
                AppSession.getConnectedDuration() / 1000
            )
    }

    private fun stopTimer() {
        // Called from onIdle and onStop; onResume starts it again if the session is still
        // connected.
        subscription?.unsubscribe()
    }

    private fun retryConnect(view: View) {
        reqLine()
    }

    private fun onSnackbarAction(view: View) {

    }

    private fun setConnectedVisibility(connected: Boolean) {
        // The four views form complementary pairs: true shows layoutConnected and
        // layoutLineConnected and hides the shimmer text and layoutLine; false is the mirror
        // image.
        binding.layoutConnected.visibility = if (connected) View.VISIBLE else View.GONE
        binding.textShimmer.visibility = if (connected) View.GONE else View.VISIBLE
        binding.layoutLine.visibility = if (connected) View.GONE else View.VISIBLE
        binding.layoutLineConnected.visibility = if (connected) View.VISIBLE else View.GONE
    }

    // 打开设置
    private fun openSettings(view: View) {
        ActivityRouter.startActivity(requireActivity(), SettingActivity::class.java)
    }

    // 打开用户中心
    private fun openUserCenter(user: User) {
        ActivityRouter.openUserCenter(requireContext())
    }

    private fun onUserCenterClick(view: View) {
        // openUserCenter is reached only through the block passed to requireSignIn.
        requireSignIn {
            openUserCenter(it)
        }
    }

    override fun onConnected() {
        // Ends the shimmer that onConnecting began, then starts the ticker; startTimer checks
        // AppSession.isConnected itself, so no ticker starts if the session does not report
        // connected yet.
        super.onConnected()
        stopShimmer()
        startTimer()
    }

    override fun onConnecting() {
        super.onConnecting()
        startShimmer()
        LifecycleBus.onConnecting(this)
    }

    override fun onIdle() {
        super.onIdle()
        stopTimer()
    }

    override fun setPageState(state: PageState) {
        super.setPageState(state)
        // Clearing the listener first means only the Error branch leaves the line name clickable,
        // for retrying. Each branch sets flag, progress and empty-view visibility itself, so
        // nothing carries over from the previous state. Loading hides the flag with INVISIBLE,
        // keeping its space; Error and Empty use GONE.
        binding.textLineName.setOnClickListener(null)
        when (state) {
            PageState.Error -> {
                binding.textLineName.text = getString(R.string.connect_line_err_hint)
                binding.imageLineFlag.visibility = View.GONE
                binding.progressLine.visibility = View.GONE
                binding.viewLineEmpty.visibility = View.GONE
                binding.textLineName.setOnClickListener { retryConnect(it) }
            }
            PageState.Empty -> {
                binding.textLineName.text = getString(R.string.connect_line_none_hint)
                binding.imageLineFlag.visibility = View.GONE
                binding.progressLine.visibility = View.GONE
                binding.viewLineEmpty.visibility = View.VISIBLE
            }
            PageState.Loading -> {
                binding.textLineName.text = getString(R.string.connect_line_loading_hint)
                binding.imageLineFlag.visibility = View.INVISIBLE
                binding.progressLine.visibility = View.VISIBLE
                binding.viewLineEmpty.visibility = View.GONE
            }
            PageState.None -> {
                // Resolves None to Success when logged in, else Empty, and recurses once; neither
                // target is None, so the recursion stops there.
                setPageState(
                    if (UserSession.getInstance().isLoggedIn()) PageState.Success else PageState.Empty
                )
            }
            PageState.Success -> {
                val line = AppSession.currentLine()
                // With no current line, text and visibilities keep whatever the previous state
                // set, though the click listener was already removed above.
                if (line != null) {
                    binding.textLineName.text = line.name
                    binding.imageLineFlag.visibility = View.VISIBLE
                    binding.progressLine.visibility = View.GONE
                    binding.viewLineEmpty.visibility = View.GONE
                    ImageLoader.load(
                        context,
                        binding.imageLineFlag,
                        LineFlags.flagUrl(line)
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pairs with unregister in onDestroy, so the @Subscribe overrides receive events for the
        // fragment's whole created lifetime.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
        LifecycleBus.onDestroy(this)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [Tag("line_changed")]
    )
    /**
     * Adds only the RxBus subscription for this tag and forwards to the base class; the same holds
     * for onUserPlanPurchased and onVpnConnectStateChanged.
     */
    override fun onLineChanged(source: String) {
        super.onLineChanged(source)
    }

    override fun onPause() {
        super.onPause()
        LifecycleBus.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the ticker that onStop stopped.
        startTimer()
        LifecycleBus.onResume(this)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [Tag("sign_in_status_changed")]
    )
    override fun onSignStatusChanged(event: SignInStatus) {
        // Emptying the line name first triggers the TextWatcher from onViewCreated, which restores
        // the hint before the base class handles the event.
        binding.textLineName.text = ""
        super.onSignStatusChanged(event)
    }

    override fun onStop() {
        super.onStop()
        stopTimer()
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [Tag("user_info_updated")]
    )
    override fun onUserInfoUpdated(source: String) {
        super.onUserInfoUpdated(source)
        // ServiceController is refreshed before the status text is chosen.
        ServiceController.refresh()
        // Checks run in order and the first match wins: a user whose VIP expires soon and whose
        // traffic is used up sees only the expire-soon text. When none match, the status text is
        // emptied.
        when {
            UserSession.currentUser().isVipExpireSoon() -> {
                binding.textUserStatus.text = getString(R.string.user_vip_expire_soon) // vip 即将过期
            }
            UserSession.currentUser().isVipExpired() -> {
                binding.textUserStatus.text = getString(R.string.user_vip_expired) // vip 已经过期
            }
            UserSession.currentUser().isTrafficOutSoon() -> {
                binding.textUserStatus.text = getString(R.string.user_traffic_out_soon) // 流量即将用完
            }
            UserSession.currentUser().isTrafficOut() -> {
                binding.textUserStatus.text = getString(R.string.user_traffic_out) // 流量已用完
            }
            else -> {
                binding.textUserStatus.text = ""
            }
        }
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [Tag("user_plan_purchased")]
    )
    override fun onUserPlanPurchased(source: String) {
        super.onUserPlanPurchased(source)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnDrawer.setOnClickListener { toggleDrawer(it) }
        binding.btnConnect.setOnClickListener { handleMainClick(it) }
        binding.btnSetting.setOnClickListener { openSettings(it) }
        binding.btnNotification.setOnClickListener { openNotifications(it) }
        binding.textShimmer.setReflectionColor(resources.getColor(R.color.colorPrimary))
        binding.fabService.setOnClickListener { openServiceSettings(it) }
        // Visibility is read from ConnectSettings once, when the view is created.
        binding.fabService.visibility =
            if (ConnectSettings.isServiceButtonVisible()) View.VISIBLE else View.GONE
        // Values other than the two modes leave the three buttons as the layout declares them.
        when (ConnectSettings.MENU_MODE) {
            ConnectSettings.MENU_MODE_DRAWER -> {
                binding.btnDrawer.visibility = View.VISIBLE
                binding.btnUser.visibility = View.VISIBLE
                binding.btnSetting.visibility = View.GONE
            }
            ConnectSettings.MENU_MODE_SETTING -> {
                binding.btnDrawer.visibility = View.GONE
                binding.btnUser.visibility = View.GONE
                binding.btnSetting.visibility = View.VISIBLE
            }
        }
        // Only notification type 1 shows the notification button.
        binding.btnNotification.visibility =
            if (ConnectSettings.getNotificationType() == 1) View.VISIBLE else View.GONE
        binding.layoutLine.setOnClickListener { openLineList(it) }
        binding.layoutLineConnected.setOnClickListener { openLineListFromCard(it) }
        binding.btnUser.setOnClickListener { onUserCenterClick(it) }
        binding.textLineName.addTextChangedListener(object : TextWatcher {

            // Captured when the watcher is created, so it keeps the layout's own hint before any
            // text change.
            private val originHint = binding.textLineName.hint

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The hint shows only while the text is empty; invalidate forces a redraw so the
                // hint change appears at once.
                binding.textLineName.hint = if (CharSequenceUtils.isEmpty(s)) originHint else null
                binding.textLineName.invalidate()
            }

        })
        binding.btnShare.setOnClickListener { showProxyShareDialog(it) }
        binding.btnShare.visibility =
            if (ConnectSettings.PROXY_SHARE_ENABLED) View.VISIBLE else View.GONE
        binding.btnWebsite.setOnClickListener { openWebsite(it) }
        // Forwarded after every listener and visibility is set.
        LifecycleBus.onViewCreated(this)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [Tag("vpn_state_changed")]
    )
    override fun onVpnConnectStateChanged(event: VpnState) {
        super.onVpnConnectStateChanged(event)
    }

    @SuppressLint("SetTextI18n")
    override fun updateUi(connectStatus: ConnectStatus, extra: String?) {
        super.updateUi(connectStatus, extra)
        // Emptied on every call, so any status other than Connected leaves the time blank;
        // Connected fills it at once instead of waiting for the first tick. Statuses not listed
        // below leave the layouts as they are.
        binding.textTime.text = ""
        when (connectStatus) {
            ConnectStatus.Connected -> {
                setConnectedVisibility(true)
                updateTimeText()
            }
            ConnectStatus.Disconnecting -> {
                setConnectedVisibility(false)
            }
            ConnectStatus.VerifyError -> {
                // The Snackbar shows for 10000 ms with a confirm action, and only when there is a
                // message and the fragment still has a view.
                if (!extra.isNullOrEmpty() && view != null) {
                    Snackbar.make(view!!, extra, 10000)
                        .setAction(
                            R.string.text_confirm,
                            ::onSnackbarAction
                        )
                        .show()
                }
                setConnectedVisibility(false)
            }
            ConnectStatus.None -> {
                setConnectedVisibility(false)
            }
            else -> {}
        }
    }

    companion object {

        /**
         * Creates the fragment with no arguments.
         */
        fun newInstance() = MainConnectFragment3()

    }

}
