/*
 * Sets up process-wide services when the application process starts. On Android P and later, the
 * WebView data directory is given the process name as a suffix, but only when that name equals the
 * package name. Next, the app context, the tracker, the startup tasks and any current plugin are
 * initialized, all before the superclass onCreate runs. Ads, the default font interceptor and
 * night mode are set only in the main process, while Firebase and crash collection start in every
 * process that runs this class.
 */
package com.ralvovio.demo.tv

import android.app.Application
import android.os.Build
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralvovio.demo.AppContext
import com.ralvovio.demo.R
import io.github.inflationx.viewpump.ViewPump
import com.ralvovio.demo.PluginRegistry
import com.ralvovio.demo.SdkVersion
import com.ralvovio.demo.StartupTasks
import com.ralvovio.demo.ThemeHelper
import com.ralvovio.demo.Tracker
import com.ralvovio.demo.tv.utils.adv.AdsHelper
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor

open class BaseApplication : Application() {
    override fun onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = SdkVersion.processName(this)
            if (processName == packageName) {
                try {
                    // The WebView library throws if a WebView was already used in this process, so
                    // the failure is only printed and startup goes on.
                    WebView.setDataDirectorySuffix(processName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        AppContext.init(this)
        Tracker.init(this)

        StartupTasks.init(this)

        // current() may return null, and then no plugin is attached.
        PluginRegistry.current()?.attach(this)

        super.onCreate()

        if (SdkVersion.isMainProcess(this)) {
            AdsHelper.init(this)

            // Font Path
            with(ViewPump) {
                init(
                    builder()
                        .addInterceptor(
                            CalligraphyInterceptor(
                                CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Comfortaa-Bold-Simple.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()
                            )
                        )
                        .build()
                )
            }

            // AppCompat activities created after this point use the night mode that ThemeHelper
            // reports.
            AppCompatDelegate.setDefaultNightMode(ThemeHelper.instance().nightMode())
        }

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }
}
