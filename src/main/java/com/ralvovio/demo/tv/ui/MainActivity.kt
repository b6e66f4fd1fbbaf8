/*
 * The main screen, which places a line list fragment and a controller fragment side by side and
 * keeps the user session in step with sign-in events. onCreate builds the layout and registers
 * with RxBus. onActivityReady creates the view models, observes user info and binds the session
 * manager, and the isInitialized guards cover calls made before it has run. Each resume retries
 * auto sign-in. A User status event fetches user info, and any other status clears the session and
 * may route to SignInActivity.
 */
package com.ralvovio.demo.tv.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.AppContext
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.R
import com.ralvovio.demo.Logger
import com.ralvovio.demo.SignInStatus
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.presentation.vm.user.UserSignInViewModel

class MainActivity : ParentActivity() {
    lateinit var userInfoViewModel: UserInfoViewModel
    lateinit var autoSignViewModel: UserSignInViewModel

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)

        autoSignViewModel = ViewModelProviders.of(this)
            .get(UserSignInViewModel::class.java)

        userInfoViewModel =
            ViewModelProviders.of(this).get(UserInfoViewModel::class.java)

        // Any Success result, whatever its payload type, triggers onSignedIn, and every other
        // state is only logged.
        userInfoViewModel.observerData(this) {
            when (it) {
                is Resource.Success<*> -> {
                    onSignedIn()
                }
                else -> {
                    Logger.d("else - empty")
                }
            }
        }

        // Handler() with no argument uses the calling thread's Looper. The unbind in onDestroy
        // ends this binding.
        AppContext.sessionManager.bind(this, Handler())
    }

    fun fetchUserInfo(selectC2: Boolean = true) {
        // Sign-in events can arrive before onActivityReady has set the view model, and reading the
        // lateinit property unset would throw.
        if (this::userInfoViewModel.isInitialized) {
            userInfoViewModel.info(selectC2)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppContext.sessionManager.onActivityResult(this, requestCode, resultCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Only on first creation, so fragments restored after a configuration change are not
        // replaced.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(
                R.id.main_browse_fragment_left,
                MainLineListFragment()
            ).commit()

            supportFragmentManager.beginTransaction().replace(
                R.id.main_browse_fragment_right,
                MainControllerFragment()
            ).commit()
        }

        // Registering makes onSignStatusChanged receive events tagged sign_in_status_changed on
        // the main thread until onDestroy unregisters it.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppContext.sessionManager.unbind()
        RxBus.get().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, once the view model exists.
        if (this::autoSignViewModel.isInitialized) {
            autoSignViewModel.autoSign()
        }
    }

    fun onSignedIn() {
    }

    @Subscribe(
        tags = [Tag("sign_in_status_changed")],
        thread = EventThread.MAIN_THREAD
    )
    fun onSignStatusChanged(status: SignInStatus) {
        if (status == SignInStatus.User) {
            fetchUserInfo()
        } else {
            val sessionManager = AppContext.sessionManager
            // For any status other than User, the session is reset, cleared and then updated to
            // null, in that order.
            sessionManager.reset()
            sessionManager.clear()
            sessionManager.update(null)

            // Only a None status with no signed-in user opens SignInActivity and finishes this
            // screen. Other non-User statuses only clear the session.
            if (status == SignInStatus.None && !UserSession.isSignedIn()) {
                ActivityRouter.startActivity(this, SignInActivity::class.java)
                finish()
            }
        }
    }
}
