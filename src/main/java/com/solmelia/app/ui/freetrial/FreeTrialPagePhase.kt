/*
 * Page states of the free-trial screen; FreeTrialUiState defaults to Loading.
 */
package com.solmelia.app.ui.freetrial

enum class FreeTrialPagePhase {
    Loading,
    ChannelClosed,
    Disabled,
    EmptyMachines,
    Ready,
}
