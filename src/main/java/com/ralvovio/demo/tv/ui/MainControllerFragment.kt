/*
 * Connects the base control fragment to an RxBus event bus. It registers in onCreate and
 * unregisters in onDestroy, and each override only carries an @Subscribe annotation for one tag,
 * delivered on the main thread, before calling the base handler. The subclass also supplies the
 * VIP level text.
 */
package com.ralvovio.demo.tv.ui

import android.os.Bundle

import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.VpnState
import com.ralvovio.demo.formatVipLevel

class MainControllerFragment: MainBaseControllerFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription runs from onCreate to onDestroy, which is longer than the view's
        // lifetime, so an event can arrive while no view exists.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    /**
     * Fills the VIP level line that onUserInfoUpdated formats.
     */
    override fun getVipLevelText(): String {
        return formatVipLevel()
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [
            Tag("line_changed")
        ]
    )
    /**
     * Each override exists only to carry its tag annotation; the logic stays in
     * MainBaseControllerFragment.
     */
    override fun onLineChanged(lineServerUrl: String) {
        super.onLineChanged(lineServerUrl)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [
            Tag("line_connect")
        ]
    )
    override fun onLineConnect(lineServerUrl: String) {
        super.onLineConnect(lineServerUrl)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [
            Tag("sign_in_status_changed")
        ]
    )
    override fun onSignStatusChanged(status: SignInStatus) {
        super.onSignStatusChanged(status)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [
            Tag("user_info_updated")
        ]
    )
    override fun onUserInfoUpdated(user: String) {
        super.onUserInfoUpdated(user)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [
            Tag("vpn_state_changed")
        ]
    )
    /**
     * Passes VPN state events into the base class, which maps them to status text and any pending
     * reconnect.
     */
    override fun onVpnConnectStateChanged(state: VpnState) {
        super.onVpnConnectStateChanged(state)
    }
}
