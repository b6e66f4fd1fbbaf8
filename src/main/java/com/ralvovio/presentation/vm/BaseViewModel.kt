package com.ralvovio.presentation.vm

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvovio.demo.LoadingCallback
import com.ralvovio.presentation.NetDataStore
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/** The outcome of a request. */
sealed class Resource<out T> {
    class Success<out T>(val data: T?) : Resource<T>()
    class Failure(val throwable: Throwable) : Resource<Nothing>()
}

/**
 * Runs requests against the API client and delivers each outcome on the main thread as a
 * Resource; the view, when set, sees the loading state and the messages.
 */
open class BaseViewModel<T, R : Resource<T>>(application: Application) : AndroidViewModel(application) {
    private val data = MutableLiveData<R>()
    private var view: LoadingCallback? = null

    fun setView(view: LoadingCallback) {
        this.view = view
    }

    fun getNetDataStore() = NetDataStore

    fun observerData(owner: LifecycleOwner, observer: (R) -> Unit) {
        data.observe(owner) { observer(it) }
    }

    fun showMessage(@StringRes id: Int) {
        view?.onFailure(getApplication<Application>().getString(id))
    }

    @Suppress("UNCHECKED_CAST")
    fun request(observable: Observable<T>) {
        view?.showLoading()
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe({
            view?.hideLoading()
            data.value = Resource.Success(it) as R
        }, {
            view?.hideLoading()
            data.value = Resource.Failure(it) as R
        })
    }
}
