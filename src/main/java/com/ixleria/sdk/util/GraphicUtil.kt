/*
 * Small view helpers. getDimension returns a dimension resource rounded to whole pixels.
 * closeSoftKeyboard hides the keyboard for the view's window. restoreScreenOrientation lets the
 * system choose the orientation again, and does nothing when the context is not an Activity.
 */
package com.ixleria.sdk.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.annotation.DimenRes

object GraphicUtil {

    fun getDimension(context: Context, @DimenRes dimenRes: Int): Int = context.resources.getDimensionPixelSize(dimenRes)

    fun closeSoftKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun restoreScreenOrientation(context: Context) {
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
