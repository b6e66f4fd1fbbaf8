/*
 * Shows a TV control screen: connection status, the current line with its flag, the route mode and
 * the signed-in user's details, all read from AppContext.sessionManager and UserSession. The
 * handlers are open, and a subclass passes line, sign-in and VPN-state events into them. A VPN
 * state then becomes a ConnectState, and updateUi turns that into status text. Route changes and
 * the config-changed dialog restart a running VPN: they set reconnectPending before calling
 * startVpn, and the later Stopped state uses that flag to call connect() after 500 ms. The views
 * are used only after onViewCreated has inflated the layout and set userViewModel.
 */
package com.ralvovio.demo.tv.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.AppContext
import com.ralvovio.demo.ImageLoader
import com.ralvovio.demo.LineFlags
import com.ralvovio.demo.R
import com.ralvovio.demo.RouteMode
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.Tracker
import com.ralvovio.demo.TrafficFormatter
import com.ralvovio.demo.UserSession
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.demo.VpnState
import com.ralvovio.demo.findImageView
import com.ralvovio.demo.findTextView
import com.ralvovio.demo.findView
import com.ralvovio.demo.CharSequenceUtils
import com.ralvovio.presentation.vm.user.UserSignInViewModel

open class MainBaseControllerFragment : ParentFragment() {

    /**
     * Assigned in onViewCreated; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userViewModel: UserSignInViewModel
    /**
     * Set just before a running VPN is restarted on purpose, and cleared when the Stopped state
     * turns it into a delayed connect().
     */
    private var reconnectPending = false
    /**
     * Set by onLineChanged and never reset in this class, so after the first line change
     * onLineConnect always goes through toggleConnection.
     */
    private var lineChanged = false

    /**
     * updateUi has no branch for Testing, so that state leaves the status text as it was.
     */
    enum class ConnectState {
        None, Verifying, VerifyError, Connecting, Connected, Disconnecting, Testing
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main_control, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Only the Connected text is set here; in any other state the status text keeps whatever
        // it showed before.
        if (AppContext.sessionManager.isConnected()) {
            updateUi(ConnectState.Connected)
        }
        // The argument is ignored; the user data is read from UserSession.
        onUserInfoUpdated("")
        updateLineInfo()

        // Shows nothing unless the line has changed while a connection is up.
        showConfigChangedDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it is kept across
        // configuration changes.
        userViewModel = ViewModelProviders.of(this).get(UserSignInViewModel::class.java)
        // The observer lambda is empty; the user fields are refreshed by onUserInfoUpdated
        // instead.
        userViewModel.observerData(this) { }
        userViewModel.autoSign(true)
        updateLineInfo()
        updateUi(if (AppContext.sessionManager.isConnected()) ConnectState.Connected else ConnectState.None)

        // Listens for focus moves anywhere in this view tree so that animateFocusChange can scale
        // the focused button.
        view.getViewTreeObserver()
            .addOnGlobalFocusChangeListener { oldFocus: View?, newFocus: View? ->
                animateFocusChange(oldFocus, newFocus)
            }
        updateRouteText()
        view.findView(R.id.btnRoute)?.setOnClickListener { v ->
            onRouteClick(v)
        }
        view.findView(R.id.btnSignIn)?.setOnClickListener { v ->
            onSignInClick(v)
        }
    }

    /**
     * Checks two preconditions and then verifies the login: success moves the status to
     * Connecting, and any error ends in onConnectFailure with its default retry message.
     */
    fun connect() {
        val sessionManager = AppContext.sessionManager
        if (!sessionManager.isReady()) {
            showVerifyError(getString(R.string.connect_error_unready))
            return
        }
        // Rejects a logged-in user who still has VIP days left but whose VIP is not active.
        if (UserSession.currentUser().isLoggedIn &&
            UserSession.currentUser().vipDaysLeft() > 0 &&
            !UserSession.currentUser().isVipActive()
        ) {
            showVerifyError(getString(R.string.connect_error_vip_expire))
            return
        }
        // When the fragment is detached there is no activity, and the call returns without any
        // message.
        val activity = activity ?: return
        sessionManager.verifyLogin(activity)
            .subscribe(
                { onConnecting() },
                { throwable ->
                    if (throwable is IllegalAccessException) {
                        onConnectFailure()
                    } else {
                        onConnectFailure()
                    }
                }
            )
    }

    fun startVpn() {
        AppContext.sessionManager.startVpn()
    }

