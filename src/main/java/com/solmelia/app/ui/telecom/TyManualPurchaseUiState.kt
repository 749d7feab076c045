/*
 * Holds the manual purchase screen state as immutable data, where the product list and the
 * selection indices yield the plans, pools, OS lists, chosen plan and amount due.
 */
package com.solmelia.app.ui.telecom

import com.solmelia.app.data.remote.dto.TyManualOs
import com.solmelia.app.data.remote.dto.TyManualPlan
import com.solmelia.app.data.remote.dto.TyManualPool
import com.solmelia.app.data.remote.dto.TyManualProduct

// ── State ──

data class TyManualPurchaseUiState(
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val products: List<TyManualProduct> = emptyList(),
    val selectedProductIndex: Int = 0,
    val selectedPlanIndex: Int = 0,
    val selectedPoolIndex: Int = 0,
    val selectedOsIndex: Int = 0,
    val quantity: Int = 1,
    val payMethod: String = "wechat",
    val userBalance: String? = null,
    val ctccAccount: String = "",
    val ctccEmail: String = "",
    val showCtccDialog: Boolean = false
) {
    /**
     * getOrNull turns an out-of-range index, or any index into an empty list, into null, so the
     * lists below fall back to empty.
     */
    val selectedProduct: TyManualProduct? get() = products.getOrNull(selectedProductIndex)
    val plans: List<TyManualPlan> get() = selectedProduct?.plans ?: emptyList()
    val pools: List<TyManualPool> get() = selectedProduct?.manualResourcePools ?: emptyList()
    val operatingSystems: List<TyManualOs> get() = selectedProduct?.operatingSystems ?: emptyList()
    val selectedPlan: TyManualPlan? get() = plans.getOrNull(selectedPlanIndex)
    /**
     * The plan price times the quantity, as the server charges it. Shows "0.00" when no plan is
     * selected.
     */
    val payableAmount: String
        get() = selectedPlan?.priceYuan?.let { p ->
            p.toBigDecimalOrNull()?.multiply(quantity.toBigDecimal())?.setScale(2, java.math.RoundingMode.HALF_UP)?.toPlainString() ?: p
        } ?: "0.00"
    /**
     * True only for yundou payment with the balance below the amount due; a missing or unparsable
     * balance counts as 0, so a balance of "10.00" against "12.50" disables it.
     */
    val yundouDisabled: Boolean
        get() = payMethod == "yundou" && (userBalance?.toDoubleOrNull() ?: 0.0) < (payableAmount.toDoubleOrNull() ?: 0.0)
}
