/*
 * Shows a blocking spinner dialog for one activity and reuses it across show calls. dismiss hides
 * the dialog but keeps it for the next show. LoadingCallback lists the show, hide and failure
 * hooks a screen offers.
 */
package com.ralvovio.demo

import android.app.Activity
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

interface LoadingCallback {
    fun showLoading()
    fun hideLoading()
    fun onFailure(msg: String?)
}

class LoadingDialogHelper(private val activity: Activity) {
    private var dialog: AlertDialog? = null

    fun show() {
        // A finishing activity gets no dialog, since its window is going away.
        if (activity.isFinishing) return
        val dialog = dialog ?: AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).create()
        this.dialog = dialog
        dialog.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
