/*
 * Picks between two allocation targets; CloudAllocateDialog defaults to CLOUD.
 */
package com.solmelia.app.ui.cloud

enum class CloudAllocateMode {
    CLOUD,
    PHONE,
}
