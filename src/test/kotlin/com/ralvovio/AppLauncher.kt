package com.ralvovio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import androidx.leanback.widget.ImageCardView
import com.ralvovio.demo.R
import com.ralvovio.demo.tv.ui.TVSplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric, as the Android host, creates the application from the manifest and
 * launches the leanback launcher activity against the stub panel; each screen reached is
 * printed with its texts and drawn to target/screens/. With -Dsignin=email:password the sign-in
 * screen is filled and submitted as a user would; with -Dconnect=LINE as well, that line
 * of the home screen is clicked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppLauncher {
    @Test
    fun start() {
        val panel = startPanel()
        var activity: Activity = Robolectric.buildActivity(TVSplashActivity::class.java).setup().get()
        repeat(4) {
            waitUntil(15000) { texts(activity).isNotEmpty() }
            runCatching { waitUntil(2500) { false } } // lets the screen's loads finish
            show(activity)
            System.getProperty("signin")?.split(":")?.takeIf { activity.findViewById<EditText?>(R.id.inputPassword) != null }?.let {
                activity.findViewById<EditText>(R.id.inputUsername).setText(it[0])
                activity.findViewById<EditText>(R.id.inputPassword).setText(it[1])
                activity.findViewById<android.view.View>(R.id.btnSignIn).performClick()
            }
            if (System.getProperty("connect") != null && activity.findViewById<android.view.View?>(R.id.btnRoute) != null) {
                // The user clicks a line card; Android has the VPN permission granted.
                ShadowVpnService.setPrepareResult(null)
                cards(activity.window.decorView).first { it.titleText == System.getProperty("connect") }.performClick()
                waitUntil(10000) { com.ralvovio.demo.AppSession.isConnected() }
                show(activity)
            }
            var next: Intent? = null
            runCatching { waitUntil(5000) { shadowOf(activity).nextStartedActivity?.also { next = it } != null } }
            val intent = next ?: return panel.stop()
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        }
        panel.stop()
    }

    private fun cards(view: android.view.View): List<ImageCardView> = when (view) {
        is ImageCardView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { cards(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}: ${texts(activity)}")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
