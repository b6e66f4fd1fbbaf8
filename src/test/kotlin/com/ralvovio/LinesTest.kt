/*
 * Drives the line list and the connection flow under Robolectric against a local PanelServer. Each
 * test starts a new panel, calls resetVpnSession and awaits the hosts and the config before it
 * runs, then closes its activities and stops the panel afterwards. Lines come either straight from
 * LineListViewModel or through MainActivity's grid and controller fragments. The assertions read
 * the shared AppSession state and the Clash stub, whose saved YAML and running flag show what a
 * connect or stop did. Results arrive through observers, so the tests poll with waitUntil instead
 * of asserting at once.
 */
package com.ralvovio

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralvovio.connect.Line
import com.ralvovio.demo.AppSession
import com.ralvovio.demo.R
import com.ralvovio.demo.RouteMode
import com.ralvovio.demo.clash.Clash
import com.ralvovio.demo.tv.ui.MainActivity
import com.ralvovio.demo.tv.ui.MainControllerFragment
import com.ralvovio.demo.tv.ui.MainLineListFragment
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.LineListViewModel
import com.ralvovio.stubs.PanelServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** The line list, connect and stop, the config-changed reconnect, the route mode. */
@RunWith(RobolectricTestRunner::class)
class LinesTest {
    /**
     * Replaced in each setUp, so any change a test makes to its hosts, config or failing paths
     * does not reach the next test.
     */
    private lateinit var panel: PanelServer

    @Before
    fun setUp() {
        panel = startPanel()
        resetVpnSession()
        // The config (free lines enabled) is loaded as the splash does.
        await(com.ralvovio.demo.ConnectSettings.loadHosts())
        // Both loads are awaited, so the first step of a test sees the loaded hosts and config.
        // The config's freeEnabled flag and its /sub/free?lt=1 link bring in the free line.
        await(com.ralvovio.demo.ConnectSettings.loadConfig())
    }

    @After
    fun tearDown() {
        closeActivities()
        panel.stop()
    }

    /**
     * Makes one list call on a new LineListViewModel, observed by a bare FragmentActivity, and
     * returns the first Resource it delivers. cache is passed through to list; false is the case
     * expected to fail when no subscription answers.
     */
    private fun listLines(cache: Boolean = true): Resource<List<Line>> {
        var result: Resource<List<Line>>? = null
        val activity = launch(androidx.fragment.app.FragmentActivity::class.java).get()
        val model = LineListViewModel(RuntimeEnvironment.getApplication())
        model.observerData(activity) { result = it }
        model.list(cache)
        // Only the first delivery is returned. A later one only overwrites result after this
        // method has returned.
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun linesFollowTheNodeInfoWithPlaceholdersAndAreSaved() {
        signIn("vip@example.com")
        val lines = (listLines() as Resource.Success).data!!
        // The order follows PanelServer.nodeInfo and not the subscription YAML, where HK 01 comes
        // before US 01. JP 01 has no proxy anywhere, so it stays as a placeholder.
        assertEquals(listOf("US 01", "HK 01", "Free 01", "JP 01"), lines.map { it.name })
        // The ids run from 10000 upward, in the order of nodeInfo.
        assertEquals(listOf(10000L, 10001L, 10002L, 10003L), lines.map { it.id })
        // level mirrors each node's class in nodeInfo: US 2, HK 1, Free 0, JP 3.
        assertEquals(listOf(2, 1, 0, 3), lines.map { it.level })
        // Subscription level: 9 for the user's own, 11 for the free one (lt=1); 0 for a placeholder.
        assertEquals(listOf(9, 9, 11, 0), lines.map { it.type })
        assertEquals("us1.example.net", lines[0].host)
        assertEquals("baidu.com", lines[3].host)
        // The successful list is also kept in AppSession. The next test relies on that copy when
        // no subscription can be fetched.
        assertEquals(lines, AppSession.cachedLines())
    }

    @Test
    fun subscriptionFallsBackToOtherHostsAndLtPicksTheFreeLevel() {
        // userJson builds the subLink from subHost, so the link's own host is now unresolvable.
        // lines[0] can only still carry us1.example.net if the list comes through one of the other
        // hosts.
        panel.subHost = "nohost.invalid"
        // Two loginless links replace the default one. The type 15 expected at index 2 comes from
        // this pair, where the default lt=1 gave 11.
        panel.config["loginlessUrls"] = listOf("/sub/free?lt=4", "/sub/free?lt=5")
        // Reloaded so that the changed links reach the app before sign-in.
        await(com.ralvovio.demo.ConnectSettings.loadConfig())
        signIn("vip@example.com")
        val lines = (listLines() as Resource.Success).data!!
        assertEquals("us1.example.net", lines[0].host)
        assertEquals(15, lines[2].type)

        // Once this list is loaded, the only other host the app has is also unresolvable, so no
        // subscription can be fetched.
        panel.hosts = listOf("nohost.invalid")
        await(com.ralvovio.demo.ConnectSettings.loadHosts())
        // The saved lines stand in for the unreachable subscriptions; without them the list fails.
        assertEquals(lines.map { it.name }, (listLines() as Resource.Success).data!!.map { it.name })
        // cache=false leaves out the saved lines, so the same unreachable hosts give a Failure.
        assertTrue(listLines(cache = false) is Resource.Failure)
    }

    @Test
    fun homeListsLinesAndConnectsStopsReconnectsAndSwitchesRoute() {
        signIn("vip@example.com")
        val home = launch(MainActivity::class.java).get()
        // The left pane holds the line grid. The right pane holds the controller with the status,
        // line and route views.
        val grid = home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment_left) as MainLineListFragment
        val controller = home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment_right) as MainControllerFragment
        val status = controller.requireView().findViewById<TextView>(R.id.textStatus)
        // The test waits for the session's lines and for all four grid items, so the automatic
        // selection checked below has happened.
        waitUntil { AppSession.hasLines() && grid.adapter?.size() == 4 }
        // Sorted by type: the placeholder (type 0) first, and the first line is taken.
        assertEquals("JP 01", AppSession.selectedLine()!!.name)

