/*
 * Asks the server to send a code to an email address. An empty or badly formatted address shows
 * the matching error message and returns without any network call; otherwise the sendCode
 * observable goes to request().
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.demo.CharSequenceUtils
import com.ralvovio.demo.R
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserCodeViewModel(application: Application) : BaseViewModel<Response, Resource<Response>>(application) {

    fun code(email: String) {
        if (CharSequenceUtils.isEmpty(email)) {
            showMessage(R.string.error_input_email)
            return
        }
        if (!CharSequenceUtils.isEmailFormat(email)) {
            showMessage(R.string.error_email_format)
            return
        }
        request(getNetDataStore().sendCode(email))
    }

}
