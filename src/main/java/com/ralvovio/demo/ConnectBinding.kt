/*
 * Finds each view of the connect screen once by id at bind time. It also gives fragments a
 * delegate that caches one binding per view instance. The delegate reads the fragment's view on
 * every access, so it works only while the fragment has a view; otherwise requireView throws. A
 * few View extensions wrap findViewById with typed results.
 */
package com.ralvovio.demo

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.romainpiel.shimmer.ShimmerTextView
import kotlin.properties.ReadOnlyProperty

/** The views of fragment_main_connect3, bound by hand. */
class ConnectBinding private constructor(val root: View) {
    /**
     * Each findViewById runs in the constructor into a non-null property, so an id missing from
     * root throws when bind is called.
     */
    val btnConnect: View = root.findViewById(R.id.btnConnect)
    val btnDrawer: View = root.findViewById(R.id.btnDrawer)
    val btnNotification: View = root.findViewById(R.id.btnNotification)
    val btnSetting: View = root.findViewById(R.id.btnSetting)
    val btnShare: View = root.findViewById(R.id.btnShare)
    val btnUser: View = root.findViewById(R.id.btnUser)
    val btnWebsite: View = root.findViewById(R.id.btnWebsite)
    val fabService: View = root.findViewById(R.id.fabService)
    val imageLineFlag: ImageView = root.findViewById(R.id.imageLineFlag)
    val layoutConnected: View = root.findViewById(R.id.layoutConnected)
    val layoutLine: View = root.findViewById(R.id.layoutLine)
    val layoutLineConnected: View = root.findViewById(R.id.layoutLineConnected)
    val progressLine: ProgressBar = root.findViewById(R.id.progressLine)
    val textLineName: TextView = root.findViewById(R.id.textLineName)
    val textShimmer: ShimmerTextView = root.findViewById(R.id.textShimmer)
    val textTime: TextView = root.findViewById(R.id.textTime)
    val textUserStatus: TextView = root.findViewById(R.id.textUserStatus)
    val viewLineEmpty: View = root.findViewById(R.id.viewLineEmpty)

    companion object {
        // The only way to build one, since the constructor is private.
        fun bind(view: View) = ConnectBinding(view)
    }
}

object ViewBindingDelegates {
    /** The binding of the fragment's current view, made again when the view is another one. */
    fun <T : Any> viewBinding(fragment: Fragment, bind: (View) -> T): ReadOnlyProperty<Any?, T> {
        // Captured by the returned lambda, these hold the view and binding last seen; each
        // delegate keeps its own pair.
        var view: View? = null
        var binding: T? = null
        return ReadOnlyProperty { _, _ ->
            val current = fragment.requireView()
            // The view is compared by identity, so after the fragment's view is recreated, for
            // example on return from the back stack, a new binding is made instead of reusing
            // views that were destroyed.
            if (current !== view || binding == null) {
                view = current
                binding = bind(current)
            }
            binding!!
        }
    }
}

fun View.findView(id: Int): View? = findViewById(id)

fun View.findTextView(id: Int): android.widget.TextView? = findViewById(id)

/**
 * Unlike the two above, the non-null return type makes this throw when the id is absent.
 */
fun View.findImageView(id: Int): ImageView = findViewById(id)
