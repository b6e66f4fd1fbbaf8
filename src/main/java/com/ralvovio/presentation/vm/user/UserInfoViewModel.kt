/*
 * Loads and saves the current user, then broadcasts the user's email on RxBus before the result
 * reaches the view model's LiveData.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.hwangjr.rxbus.RxBus
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserInfoViewModel(application: Application) : BaseViewModel<User, Resource<User>>(application) {

    /** Fetches and saves the user's info, then posts `user_info_updated`. */
    fun info(selectC2: Boolean = true) {
        // doOnNext runs on the IO thread, before request switches delivery to the main thread.
        request(getNetDataStore().userInfo().doOnNext { RxBus.get().post("user_info_updated", it.email()) })
    }
}
