/*
 * A Leanback error screen whose title is set to the app name string on creation. Its companion
 * holds the flag showErrorFlag, set to true.
 */
package com.ralvovio.demo.tv.ui

import android.os.Bundle
import androidx.leanback.app.ErrorSupportFragment
import com.ralvovio.demo.R

/**
 * This class demonstrates how to extend [ErrorSupportFragment].
 */
class ErrorFragment : ErrorSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(resources.getString(R.string.app_name))
    }

    companion object {
        const val showErrorFlag = true
    }
}
