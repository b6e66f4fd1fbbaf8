package com.ralvovio.demo.tv.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ralvovio.demo.IdRes
import com.ralvovio.demo.LayoutRes

/**
 * Details activity class that loads [VideoDetailsFragment] class.
 */
class DetailsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_details)

        // The fragment is added only on a fresh start. On recreation the saved state brings it
        // back, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            val fragment = VideoDetailsFragment()
            OooOoOO().OooOOO().OooOOo0(IdRes.details_fragment, fragment).OooOO0O()
        }
    }

    companion object
}
