package com.solmelia.app.ui.profile

// Bound reference to RechargeViewModel::onAmount
internal class RechargeAmountReference(private val receiver: RechargeViewModel) :
    (String) -> Unit {
    /**
     * Forwards the text to the view model given to the constructor.
     */
    override fun invoke(p1: String) {
        receiver.onAmount(p1)
    }
}
