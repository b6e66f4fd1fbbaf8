/*
 * Checks the panel-backed view models one call at a time: notices, the ticket list, a ticket and
 * its replies, check-in, the e-mail code and the password reset. run attaches an observer owned by
 * a bare FragmentActivity, makes the call and waits for the first Resource, and data unwraps a
 * Success. The PanelServer's accounts and codes are read afterwards to confirm what a call
 * changed. Input checks are watched through a LoadingCallback, whose onFailure collects the
 * messages shown.
 */
package com.ralvovio

import androidx.fragment.app.FragmentActivity
import com.ralvovio.demo.LoadingCallback
import com.ralvovio.demo.R
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.NoticesViewModel
import com.ralvovio.presentation.vm.user.TicketDetailViewModel
import com.ralvovio.presentation.vm.user.TicketListViewModel
import com.ralvovio.presentation.vm.user.TicketRepliesViewModel
import com.ralvovio.presentation.vm.user.UserCheckInViewModel
import com.ralvovio.presentation.vm.user.UserCodeViewModel
import com.ralvovio.presentation.vm.user.UserForgetResetPwdViewModel
import com.ralvovio.stubs.PanelServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Notices, tickets, check-in, e-mail code and password reset. */
@RunWith(RobolectricTestRunner::class)
class PanelCallsTest {
    /**
     * A new panel and owner are made for each test, so a password or traffic changed by one test
     * starts fresh in the next.
     */
    private lateinit var panel: PanelServer
    private lateinit var owner: FragmentActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        panel = startPanel()
        owner = launch(FragmentActivity::class.java).get()
    }

    @After
    fun tearDown() {
        closeActivities()
        panel.stop()
    }

    /**
     * Observes before it calls, then returns the first Resource the model delivers.
     */
    private fun <T> run(model: BaseViewModel<T, Resource<T>>, call: () -> Unit): Resource<T> {
        var result: Resource<T>? = null
        model.observerData(owner) { result = it }
        call()
        waitUntil { result != null }
        return result!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> data(resource: Resource<T>): T = (resource as Resource.Success<T>).data!!

    @Test
    fun noticesAndTicketsOfTheSignedInUser() {
        // Notices need no sign-in: the panel answers /api/notices without a token.
        val notices: List<Notification> = NoticesViewModel(app).let { data(run(it) { it.get() }) }
        assertEquals("Welcome", notices.single().title)

        // With no token, PanelServer throws inside handle, and its catch sends code 1 with that
        // message, which ends up in the Failure.
        assertEquals("Please sign in", (TicketListViewModel(app).let { run(it) { it.list() } } as Resource.Failure).throwable.message)
        signIn("vip@example.com")
        val tickets: List<Ticket> = TicketListViewModel(app).let { data(run(it) { it.list() }) }
        assertEquals(7L, tickets.single().id)
        assertEquals("Slow line", TicketDetailViewModel(app).let { data(run(it) { it.get("7") }) }.subject)
        val replies: List<Reply> = TicketRepliesViewModel(app).let { data(run(it) { it.replies("7") }) }
        // Replies alternate by index, with the odd ones from the admin, so the two messages are
        // user and then admin.
        assertEquals(listOf(false, true), replies.map { it.fromAdmin })
        // Ticket 8 is not among the user's tickets, so the panel replies with an error message
        // rather than a 404.
        assertEquals("No such ticket", (TicketDetailViewModel(app).let { run(it) { it.get("8") } } as Resource.Failure).throwable.message)
    }

    @Test
    fun checkInAddsTraffic() {
        signIn("vip@example.com")
        // Read before the call. Check-in lowers the used traffic by one GB, floored at zero, and
        // the vip account's 10 GB used keeps it above that floor.
        val used = panel.accounts[0].trafficUsed
        val result = UserCheckInViewModel(app).let { data(run(it) { it.checkin() }) }
        assertEquals(PanelServer.GB, result.traffic)
        assertEquals(used - PanelServer.GB, panel.accounts[0].trafficUsed)
    }

    @Test
    fun codeThenResetChangesThePassword() {
        // Sending a code stores a random six-digit code for the address, which the test reads back
        // below.
        val sent: Response = UserCodeViewModel(app).let { data(run(it) { it.code("free@example.com") }) }
        assertEquals("Code sent", sent.msg)
        // A fixed wrong code: the stored one is drawn from 100000..999999, so it can never be
        // 000000.
        val editor = UserEditor().apply { email = "free@example.com"; password = "changed"; code = "000000" }
        val wrong = UserForgetResetPwdViewModel(app).let { run(it) { it.reset(editor) } }
        assertEquals("Wrong code", (wrong as Resource.Failure).throwable.message)
        // The stored code lets the reset go through, and the panel then removes it.
        editor.code = panel.codes["free@example.com"]
        UserForgetResetPwdViewModel(app).let { data(run(it) { it.reset(editor) }) }
        assertEquals("changed", panel.accounts[1].password)
    }

    @Test
    fun emptyAndMalformedEmailsShowTheirMessagesAndSendNothing() {
        val messages = mutableListOf<String?>()
        val view = object : LoadingCallback {
            override fun showLoading() {}
            override fun hideLoading() {}
            override fun onFailure(msg: String?) { messages += msg }
        }
        // Each bad input is reported only through onFailure. panel.codes staying empty shows that
        // none of them reached the server.
        UserCodeViewModel(app).apply { setView(view) }.run { code(""); code("not-an-email") }
        UserForgetResetPwdViewModel(app).apply { setView(view) }.run { reset(UserEditor()); reset(UserEditor().apply { email = "a@b" }) }
        val empty = app.getString(R.string.error_input_email)
        val format = app.getString(R.string.error_email_format)
        // The expected order is empty then malformed for the code call, then the same pair for
        // reset. There, UserEditor() has no e-mail and a@b is taken as malformed.
        assertEquals(listOf(empty, format, empty, format), messages)
        assertTrue(panel.codes.isEmpty())
    }
}
