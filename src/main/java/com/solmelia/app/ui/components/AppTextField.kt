/*
 * Draws a design-spec input box on top of BasicTextField, with an optional label above it, a
 * filled rounded field whose outline follows the error and focus state, optional leading and
 * trailing slots, and a placeholder shown under the editable text while the value is empty. One
 * remembered interaction source is handed to the text field and also read back as a focus flag, so
 * the border redraws on focus changes. A separate function gives outlined Material fields the same
 * palette, and a private text style is shared by the typed text and the placeholder.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.dangerRed
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.inputFill
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText

/**
 * The height is fixed, and the decoration row fills it and centers its children vertically, so the
 * text sits mid-box whatever its line height.
 */
private val InputHeight = 44.dp
private val InputHorizontalPadding = 15.dp
/**
 * The same shape is used for both the clip and the border so the fill and the outline have
 * matching corners.
 */
private val InputShape = RoundedCornerShape(10.dp)

/**
 * 设计稿输入框的统一样式：高 44dp、圆角 10dp，13sp 正文，值为空时显示占位文字。
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    label: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isError: Boolean = false,
    prefix: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // It is remembered so the same source, and the focus state collected from it, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // This is true only while the field holds focus. Because it is read as state, a focus change
    // recomposes the field and recomputes the border color.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // 单行字段未指定键盘动作时用「完成」，按下即收起键盘
    val resolvedKeyboardOptions =
        if (singleLine && keyboardOptions.imeAction == ImeAction.Default) {
            // For example, a single-line field given KeyboardOptions.Default gets Done, which
            // fires the onDone handler below. An explicit action such as Next is kept, and
            // multi-line fields are left unchanged.
            keyboardOptions.copy(imeAction = ImeAction.Done)
        } else {
            keyboardOptions
        }

    // The style is computed once per composition and reused for the placeholder, so the
    // placeholder matches the typed text's size and line height.
    val textStyle = inputTextStyle()
    // An error outranks focus, so a focused field with isError shows red. A valid field without
    // focus has a transparent border and shows only its fill.
    val borderColor = when {
        isError -> dangerRed
        isFocused -> brandBlue
        else -> Color.Transparent
    }

    Column(modifier = modifier) {
        if (label != null) {
            Text(
                text = label,
                color = inkText,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }

        // 共用同一个交互源，以便根据焦点态绘制边框
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = singleLine,
            textStyle = textStyle,
            keyboardOptions = resolvedKeyboardOptions,
            keyboardActions = remember(focusManager, keyboardController) {
                // Only Done is handled here. Clearing focus first turns the border back to
                // transparent, and the keyboard controller may be null, in which case only the
                // focus is cleared. The remember key rebuilds these actions only when either local
                // changes.
                KeyboardActions(
                    onDone = {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                    },
                )
            },
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(if (isError) dangerRed else brandBlue),
            modifier = Modifier
                .fillMaxWidth()
                .height(InputHeight)
                .clip(InputShape)
                .background(inputFill)
                .border(1.dp, borderColor, InputShape),
            decorationBox = { innerField ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = InputHorizontalPadding),
                ) {
                    // The prefix takes its own width before the text area, and the weighted Box
                    // gets all the remaining row width.
                    if (prefix != null) {
                        prefix()
                    }
                    Box(
                        contentAlignment = Alignment.CenterStart,
                        modifier = Modifier.weight(1f),
                    ) {
                        // The check uses the raw value, so the placeholder disappears as soon as
                        // any character is typed. It is placed before innerField in the same Box,
                        // so the editable text is laid out on top of it.
                        if (value.isEmpty() && placeholder != null) {
                            Text(
                                text = placeholder,
                                maxLines = 1,
                                style = textStyle.copy(color = subText),
                            )
                        }
                        innerField()
                    }
                    // Because the Box before it takes the leftover width, the trailing icon is
                    // pushed to the end edge of the field.
                    if (trailingIcon != null) {
                        trailingIcon()
                    }
                }
            },
        )
    }
}

/** OutlinedTextField 使用的统一配色。 */
@Composable
fun appTextFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = inkText,
        unfocusedTextColor = inkText,
        disabledTextColor = mutedText,
        errorTextColor = inkText,
        focusedContainerColor = inputFill,
        unfocusedContainerColor = inputFill,
        disabledContainerColor = Color(0xFFF8FAFC),
        errorContainerColor = inputFill,
        cursorColor = brandBlue,
        errorCursorColor = dangerRed,
        focusedBorderColor = brandBlue,
        unfocusedBorderColor = Color.Transparent,
        disabledBorderColor = dividerGray,
        errorBorderColor = dangerRed,
        focusedLabelColor = brandBlue,
        unfocusedLabelColor = subText,
        errorLabelColor = dangerRed,
        focusedPlaceholderColor = subText,
        unfocusedPlaceholderColor = subText,
    )

/**
 * The theme's bodyMedium is overridden to 13sp text with a 16sp line height in the ink color,
 * which fits inside the 44dp box with room to spare.
 */
@Composable
private fun inputTextStyle(): TextStyle =
    MaterialTheme.typography.bodyMedium.copy(
        color = inkText,
        fontSize = 13.sp,
        lineHeight = 16.sp,
    )
