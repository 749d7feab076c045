/*
 * Carries an optional submitted integer, which stays null unless set.
 */
package com.solmelia.app.data.remote.dto

import com.solmelia.app.data.remote.LenientInt

data class TyAccountCreateData(
    @LenientInt val submitted: Int? = null,
)
