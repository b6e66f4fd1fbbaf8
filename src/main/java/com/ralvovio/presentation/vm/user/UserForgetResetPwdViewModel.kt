/*
 * Asks the server to reset a forgotten password for the editor's email. The email must be
 * non-empty and well formed, and each failure shows its own message and stops before any request.
 * The other editor fields are sent without local checks.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.demo.CharSequenceUtils
import com.ralvovio.demo.R
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserForgetResetPwdViewModel(application: Application) : BaseViewModel<Response, Resource<Response>>(application) {

    fun reset(editor: UserEditor) {
        if (CharSequenceUtils.isEmpty(editor.email)) {
            showMessage(R.string.error_input_email)
            return
        }
        if (!CharSequenceUtils.isEmailFormat(editor.email)) {
            showMessage(R.string.error_email_format)
            return
        }
        request(getNetDataStore().resetPassword(editor))
    }

}
