/*
 * Holds disk-size limits read from JSON as lenient integers, and reports whether any flag switches
 * them off and whether they describe a usable range.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class MallDiskRules(
    @LenientInt val min: Int? = null,
    @LenientInt val max: Int? = null,
    @LenientInt val step: Int? = null,
    @Json(name = "default") @LenientInt val defaultValue: Int? = null,
    val enabled: Any? = null,
    val enable: Any? = null,
    val allow: Any? = null,
) {
    /**
     * Any one of the three flags holding a false-like value disables the rules; null flags never
     * do.
     */
    val isDisabled: Boolean
        get() = enabled.isDisabledFlag() || enable.isDisabledFlag() || allow.isDisabledFlag()

    val isValid: Boolean
        get() {
            // Max and step must be present while min defaults to 0: min 20, max 10, step 10 is
            // invalid because min exceeds max.
            val maxValue = max ?: return false
            val minValue = min ?: 0
            val stepValue = step ?: return false
            return maxValue > 0 && minValue >= 0 && minValue <= maxValue && stepValue > 0
        }
}
