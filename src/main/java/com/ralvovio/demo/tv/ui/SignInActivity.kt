/*
 * Sign-in screen that prefills saved credentials, submits the entered email, password and code to
 * UserSignInViewModel, and reacts to its result. All wiring happens in onActivityReady, which
 * ParentActivity posts after onCreate has set the layout, so the views already exist. A success
 * opens the home screen and finishes this activity, while a failure shows the error text. Focused
 * buttons are scaled up, and a QR image is drawn from QrContent.
 */
package com.ralvovio.demo.tv.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralvovio.demo.ActivityRouter
import com.ralvovio.demo.R
import com.ralvovio.demo.Logger
import com.ralvovio.demo.QrCodeGenerator
import com.ralvovio.demo.QrContent
import com.ralvovio.demo.UserSession
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserSignInViewModel

class SignInActivity : ParentActivity() {

    /**
     * Assigned in onActivityReady; touching it earlier throws.
     */
    lateinit var signInViewModel: UserSignInViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
    }

    @SuppressLint("CutPasteId")
    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)

        with(UserSession.getInstance()) {
            if (hasSavedCredentials()) {
                R.id.inputUsername.let {
                    findViewById<TextView>(it).text = email()
                    // Moves the cursor to the end of the prefilled text.
                    findViewById<EditText>(it).setSelection(findViewById<TextView>(it).text.length)
                }

                R.id.inputPassword.let {
                    findViewById<TextView>(it).text = password()
                    findViewById<EditText>(it).setSelection(findViewById<EditText>(it).text.length)
                }
            }
        }

        // ViewModelProviders scopes the model to this activity, so the same instance outlives
        // configuration changes.
        signInViewModel = ViewModelProviders.of(this@SignInActivity).get(UserSignInViewModel::class.java)
        signInViewModel.setView(this@SignInActivity)
        signInViewModel.observerData(this@SignInActivity) { resource ->
            when (resource) {
                is Resource.Success -> {
                    ActivityRouter.openHome(this@SignInActivity)
                    // Finishing keeps back navigation from returning to sign-in.
                    this@SignInActivity.finish()
                }
                is Resource.Failure -> {
                    // A failure with no message shows nothing.
                    resource.throwable.message?.let { errorMsg ->
                        showError(errorMsg)
                    }
                }
                else -> {
                    Logger.d("else - empty")
                }
            }
        }

        findViewById<View>(R.id.btnSignIn).setOnClickListener {
            // The fields are read on each click, so the request carries whatever is typed at that
            // moment.
            signInViewModel.signIn(UserEditor().apply {
                email = (findViewById<EditText>(R.id.inputUsername).text.toString())
                password = (findViewById<TextView>(R.id.inputPassword).text.toString())
                code = (findViewById<TextView>(R.id.inputCode).text.toString())
            })
        }

        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (newFocus is Button) {
                // Scales the newly focused button to 110% over 200 ms, and the button losing focus
                // goes back to full size, so only one stays enlarged.
                newFocus.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(200)
                    .start()
            }
            if (oldFocus is Button) {
                oldFocus.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(200)
                    .start()
            }
        }

        R.id.imageQr.let {
            // The QR bitmap is sized from the ImageView's measured width at the time this runs.
            findViewById<ImageView>(it).setImageBitmap(QrCodeGenerator.generate(QrContent.content(), findViewById<ImageView>(it).measuredWidth))
        }
    }
}
