/*
 * Context extensions that show short toasts and copy plain text to the clipboard, giving toast
 * feedback either way.
 */
package com.solmelia.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Copy text to the clipboard. Blank input is ignored (with a toast). */
fun Context.copyToClipboard(text: String?, emptyHint: String = "暂无可复制内容"): Boolean {
    // Null, empty or whitespace-only text shows emptyHint and returns false without touching the
    // clipboard.
    if (text.isNullOrBlank()) {
        toast(emptyHint)
        return false
    }
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the current primary clip with a plain-text clip labelled "copy".
    cm.setPrimaryClip(ClipData.newPlainText("copy", text))
    toast("已复制")
    return true
}
