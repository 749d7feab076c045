package com.solmelia.app.ui.mall

import com.solmelia.app.data.remote.dto.MallCustomField
import com.solmelia.app.ui.util.isValidEmail

/**
 * 自定义字段的有效值：用户填写的值（去首尾空格）非空时取之，否则取字段默认值。
 */
fun customFieldEffectiveValue(field: MallCustomField, values: Map<String, String>): String =
    values[field.fieldId]?.trim()?.takeIf { it.isNotBlank() } ?: field.defaultFieldValue

/** 邮箱类自定义字段的格式校验（去首尾空格后校验）。 */
fun isValidCustomFieldEmail(value: String): Boolean = isValidEmail(value.trim())
