/*
 * A shared activity base that can hand itself out as a plain Activity.
 */
package com.ralvovio.common.widget

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    fun currentActivity(): Activity = this
}
