/*
 * Result page phases: Loading while submitting or polling, then Success or Fail.
 */
package com.solmelia.app.ui.redeem

enum class RedeemResultPhase {
    Loading,
    Success,
    Fail,
}
