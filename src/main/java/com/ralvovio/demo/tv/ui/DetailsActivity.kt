/*
 * Hosts a VideoDetailsFragment in the details_fragment container of the activity_details layout.
 */
package com.ralvovio.demo.tv.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ralvovio.demo.R

/**
 * Details activity class that loads [VideoDetailsFragment] class.
 */
class DetailsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_details)

        // Only on first creation: after a recreation the fragment manager restores the existing
        // fragment, and adding another one would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = VideoDetailsFragment()
            supportFragmentManager.beginTransaction().replace(R.id.details_fragment, fragment).commit()
        }
    }

    companion object
}
