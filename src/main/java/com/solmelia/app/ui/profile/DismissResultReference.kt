/*
 * Wraps a RechargeViewModel as a no-argument function that calls its dismissResult.
 */
package com.solmelia.app.ui.profile

// Bound reference to RechargeViewModel::dismissResult
internal class DismissResultReference(private val receiver: RechargeViewModel) :
    () -> Unit {
    override fun invoke() {
        receiver.dismissResult()
    }
}