    /**
     * When a connection is up it calls startVpn directly; otherwise connect() runs the readiness
     * and VIP checks first.
     */
    fun toggleConnection() {
        val sessionManager = AppContext.sessionManager
        if (sessionManager.isConnected()) {
            startVpn()
        } else {
            connect()
        }
    }

    open fun onConnecting() {
        updateUi(ConnectState.Connecting)
    }

    open fun onConnected() {
        updateUi(ConnectState.Connected)
        Tracker.get().reportConnected()
    }

    open fun onStopping() {}

    open fun onIdle() {
        updateUi(ConnectState.None)
    }

    /**
     * The default message is resolved with getString at call time, so the fragment must be
     * attached.
     */
    open fun onConnectFailure(msg: String = getString(R.string.error_retry)) {
        showVerifyError(msg)
    }

    fun showConfigChangedDialog() {
        val sessionManager = AppContext.sessionManager
        if (!sessionManager.isLineChanged() || !sessionManager.isConnected()) return
        val context = context ?: return
        AlertDialog.Builder(context)
            .setMessage(R.string.connect_config_changed_dialog)
            .setPositiveButton(R.string.connect_config_changed_dialog_ok) { di, _ ->
                reconnectPending = true
                startVpn()
                di.dismiss()
            }
            .setNegativeButton(R.string.connect_config_changed_dialog_cancel, null)
            .create()
            .show()
    }

    fun updateRouteText() {
        // Only RouteMode.ALL gets the "all" label; every other mode shows the "auto" label inside
        // the click_switch_route template.
        view?.findTextView(R.id.btnRoute)?.text = getString(
            R.string.click_switch_route,
            getString(
                if (AppContext.sessionManager.routeMode() === RouteMode.ALL) R.string.route_mode_all
                else R.string.route_mode_auto
            )
        )
    }

