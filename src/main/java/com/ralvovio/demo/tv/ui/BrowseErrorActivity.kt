/*
 * Shows the activity_main layout when created. Its companion declares a splash delay of 3000 ms
 * and limits of 100 retries and 100 polls.
 */
package com.ralvovio.demo.tv.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ralvovio.demo.R

class BrowseErrorActivity : FragmentActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    companion object {
        const val splashDelayMillis: Long = 3000
        const val maxRetries = 100
        const val maxPolls = 100
    }
}
