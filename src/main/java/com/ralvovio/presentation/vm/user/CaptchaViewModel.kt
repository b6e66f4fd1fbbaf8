package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource
import rx.Observable

/** A view model whose request first passes a captcha step: type 0 asks for none. */
abstract class CaptchaViewModel<T, R : Resource<T>>(application: Application) : BaseViewModel<T, R>(application) {
    abstract fun captcha(): Int

    fun doCaptcha(): Observable<String> =
        if (captcha() == 0) Observable.just("") else Observable.error(UnsupportedOperationException("captcha type ${captcha()}"))
}