    open fun updateLineInfo() {
        val sessionManager = AppContext.sessionManager
        if (sessionManager.currentLine() == null) {
            view?.findTextView(R.id.textLine)?.text = ""
            view?.findView(R.id.imageFlag)?.visibility = View.GONE
        } else {
            // The line is read again and null-checked so that the smart cast gives a non-null
            // line.
            val line = sessionManager.currentLine()
            if (line != null) {
                view?.findTextView(R.id.textLine)?.text = line.name
                view?.findView(R.id.imageFlag)?.visibility = View.VISIBLE
                // requireView throws if the view is gone, unlike the null-safe view?. calls just
                // above.
                ImageLoader.load(context, requireView().findImageView(R.id.imageFlag), LineFlags.flagUrl(line))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    open fun updateUi(state: ConnectState, msg: String? = "") {
        when (state) {
            ConnectState.Verifying ->
                view?.findTextView(R.id.textStatus)?.setText(R.string.connect_status_request_secret)
            ConnectState.Connecting ->
                view?.findTextView(R.id.textStatus)?.setText(R.string.connect_status_start)
            ConnectState.Connected ->
                view?.findTextView(R.id.textStatus)?.text =
                    getString(R.string.connect_status_connected)
            // Both Disconnecting and None show the same not-connected text.
            ConnectState.Disconnecting, ConnectState.None ->
                view?.findTextView(R.id.textStatus)?.text =
                    getString(R.string.connection_not_connected)
            ConnectState.VerifyError ->
                view?.findTextView(R.id.textStatus)?.text =
                    getString(R.string.connect_status_request_secret_failure, msg ?: getString(R.string.error_retry))
            else -> {}
        }
    }

    open fun showVerifyError(msg: String) {
        updateUi(ConnectState.VerifyError, msg)
    }

    /**
     * The URL is not used; the new line is read again from the session manager.
     */
    open fun onLineChanged(lineServerUrl: String) {
        lineChanged = true
        updateLineInfo()
    }

    /**
     * With lineChanged true or no connection up, toggleConnection decides what to do; with a
     * connection up and no line change, the VPN is restarted directly.
     */
    open fun onLineConnect(lineServerUrl: String) {
        if (lineChanged) {
            toggleConnection()
        } else {
            if (AppContext.sessionManager.isConnected()) {
                startVpn()
            } else {
                toggleConnection()
            }
        }
    }

    open fun onSignStatusChanged(status: SignInStatus) {
        // The line text is cleared first, so a missing line leaves it empty even if updateLineInfo
        // cannot reach the view.
        requireView().findTextView(R.id.textLine)?.text = ""
        updateLineInfo()
        onUserInfoUpdated("")
    }

    @SuppressLint("SetTextI18n")
    open fun onUserInfoUpdated(user: String) {
        if (UserSession.currentUser().isLoggedIn) {
            requireView().findTextView(R.id.btnSignIn)?.setText(R.string.text_sign_out)
            requireView().findView(R.id.layoutInfo)?.visibility = View.VISIBLE
            requireView().findTextView(R.id.textVip)?.setText(getString(R.string.user_vip_level_format, getVipLevelText()))
            // Without a nickname, the email goes into the name field and the separate email field
            // is hidden.
            if (CharSequenceUtils.isEmpty(UserSession.currentUser().nickname())) {
                requireView().findTextView(R.id.textName)?.setText(UserSession.currentUser().email())
                requireView().findTextView(R.id.textEmail)?.visibility = View.INVISIBLE
            } else {
                requireView().findTextView(R.id.textName)?.setText(UserSession.currentUser().nickname())
                requireView().findTextView(R.id.textEmail)?.setText("Email: " + UserSession.currentUser().email())
                requireView().findTextView(R.id.textEmail)?.visibility = View.VISIBLE
            }
            requireView().findTextView(R.id.textVipExpireDate)?.setText(UserSession.currentUser().vipExpireDate())
            val traffic = UserSession.currentUser().traffic()
            // The text is traffic[1] followed by traffic[0], separated by " / ", so the array
            // needs at least two elements or an index exception is thrown.
            requireView().findTextView(R.id.textTraffic)?.text =
                TrafficFormatter.format(traffic[1]) + " / " + TrafficFormatter.format(traffic[0])
        } else {
            requireView().findTextView(R.id.btnSignIn)?.setText(R.string.text_sign_in)
            requireView().findTextView(R.id.btnSignIn)?.visibility = View.VISIBLE
            requireView().findView(R.id.layoutInfo)?.visibility = View.GONE
            requireView().findTextView(R.id.textName)?.setText("")
            requireView().findTextView(R.id.textEmail)?.setText("")
        }
    }

    /**
     * Empty by default; a subclass supplies the VIP level shown in user_vip_level_format.
     */
    open fun getVipLevelText(): String = ""

    open fun onVpnConnectStateChanged(state: VpnState) {
        when (state) {
            VpnState.Idle -> onIdle()
            VpnState.Connecting -> onConnecting()
            VpnState.Connected -> {
                onConnected()
            }
            // The status goes back to idle first. A pending reconnect then runs 500 ms later, and
            // is skipped if the view is gone by then.
            VpnState.Stopped -> {
                onIdle()
                if (reconnectPending) {
                    reconnectPending = false
                    // Reconnect shortly after the previous connection has stopped
                    view?.postDelayed({ connect() }, 500)
                }
            }
            // onStopping does nothing by default.
            VpnState.Stopping -> onStopping()
            else -> {}
        }
    }

    companion object {
        /**
         * Over 200 ms the newly focused button grows to 1.1× and the button losing focus shrinks
         * back to 1.0×; views that are not Buttons are left as they are.
         */
        private fun animateFocusChange(oldFocus: View?, newFocus: View?) {
            if (newFocus is Button) {
                newFocus.animate()
                    .scaleX(1.1f).scaleY(1.1f)
                    .setDuration(200)
                    .start()
            }
            if (oldFocus is Button) {
                oldFocus.animate()
                    .scaleX(1.0f).scaleY(1.0f)
                    .setDuration(200)
                    .start()
            }
        }
    }

    private fun onRouteClick(v: View?) {
        val sessionManager = AppContext.sessionManager
        // Flips between ALL and BYPASS_LAN_CHN; any mode other than ALL becomes ALL.
        sessionManager.setRouteMode(
            if (sessionManager.routeMode() === RouteMode.ALL)
                RouteMode.BYPASS_LAN_CHN
            else
                RouteMode.ALL
        )
        sessionManager.setAutoConnect(false)
        // A running connection is restarted so that the new route mode takes effect, and it
        // reconnects when Stopped arrives.
        if (sessionManager.isConnected()) {
            reconnectPending = true
            startVpn()
        }
        updateRouteText()
    }

    private fun onSignInClick(v: View?) {
        // Logs out a signed-in user; otherwise opens the login screen.
        if (UserSession.currentUser().isLoggedIn) {
            UserSession.currentUser().logout()
        } else {
            ActivityRouter.openLogin(requireActivity())
        }
    }
}
