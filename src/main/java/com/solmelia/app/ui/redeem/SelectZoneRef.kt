/*
 * Wraps selectZone as a function object that forwards the zone number.
 */
package com.solmelia.app.ui.redeem

internal class SelectZoneRef(private val viewModel: CardKeyRedeemViewModel) : (Int) -> Unit {
    override fun invoke(zone: Int) = viewModel.selectZone(zone)
}
