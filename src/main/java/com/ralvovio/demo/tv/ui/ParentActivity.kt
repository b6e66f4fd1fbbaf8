/*
 * Base activity that gives subclasses a loading dialog, toasts and error messages through one
 * lazily made LoadingDialogHelper, plus a window background, optional immersive mode and a light
 * status bar. onCreate sets up the window and posts onActivityReady, so that hook runs only after
 * the subclass's own onCreate, including setContentView, has returned. The light status bar color
 * is cached in a companion field shared by every instance.
 */
package com.ralvovio.demo.tv.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.ralvovio.common.widget.BaseActivity
import com.ralvovio.demo.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import com.ralvovio.demo.ImmersiveModeHelper
import com.ralvovio.demo.LoadingCallback
import com.ralvovio.demo.LoadingDialogHelper
import com.ralvovio.demo.Logger
import com.ralvovio.demo.SdkVersion

@SuppressLint("Registered")
open class ParentActivity : BaseActivity(), LoadingCallback {

    override fun showLoading() {
        showLoadingDialog()
    }

    override fun hideLoading() {
        dismissLoadingDialog()
    }

    open fun onActivityReady(savedInstanceState: Bundle?) {}

    /**
     * Returns false here, so setupImmersiveMode does nothing unless a subclass overrides this, as
     * SplashActivity does by returning true.
     */
    override fun isImmersive(): Boolean {
        return false
    }

    open fun isFullScreenEnabled(): Boolean {
        return true
    }

    open fun useLightStatusBar(): Boolean {
        return false
    }

    open fun supportsLightStatusBar(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    open fun setupImmersiveMode() {
        if (isImmersive() && isFullScreenEnabled()) {
            ImmersiveModeHelper.obtain(this).enable()
        }
    }

    open fun applyStatusBarTheme() {
        // On Marshmallow and later the light-status-bar flag is ORed into the existing system UI
        // flags so the other flags stay set; older versions get the cached light color instead.
        if (useLightStatusBar()) {
            if (supportsLightStatusBar()) {
                Logger.d("启用StatusBar Light主题")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                setStatusBarColor(getStatusBarLightColor())
            }
        }
    }

    open fun getStatusBarLightColor(): Int {
        // Zero marks the shared cache as empty, so a color resource that resolves to 0 is read
        // again on every call.
        if (statusBarLightColor == 0) {
            statusBarLightColor = resources.getColor(R.color.colorStatusBarLight)
        }
        return statusBarLightColor
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val decorView = window.decorView
        decorView.setBackgroundResource(R.color.colorWindowBackground)
        
        // Posting defers the hook to a later main-thread pass, and the activity may have finished
        // or been destroyed by then, in which case the hook is skipped. isDestroyed exists only
        // from API 17, so older versions check isFinishing alone.
        decorView.post {
            if (SdkVersion.sdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!this.isDestroyed && !this.isFinishing) {
                    onActivityReady(savedInstanceState)
                }
            } else {
                if (!this.isFinishing) {
                    onActivityReady(savedInstanceState)
                }
            }
        }
        
        setupImmersiveMode()
        applyStatusBarTheme()
    }

    override fun onFailure(msg: String?) {
        dismissLoadingDialog()
        if (msg != null) {
            showError(msg)
        }
    }

    private var dialogHelper: LoadingDialogHelper? = null

    fun getDialogHelper(): LoadingDialogHelper {
        if (dialogHelper == null) {
            dialogHelper = LoadingDialogHelper(this)
        }
        return dialogHelper!!
    }

    fun showLoadingDialog() {
        getDialogHelper().show()
    }

    fun dismissLoadingDialog() {
        getDialogHelper().dismiss()
    }

    fun showError(msg: String) {
        showToast(msg)
    }

    fun showToast(msg: String) {
        getDialogHelper().showToast(msg)
    }

    fun startActivityNoAnimation(intent: Intent) {
        super.startActivity(intent)
        // Using the same animation for enter and exit replaces the default transition.
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_no_slide)
    }

    companion object {
        var statusBarLightColor = 0
    }

    open fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    public override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(
            ViewPumpContextWrapper.wrap(newBase!!))
    }
}
