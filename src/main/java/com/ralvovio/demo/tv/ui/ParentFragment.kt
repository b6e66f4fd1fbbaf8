/*
 * Gives fragments the same loading dialog, toast and error handling as ParentActivity, through one
 * LoadingDialogHelper made on first use from the host activity.
 */
package com.ralvovio.demo.tv.ui

import androidx.annotation.LayoutRes
import com.ralvovio.common.widget.BaseFragment
import com.ralvovio.demo.LoadingCallback
import com.ralvovio.demo.LoadingDialogHelper

open class ParentFragment : BaseFragment, LoadingCallback {
    constructor() : super()
    constructor(@LayoutRes layoutId: Int) : super(layoutId)

    override fun showLoading() {
        showLoadingDialog()
    }

    override fun hideLoading() {
        dismissLoadingDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Null until getDialogHelper first runs, so the fragment must be attached by then.
     */
    private var dialogHelper: LoadingDialogHelper? = null

    /**
     * Built from requireActivity() on the first call and reused afterwards.
     */
    fun getDialogHelper(): LoadingDialogHelper {
        if (dialogHelper == null) {
            dialogHelper = LoadingDialogHelper(requireActivity())
        }
        return dialogHelper!!
    }

    fun showLoadingDialog() {
        getDialogHelper().show()
    }

    fun dismissLoadingDialog() {
        getDialogHelper().dismiss()
    }

    fun showError(msg: String) {
        showToast(msg)
    }

    fun showToast(msg: String) {
        getDialogHelper().showToast(msg)
    }


    /**
     * Hides the dialog first; a null message leaves only that, with no toast.
     */
    override fun onFailure(msg: String?) {
        dismissLoadingDialog()
        if (msg != null) {
            showError(msg)
        }
    }
}
