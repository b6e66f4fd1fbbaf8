/*
 * Signs the user in, either automatically from the saved session or from form input behind a
 * captcha. Both paths end in the network signIn call, whose result request() publishes as a
 * Resource.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.demo.CharSequenceUtils
import com.ralvovio.demo.ConnectSettings
import com.ralvovio.demo.R
import com.ralvovio.demo.UserSession
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.Resource

class UserSignInViewModel(application: Application) : CaptchaViewModel<Response,
        Resource<Response>>(application) {

    fun autoSign(force: Boolean = false) {
        // Without force, auto sign-in also needs both the auto-sign and remembered flags. Force
        // skips those flags, but a session that is not logged in stops either way.
        if (!force && (!UserSession.getInstance().isAutoSign() || !UserSession.getInstance().isRemembered())) return
        if (!UserSession.getInstance().isLoggedIn()) return
        val editor = UserEditor()
        // The auto flag marks this as a silent sign-in made with the stored email, password and
        // code.
        editor.auto = true
        editor.email = UserSession.getInstance().email()
        editor.password = UserSession.getInstance().password()
        editor.code = UserSession.getInstance().code()
        request(getNetDataStore().signIn(editor))
    }

    override fun captcha(): Int {
        return ConnectSettings.signInCaptcha()
    }

    fun signIn(editor: UserEditor) {
        if (CharSequenceUtils.isEmpty(editor.email)) {
            showMessage(R.string.error_input_email)
            return
        }
        val captcha = doCaptcha()
        // Only the email is checked locally. The captcha result is attached to the editor through
        // captcha() before the sign-in request is sent.
        request(captcha.flatMap {
            getNetDataStore().signIn(editor.captcha(it))
        })
    }
}
