/*
 * Each test starts the stub panel, clears VPN state left by earlier tests, treats VPN permission
 * as granted and loads the panel config before any screen is hosted. host puts a fresh connect
 * fragment into an empty activity and waits for it to resume. loadLines posts the same bus event
 * that UserInfoViewModel posts and waits until the screen shows the current line. The tests change
 * the stub's config, accounts and failing paths, then drive the screen through clicks.
 */
package com.ralvovio

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.hwangjr.rxbus.RxBus
import com.ralvovio.demo.AppSession
import com.ralvovio.demo.ConnectSettings
import com.ralvovio.demo.Subscriptions
import com.ralvovio.demo.clash.Clash
import com.ralvovio.demo.tv.ui.LineListActivity
import com.ralvovio.demo.ui.MainConnectFragment3
import com.ralvovio.demo.ui.NotificationActivity
import com.ralvovio.demo.ui.SettingActivity
import com.ralvovio.stubs.PanelServer
import com.ralvovio.stubs.PanelServer.Account
import com.ralvovio.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** The phone connect screen, hosted in a plain activity. */
@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {
    private lateinit var panel: PanelServer
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: MainConnectFragment3

    @Before
    fun setUp() {
        panel = startPanel()
        resetVpnSession()
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted, so no consent screen starts.
        ShadowVpnService.setPrepareResult(null)
        // This waits on the main looper until the config arrives, so it is loaded before any
        // screen is hosted.
        await(ConnectSettings.loadConfig())
    }

    @After
    fun tearDown() {
        closeActivities()
        panel.stop()
    }

    private fun host() {
        activity = launch(FragmentActivity::class.java).get()
        fragment = MainConnectFragment3.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitUntil { fragment.isResumed }
    }

    private fun view(id: Int): View = fragment.requireView().findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun loadLines() {
        RxBus.get().post("user_info_updated", "")
        // The wait checks the screen as well as the session, so the displayed name must match the
        // current line.
        waitUntil { AppSession.hasLines() && text(R.id.textLineName) == AppSession.currentLine()?.name }
    }

    @Test
    fun screenShowsLinesButtonsShareAndConnects() {
        // There are two animators, the second with ot set and x and y of 50, and the config is
        // reloaded so the screen sees them.
        panel.config["animators"] = listOf(mapOf("url" to "https://anim.example.invalid/a.json", "width" to 1, "height" to 1),
            mapOf("url" to "https://anim.example.invalid/b.json", "width" to 10, "height" to 10, "ot" to 1, "x" to 50, "y" to 50))
        await(ConnectSettings.loadConfig())
        host()
        assertEquals(activity.getString(R.string.connect_line_none_hint), text(R.id.textLineName))
        val lottie = view(R.id.layoutLottie) as FrameLayout
        waitUntil { lottie.childCount == 2 }
        // Percentage offsets are taken from the laid-out placeholder.
        val offsets = lottie.getChildAt(1).layoutParams as FrameLayout.LayoutParams
        assertTrue(offsets.marginStart > 0)
        // The expected margins divide by 100 before multiplying, so a 960-pixel-wide placeholder
        // gives 960 / 100 * 50 = 450.
        assertEquals(listOf(lottie.width / 100 * 50, lottie.height / 100 * 50), listOf(offsets.marginStart, offsets.topMargin))
        signIn("vip@example.com")
        // Signed in: the name empties and the hint shows until the lines arrive.
        waitUntil { text(R.id.textLineName).isEmpty() && (view(R.id.textLineName) as TextView).hint != null }
        loadLines()
        assertEquals("US 01", text(R.id.textLineName))
        assertEquals("", text(R.id.textUserStatus))

        // While the node-info endpoint fails, a refresh shows the error hint in place of the line
        // name. Clicking the name after clearing the failure loads the lines again.
        panel.failing += "/api/nodeinfo"
        RxBus.get().post("user_info_updated", "")
        waitUntil { text(R.id.textLineName) == activity.getString(R.string.connect_line_err_hint) }
        panel.failing.clear()
        view(R.id.textLineName).performClick()
        waitUntil { text(R.id.textLineName) == "US 01" }

        view(R.id.btnShare).performClick()
        val share = ShadowDialog.getLatestDialog()
        assertEquals("17890", share.findViewById<TextView>(R.id.textPort).text)
        // A device without the tether settings screen leaves the dialog open.
        shadowOf(activity.application).checkActivities(true)
        share.findViewById<View>(R.id.btnWifi).performClick()
        shadowOf(activity.application).checkActivities(false)
        share.findViewById<View>(R.id.btnCancel).performClick()

        // Each button is clicked in turn, and the class name of the activity it started is
        // collected.
        val opened = listOf(R.id.btnSetting, R.id.btnNotification, R.id.layoutLine).map {
            view(it).performClick()
            shadowOf(activity).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(SettingActivity::class.java.name, NotificationActivity::class.java.name, LineListActivity::class.java.name), opened)
        view(R.id.btnWebsite).performClick()
        assertEquals("https://nav.example/", shadowOf(activity).nextStartedActivity.dataString)

        view(R.id.btnConnect).performClick()
        waitUntil { AppSession.isConnected() && view(R.id.layoutConnected).visibility == View.VISIBLE }
        // The connected timer must reach one second within three seconds.
        waitUntil(3000) { text(R.id.textTime) == "00:00:01" }
        view(R.id.btnConnect).performClick()
        waitUntil { !Clash.isRunning() && view(R.id.layoutConnected).visibility == View.GONE }
    }

    @Test
    fun connectChecksStopAtPlanLevelExpiryAndTraffic() {
        val now = System.currentTimeMillis()
        // These two accounts are added to the stub for the checks below, one of them flagged
        // unlimited.
        panel.accounts += listOf(
            Account(3, "unlimited@example.com", "secret", null, 2, 0, 100, 1, unlimited = true),
            Account(4, "spent@example.com", "secret", null, 2, now + 9 * PanelServer.DAY, 100, 100),
        )
        // Signs in, hosts a fresh screen, selects the named line and presses connect. Whatever the
        // expected outcome, no tunnel may start.
        fun check(email: String, line: String, expected: () -> Unit) {
            signIn(email)
            host()
            loadLines()
            AppSession.setSelectedLine(AppSession.cachedLines()!!.first { it.name == line })
            view(R.id.btnConnect).performClick()
            // Idling the main looper lets the dialogs and messages from the click appear before
            // the expectation runs.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            expected()
            assertFalse(Clash.isRunning())
        }
        // Confirming the plan dialog must open the plan page under the panel's base URL.
        val planDialog = {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(ConnectSettings.baseUrl() + "/#/plan", shadowOf(activity).nextStartedActivity.dataString)
        }
        // A free account, and a VIP account on the JP line, both end at the plan dialog.
        check("free@example.com", "US 01", planDialog)
        check("vip@example.com", "JP 01", planDialog)
        check("unlimited@example.com", "US 01") { assertTrue(texts(activity).contains(activity.getString(R.string.user_vip_expired))) }
        check("spent@example.com", "US 01") { assertTrue(texts(activity).contains(activity.getString(R.string.user_traffic_out))) }

        // With no service registered, the connect click only reports that it is not ready.
        AppSession.setService(null)
        check("vip@example.com", "US 01") { assertTrue(texts(activity).contains(activity.getString(R.string.connect_error_unready))) }

        // Paid in-app: the unlimited plan connects.
        AppSession.setService((org.robolectric.RuntimeEnvironment.getApplication() as com.ralvovio.dome.MergeApplication).clashService)
        // This is a global flag, set back to false at the end so that later tests start
        // unsubscribed.
        Subscriptions.subscribed = true
        // This signs in again without hosting a new screen, so the button clicked belongs to the
        // screen from the last check.
        signIn("unlimited@example.com")
        view(R.id.btnConnect).performClick()
        waitUntil { Clash.isRunning() }
        Subscriptions.subscribed = false
    }
}
