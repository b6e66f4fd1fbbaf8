/*
 * Runs a check-in behind a captcha whose type comes from the settings. The check-in call starts
 * only after doCaptcha() emits, with the captcha result passed to it through flatMap.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.demo.ConnectSettings
import com.ralvovio.presentation.bean.Result
import com.ralvovio.presentation.vm.Resource

class UserCheckInViewModel(application: Application) : CaptchaViewModel<Result, Resource<Result>>(application) {

    override fun captcha(): Int {
        return ConnectSettings.checkinCaptcha()
    }

    fun checkin() {
        val captcha = doCaptcha()
        request(captcha
            .flatMap { getNetDataStore().checkIn(it) })
    }
}
