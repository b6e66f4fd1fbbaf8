package com.ralvovio.demo.tv.ui

import android.os.Bundle
import androidx.leanback.app.ErrorSupportFragment
import com.ralvovio.demo.StringIds

/**
 * This class demonstrates how to extend [ErrorSupportFragment].
 */
class ErrorFragment : ErrorSupportFragment() {

    override fun o0000(savedInstanceState: Bundle?) {
        super.o0000(savedInstanceState)

        // Runs after the superclass hook and passes it the app_name string.
        o00O00o(Ooooo0o().getString(StringIds.app_name))
    }

    companion object {
        const val showErrorFlag = true
    }
}
