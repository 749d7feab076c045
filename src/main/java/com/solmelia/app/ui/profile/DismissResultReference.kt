package com.solmelia.app.ui.profile

// Bound reference to RechargeViewModel::dismissResult
internal class DismissResultReference(receiver: RechargeViewModel) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        RechargeViewModel::class.java,
        "dismissResult",
        "dismissResult()V",
        0,
    ), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Calls dismissResult on the view model passed to the constructor, with no arguments.
     */
    override fun invoke() {
        (receiver as RechargeViewModel).dismissResult()
    }
}
