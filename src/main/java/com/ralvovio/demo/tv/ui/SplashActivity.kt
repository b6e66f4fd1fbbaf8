package com.ralvovio.demo.tv.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.ConnectSettings
import com.ralvovio.demo.R
import com.ralvovio.demo.SplashGuard
import com.ralvovio.demo.RxTimer
import com.ralvovio.demo.UserSession

@SuppressLint("CustomSplashScreen")
open class SplashActivity : ParentActivity() {

    companion object

    private var startTime: Long = 0L

    override fun isImmersive(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        
        startTime = System.currentTimeMillis()

        R.id.textName.let {
            // Fades the name in to full opacity over 1000 ms.
            findViewById<TextView>(it).animate().alpha(1f).setDuration(1000).start()
        }

        // Navigation starts once the config load ends. On error the stack trace is printed and
        // navigation starts all the same.
        ConnectSettings.loadConfig(this@SplashActivity).subscribe({
            startNavigationFlow()
        }, {
            it.printStackTrace()
            startNavigationFlow()
        })
    }

    fun startNavigationFlow() {
        if (UserSession.getInstance().isLoggedIn()) {
            // Logged-in users are routed after a two-second delay.
            RxTimer.delay(2).thenRun {
                routeToNextScreen()
            }.subscribe({
            }, Throwable::printStackTrace)
        } else {
            // On first run, routing happens at once while hosts, config and token load in
            // sequence. Otherwise routing waits for all three loads, or for one to fail.
            val isFirstRun = ConnectSettings.isFirstRun()
            if (isFirstRun) {
                routeToNextScreen()
            }

            ConnectSettings.loadHosts()
                .flatMap {
                    ConnectSettings.loadConfig()
                }
                .flatMap { ConnectSettings.loadToken() }
                .subscribe({
                    if (!isFirstRun) {
                        routeToNextScreen()
                    }
                }, {
                    it.printStackTrace()
                    if (!isFirstRun) {
                        routeToNextScreen()
                    }
                })
        }
    }

    fun routeToNextScreen() {
        // When SplashGuard says skip, nothing is opened and the activity stays.
        if (SplashGuard.shouldSkip(this)) {
            return
        }
        // A stored session takes precedence over the current user's sign-in state.
        if (UserSession.getInstance().isLoggedIn()) {
            openHome()
            return
        }
        if (UserSession.isSignedIn()) {
            openHome()
        } else {
            openLogin()
        }
    }

    fun openHome() {
        ActivityRouter.openHome(this@SplashActivity, false)
        finish()
    }

    fun openLogin() {
        ActivityRouter.openLogin(currentActivity())
        finish()
    }
}
