/*
 * Loads one ticket by id from the network data store; the id is passed on unchecked and may be
 * null, and request() publishes the outcome.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketDetailViewModel(application: Application) : BaseViewModel<Ticket,
        Resource<Ticket>>(application) {

    fun get(id: String?) {
        request(getNetDataStore().ticketDetail(id))
    }
}
