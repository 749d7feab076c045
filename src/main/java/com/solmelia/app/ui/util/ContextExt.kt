/*
 * Walks a context's wrapper chain to find the activity it belongs to, returning null if there
 * isn't one.
 */
package com.solmelia.app.ui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
