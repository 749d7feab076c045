/*
 * Defines the three cloud account tabs, each with its display label.
 */
package com.solmelia.app.ui.profile

enum class CloudAccountTab(val label: String) {
    YD_PC("移动云电脑"),
    YD_PHONE("移动云手机"),
    CTYUN("天翼云电脑"),
    ;

    companion object {
        /**
         * Any out-of-range index, such as -1 or 3, falls back to YD_PC.
         */
        fun fromIndex(index: Int): CloudAccountTab =
            entries.getOrElse(index) { YD_PC }
    }
}
