/*
 * Exercises the sign-in path under Robolectric against a local PanelServer: the splash screen's
 * routing, the sign-in form's checks and messages, the view model's auto sign-in, and the home
 * screen's reaction to sign-in status events. StatusRecorder collects the status and user-info
 * events posted on RxBus. Its counters let a test wait until a screen's own sign-in work has
 * settled before acting. Screens are followed through Robolectric's shadows of started activities,
 * toasts and dialogs.
 */
package com.ralvovio

import android.view.View
import android.widget.EditText
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.ralvovio.demo.R
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.tv.ui.MainActivity
import com.ralvovio.demo.tv.ui.MainControllerFragment
import com.ralvovio.demo.tv.ui.SignInActivity
import com.ralvovio.demo.tv.ui.SplashActivity
import com.ralvovio.presentation.vm.user.UserSignInViewModel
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
import org.robolectric.shadows.ShadowToast

/** Splash routing, sign-in, auto sign-in, the home screen and the user panel. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var panel: PanelServer

    @Before
    fun setUp() {
        panel = startPanel()
    }

    @After
    fun tearDown() {
        closeActivities()
        panel.stop()
    }

    @Test
    fun splashRoutesSignedInUserHomeAfterTheDelay() {
        signIn("vip@example.com")
        val splash = launch(SplashActivity::class.java).get()
        // nextStartedActivity removes the intent it returns, so each poll consumes the started
        // activity it checks.
        waitUntil { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashWaitsForHostsConfigAndTokenAfterTheFirstRun() {
        val first = launch(SplashActivity::class.java).get()
        // The first run is waited out, so the loop below sees the routing of later runs.
        waitUntil { !com.ralvovio.demo.ConnectSettings.isFirstRun() }
        // Takes the intent the first splash started, so it is out of the way of the later checks.
        shadowOf(first).nextStartedActivity
        // A second host is served from now on. Each later splash must have saved this list by the
        // time it routes.
        panel.hosts = listOf("localhost", "other.example.invalid")
        // Later runs route once the loads end (the new hosts saved by then), also when the token
        // or the config fails to load.
        for (path in listOf("/api/token", "/api/config")) {
            // Each path fails on its own pass and is cleared before the next one.
            panel.failing += path
            val next = launch(SplashActivity::class.java).get()
            waitUntil { shadowOf(next).nextStartedActivity?.component?.className == SignInActivity::class.java.name }
            assertTrue(next.isFinishing)
            assertEquals(panel.hosts, com.ralvovio.demo.ConnectSettings.otherUrls())
            panel.failing.clear()
        }
    }

    @Test
    fun signInChecksEmailShowsServerMessageAndOpensHome() {
        val activity = launch(SignInActivity::class.java).get()
        // Idling runs the form's pending start-up work before the first click.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.btnSignIn).performClick()
        // An empty form is rejected before any request, and the input-email text is shown as a
        // toast.
        assertEquals(activity.getString(R.string.error_input_email), ShadowToast.getTextOfLatestToast())
        // A failure leaves no loading dialog over the form.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true)

        activity.findViewById<EditText>(R.id.inputUsername).setText("vip@example.com")
        activity.findViewById<EditText>(R.id.inputPassword).setText("wrong")
        activity.findViewById<View>(R.id.btnSignIn).performClick()
        // The panel's error message reaches the toast as it was sent in the code-1 reply.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong e-mail or password" }
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        assertFalse(UserSession.getInstance().isLoggedIn())

        // A server error shows its HTTP status.
        activity.findViewById<EditText>(R.id.inputPassword).setText("secret")
        // The panel answers this path with an empty 500, so the toast can only show the HTTP
        // status, not a server message.
        panel.failing += "/api/login"
        activity.findViewById<View>(R.id.btnSignIn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("HTTP 500") == true }
        panel.failing.clear()

        activity.findViewById<View>(R.id.btnSignIn).performClick()
        // The right password signs in, and the screen finishes after starting MainActivity.
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(UserSession.isSignedIn())
        assertEquals("vip@example.com", UserSession.getInstance().email())

        // The saved login fills the next sign-in screen.
        val again = launch(SignInActivity::class.java).get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("vip@example.com", again.findViewById<EditText>(R.id.inputUsername).text.toString())
    }

    @Test
    fun autoSignNeedsALoggedInSessionAndRunsWhenForced() {
        // Built straight on the application, with no activity, so its status events are seen only
        // on RxBus.
        val model = UserSignInViewModel(RuntimeEnvironment.getApplication())
        val events = StatusRecorder()
        RxBus.get().register(events)
        // The call is forced, but there is no session. The 300 ms sleep and the idle loop give any
        // event time to arrive, and none may.
        model.autoSign(true)
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(events.statuses.isEmpty())

        // Sign-in brings the first status event. autoSign, not forced, then brings the second.
        signIn("vip@example.com")
        waitUntil { events.statuses.size == 1 }
        model.autoSign()
        waitUntil { events.statuses.size == 2 }
        assertEquals(listOf(SignInStatus.User, SignInStatus.User), events.statuses)
        RxBus.get().unregister(events)
    }

    @Test
    fun homeFetchesUserInfoOnUserAndLeavesOnNone() {
        signIn("vip@example.com")
        val events = StatusRecorder()
        RxBus.get().register(events)
        val home = launch(MainActivity::class.java).get()
        // Posted by hand so that home fetches the user info. The e-mail carried by the info event
        // shows whose info came back.
        RxBus.get().post("sign_in_status_changed", SignInStatus.User)
        waitUntil { events.infos.isNotEmpty() }
        assertEquals("vip@example.com", events.infos.last())

        // The user panel shows the signed-in user.
        val panelView = (home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment_right) as MainControllerFragment).requireView()
        val shown = texts(panelView)
        // The list is printed if the check fails. The traffic text is the vip account's 10 GB used
        // of 100 GB.
        assertTrue(shown.toString(), shown.containsAll(listOf("Vip", "Email: vip@example.com", "VIP: VIP2", "10.00 GB / 100.00 GB", "Sign out")))

        // Its button signs out (once the screen's own auto sign-in and the info fetched on the
        // last User are done): None without a signed-in user sends the user to sign-in.
        waitUntil { events.statuses.size >= 2 && events.infosSinceStatus > 0 }
        // In the signed-in panel, btnSignIn is the button that signs out, as the Sign out text
        // above shows.
        panelView.findViewById<View>(R.id.btnSignIn).performClick()
        waitUntil { home.isFinishing }
        assertEquals(SignInActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertFalse(UserSession.isSignedIn())
        RxBus.get().unregister(events)
    }

    /**
     * Subscribes on RxBus by tag. infosSinceStatus resets at each status and counts the info
     * events after it, so a test can wait for the fetch that follows the last status.
     */
    class StatusRecorder {
        val statuses = mutableListOf<SignInStatus>()
        val infos = mutableListOf<String>()
        var infosSinceStatus = 0

        @Subscribe(tags = [Tag("sign_in_status_changed")])
        fun onStatus(status: SignInStatus) {
            statuses += status
            infosSinceStatus = 0
        }

        @Subscribe(tags = [Tag("user_info_updated")])
        fun onInfo(email: String) {
            infos += email
            infosSinceStatus++
        }
    }
}
