package com.ralvovio.common.widget

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.UserSession
import com.ralvovio.presentation.bean.User

open class BaseFragment : Fragment {
    constructor() : super()
    constructor(@LayoutRes layoutId: Int) : super(layoutId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onRegisterEvents()
    }

    /** Where a fragment registers for the events it handles; called once from onCreate. */
    open fun onRegisterEvents() {}

    /** Runs the action with the signed-in user, or opens sign-in when nobody is signed in. */
    fun requireSignIn(action: (User) -> Unit) {
        if (UserSession.isSignedIn()) action(UserSession.currentUser()) else ActivityRouter.openLogin(requireActivity())
    }
}
