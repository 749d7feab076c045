package com.solmelia.app.ui.profile

// Bound reference to RechargeViewModel::loadAgreement
internal class LoadAgreementReference(receiver: RechargeViewModel) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        RechargeViewModel::class.java,
        "loadAgreement",
        "loadAgreement()V",
        0,
    ), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Takes no argument, matching the zero arity and the "loadAgreement()V" signature above.
     */
    override fun invoke() {
        (receiver as RechargeViewModel).loadAgreement()
    }
}
