/*
 * Fetches the notification list from the network data store and publishes the result through the
 * base class's request() as a Resource.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class NoticesViewModel(application: Application) : BaseViewModel<List<Notification>,
        Resource<List<Notification>>>(application) {

    fun get() {
        request(getNetDataStore().notices())
    }
}
