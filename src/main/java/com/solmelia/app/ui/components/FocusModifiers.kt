/*
 * Provides a modifier that clears focus and hides the soft keyboard when a tap lands on empty
 * space. It watches pointer events in the Final pass, after children have had their turn, and
 * drops any gesture that a child consumed at press or release.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

// 点击空白处时让输入框失焦、收起键盘的通用手势。
//   用法：把这个 modifier 加在页面最外层容器上；点到输入框/按钮等子控件时
//   点击已被子控件消费，不会触发这里；空白区域才收起键盘。
//   用 PointerEventPass.Final + 跳过已消费事件，不与子控件争事件。
//   需注意：外层不要带 .clickable / .pointerInput 吃空白点击，否则会拦在前面永远抵达不了这里。
@Composable
fun Modifier.clearFocusOnBlankTap(): Modifier {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keying on both objects restarts the gesture loop if either composition local changes, so the
    // handler never keeps stale references.
    return pointerInput(focusManager, keyboardController) {
        awaitEachGesture {
            // 落点已被子控件消费就不处理——子控件优先，没人要了我们才动手。
            // 这里只读事件是否被消费，不消费事件；子控件按钮的 onClick 照常触发。
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            if (down.isConsumed) return@awaitEachGesture
            // 等抬起：被取消或本次手势中途被消费就忽略，不误触失焦。
            val up = waitForUpOrCancellation(PointerEventPass.Final) ?: return@awaitEachGesture
            if (!up.isConsumed) {
                focusManager.clearFocus()
                // The keyboard controller may be null; in that case only focus is cleared.
                keyboardController?.hide()
            }
        }
    }
}
