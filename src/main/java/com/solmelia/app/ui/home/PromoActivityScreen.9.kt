package com.solmelia.app.ui.home

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.MallPackage
import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.ui.theme.brandBlue
import kotlin.math.abs
import kotlin.math.round

private val PurpleAccent = Color(0xFFC56FFF)

private fun splitTitle(title: String): AnnotatedString = buildAnnotatedString {
    // With an odd length the extra character goes to the gradient half, so "ABCDE" gives "AB"
    // plain and "CDE" gradient.
    val mid = title.length / 2
    append(title.take(mid))
    // Second half of the title is drawn with a gradient brush
    withStyle(SpanStyle(
        brush = Brush.horizontalGradient(listOf(brandBlue, PurpleAccent)),
    )) {
        append(title.drop(mid))
    }
}

private fun packageText(pkg: MallPackage?): String {
    if (pkg == null) return "全部套餐可选"
    return listOf(pkg.label, pkg.name, pkg.displayDuration)
        .firstOrNull { !it.isNullOrBlank() }?.trim() ?: "指定套餐"
}

private fun priceParts(state: PromoActivityUiState, item: PromoItem): PriceParts? {
    val display = item.packageInfo?.displayPrice?.toDoubleOrNull()
    // The package's display price wins. The product's minimum price is used only when that is
    // missing or not numeric, and null is returned when neither exists.
    val final = display ?: item.product?.id?.let { state.minPriceMap[it] }
    val v = final ?: return null
    // Two decimals are always kept so the split is stable: 12.5 gives "12" and ".50", while 12.0
    // gives "12" and an empty fraction.
    val s = "%.2f".format(v)
    val i = s.substringBefore(".")
    val d = s.substringAfter(".", "")
    // Falling back to the product's minimum price marks the price as a "from" price
    return PriceParts(i, if (d != "00") ".$d" else "", isMin = display == null)
}

private fun formatAmount(value: String?): String {
    val d = value?.toDoubleOrNull() ?: return "0"
    // Near-whole values drop the decimals, so "3.0000001" gives "3" and "2.5" gives "2.50".
    return if (abs(d - round(d)) < 1e-6) round(d).toInt().toString() else "%.2f".format(d)
}

private fun formatGiftText(tier: RechargeTier): String? {
    val bonus = listOf(tier.bonusBeans, tier.bonusBalance, tier.giftBeans, tier.giftBalance)
        .firstNotNullOfOrNull { s -> s?.toDoubleOrNull()?.takeIf { it > 0 } }
    return bonus?.let {
        "赠送 ${if (abs(it - round(it)) < 1e-6) round(it).toInt().toString() else it.toString()}币"
    }
}

private fun ambassadorSubtitle(inviteInfo: InviteInfoData?): String {
    val t = inviteInfo?.title?.trim()
    return if (t.isNullOrBlank()) "轻松邀友得奖励，云电脑随心用"
    else "$t，轻松邀友得奖励，云电脑随心用"
}
