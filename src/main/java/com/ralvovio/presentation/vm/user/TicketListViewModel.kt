/*
 * Requests the user's ticket list from the network data store and publishes the result as a
 * Resource through the base class's request().
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketListViewModel(application: Application) : BaseViewModel<List<Ticket>,
        Resource<List<Ticket>>>(application) {

    fun list() {
        request(getNetDataStore().tickets())
    }
}
