package com.solmelia.app.ui.cloud

/**
 * Style of a cloud card action; only these two variants exist.
 */
internal enum class CloudCardActionStyle {
        Cta,
        Secondary,
    }
