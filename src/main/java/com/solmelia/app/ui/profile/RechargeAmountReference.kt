package com.solmelia.app.ui.profile

// Bound reference to RechargeViewModel::onAmount
internal class RechargeAmountReference(receiver: RechargeViewModel) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        receiver,
        RechargeViewModel::class.java,
        "onAmount",
        "onAmount(Ljava/lang/String;)V",
        0,
    ), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The receiver is the view model given to the constructor, so this cast always succeeds.
     */
    override fun invoke(p1: String) {
        (receiver as RechargeViewModel).onAmount(p1)
    }
}
