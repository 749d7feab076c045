package com.solmelia.app.ui.profile

// Bound reference to RechargeViewModel::loadAgreement
internal class LoadAgreementReference(private val receiver: RechargeViewModel) :
    () -> Unit {
    /**
     * Takes no argument, like loadAgreement itself.
     */
    override fun invoke() {
        receiver.loadAgreement()
    }
}
