/*
 * Wraps AlertDialog.Builder so that setView keeps returning this Builder type and build() can be
 * chained after it.
 */
package com.ralvovio.common.widget.dialog

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog

object MessageDialog {
    class Builder(context: Context, themeResId: Int = 0) : AlertDialog.Builder(context, themeResId) {
        /**
         * Overridden only to narrow the return type; the view goes straight to the parent builder.
         */
        override fun setView(view: View?): Builder {
            super.setView(view)
            return this
        }

        fun build(): AlertDialog = create()
    }
}
