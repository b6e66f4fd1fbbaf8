/*
 * Boots the application under Robolectric and checks its start-up state. It then launches the TV
 * splash against a local PanelServer and expects it to route to sign-in.
 */
package com.ralvovio

import org.robolectric.RuntimeEnvironment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralvovio.demo.AppSession
import com.ralvovio.demo.tv.ui.SignInActivity
import com.ralvovio.demo.tv.ui.TVSplashActivity
import com.ralvovio.dome.MergeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @org.junit.After
    fun tearDown() = closeActivities()

    @Test
    fun applicationBootsAndSplashBecomesReady() {
        val app = RuntimeEnvironment.getApplication() as MergeApplication
        assertNotNull(app.clashService)
        assertTrue(AppSession.isReady())
        // The Crashlytics stub starts switched off, so true here means the application switched
        // collection on during start-up.
        assertTrue(FirebaseCrashlytics.getInstance().isCollectionEnabled)

        val panel = startPanel()
        val splash = launch(TVSplashActivity::class.java).get()
        // onActivityReady loads the config and, on a first run, routes at once.
        waitUntil { shadowOf(splash).nextStartedActivity?.component?.className == SignInActivity::class.java.name }
        assertTrue(splash.isFinishing)
        panel.stop()
    }
}
