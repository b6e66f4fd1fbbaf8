/*
 * Loads the replies of one ticket, whose id is passed on unchecked and may be null, and publishes
 * them as a Resource through request().
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketRepliesViewModel(application: Application) : BaseViewModel<List<Reply>, Resource<List<Reply>>>(application) {

    fun replies(ticketId: String?) {
        request(getNetDataStore().replies(ticketId))
    }
}