        val us = AppSession.cachedLines()!!.first { it.name == "US 01" }
        grid.onItemViewClickedListener.onItemClicked(null, us, null, null)
        // Android asks for the VPN permission once; the user grants it.
        val ask = shadowOf(home).let { shadow -> waitUntil { shadow.peekNextStartedActivityForResult() != null }; shadow.nextStartedActivityForResult }
        // A null prepare result means the permission is already held. It is set before the result
        // comes back, so the later connects in this test are not asked again.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(home).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null)
        waitUntil { status.text == home.getString(R.string.connect_status_connected) }
        assertTrue(Clash.isRunning())
        // The Clash stub keeps the YAML it was started with, so the chosen line is checked through
        // its server entry.
        assertTrue(Clash.config!!.contains("server: us1.example.net"))
        assertEquals("US 01", controller.requireView().findViewById<TextView>(R.id.textLine).text)

        // The same action while connected stops it.
        grid.onItemViewClickedListener.onItemClicked(null, us, null, null)
        waitUntil { status.text == home.getString(R.string.connection_not_connected) }
        assertFalse(Clash.isRunning())

        // Another line chosen during a connection: asked on resume, reconnected after the stop.
        grid.onItemViewClickedListener.onItemClicked(null, us, null, null)
        waitUntil { AppSession.isConnected() }
        AppSession.setSelectedLine(AppSession.cachedLines()!!.first { it.name == "HK 01" })
        // onResume is called directly, with no real pause, because that is where the changed line
        // is asked about.
        controller.onResume()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming starts the stop and the new connect. The wait ends once Clash runs with the
        // HK server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { AppSession.isConnected() && Clash.config!!.contains("hk1.example.net") }

        // Route: Smart becomes Global, auto-connect goes off, the live connection restarts.
        val route = controller.requireView().findViewById<TextView>(R.id.btnRoute)
        assertEquals("Route: Smart", route.text)
        // Stopping Clash first makes the wait below depend on the route click starting it again,
        // rather than on the HK connection still running.
        Clash.stop()
        route.performClick()
        assertEquals("Route: Global", route.text)
        assertEquals(RouteMode.ALL, AppSession.routeMode())
        assertFalse(AppSession.isAutoConnect())
        // Global is recognised by the GEOIP,CN rule being absent from the restarted config.
        waitUntil { Clash.isRunning() && !Clash.config!!.contains("GEOIP,CN") }
    }

    @Test
    fun refusedVpnPermissionFailsTheConnect() {
        signIn("vip@example.com")
        val home = launch(MainActivity::class.java).get()
        val controller = home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment_right) as MainControllerFragment
        waitUntil { AppSession.selectedLine() != null }
        // connect is called directly, and it needs a selected line, hence the wait above.
        controller.connect()
        val ask = shadowOf(home).let { shadow -> waitUntil { shadow.peekNextStartedActivityForResult() != null }; shadow.nextStartedActivityForResult }
        // Cancelling the permission request ends the connect with the retry error text, and Clash
        // is never started.
        shadowOf(home).receiveResult(ask.intent, android.app.Activity.RESULT_CANCELED, null)
        val status = controller.requireView().findViewById<TextView>(R.id.textStatus)
        waitUntil { status.text == home.getString(R.string.connect_status_request_secret_failure, home.getString(R.string.error_retry)) }
        assertFalse(Clash.isRunning())
    }

    @Test
    fun connectChecksShowTheirTexts() {
        // This account has planLevel 0 and trafficTotal 0, though its expiry is five days ahead.
        // The vip-expire text is asserted with no wait, so this check runs inside connect itself.
        panel.accounts += PanelServer.Account(3, "lapsed@example.com", "secret", null, 0, System.currentTimeMillis() + 5 * PanelServer.DAY, 0, 0)
        signIn("lapsed@example.com")
        val home = launch(MainActivity::class.java).get()
        val controller = home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment_right) as MainControllerFragment
        val status = controller.requireView().findViewById<TextView>(R.id.textStatus)
        // Idles the main looper so the home screen's start-up work is done before connect is
        // called.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        controller.connect()
        assertEquals(home.getString(R.string.connect_status_request_secret_failure, home.getString(R.string.connect_error_vip_expire)), status.text)

        // The account is still the lapsed one, yet the unready text is expected. So the service
        // check must come before the plan check.
        AppSession.setService(null)
        controller.connect()
        assertEquals(home.getString(R.string.connect_status_request_secret_failure, home.getString(R.string.connect_error_unready)), status.text)
        assertFalse(Clash.isRunning())
    }
}
