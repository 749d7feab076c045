package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.surfaceWhite

@Composable
private fun ProductCard(item: PromoItem, parts: PriceParts?, onBuy: () -> Unit) {
  // The shadow is drawn before the clip and with clip = false, so it falls outside the rounded
  // corners. Clipping first would cut the shadow off.
  Column(
    Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(22.dp), clip = false)
      .clip(RoundedCornerShape(22.dp)).background(surfaceWhite).padding(18.dp),
  ) {
    Row(verticalAlignment = Alignment.Top) {
      // weight(1f) gives the name the remaining width, so the badge keeps its natural size.
      Text(
        item.product?.name ?: "",
        Modifier.weight(1f),
        color = inkText,
        style = MaterialTheme.typography.headlineMedium,
      )
      // The badge appears only when the trimmed text is non-blank.
      val badge = item.marketingText?.trim()?.takeIf { it.isNotBlank() }
      if (badge != null) {
        Box(
          Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFFFF0EC))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
          Text(
            badge,
            color = ctaOrange,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
          )
        }
      }
    }

    val intro = item.product?.intro?.trim()?.takeIf { it.isNotBlank() }
    if (intro != null) {
      Text(
        intro,
        Modifier.padding(top = 8.dp),
        color = subText,
        style = MaterialTheme.typography.bodySmall,
      )
    }

    // A null tag list becomes empty, and blank or whitespace-only tags are dropped. No tag row is
    // drawn when nothing is left.
    val tags =
      item.product?.tags.orEmpty()
        .mapNotNull { t -> t.trim().takeIf { it.isNotBlank() } }
    if (tags.isNotEmpty()) {
      // The tags scroll sideways instead of wrapping, so a long list keeps the card height fixed.
      Row(
        Modifier
          .horizontalScroll(rememberScrollState())
          .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        tags.forEach { t ->
          Text(
            t,
            Modifier
              .clip(RoundedCornerShape(999.dp))
              .background(Color(0xFFEFF6FF))
              .padding(horizontal = 10.dp, vertical = 5.dp),
            color = brandBlue,
            style = MaterialTheme.typography.labelSmall,
          )
        }
      }
    }

    Row(Modifier.padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text("套餐", color = subText, style = MaterialTheme.typography.labelSmall)
        Text(
          packageText(item.packageInfo),
          color = inkText,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodyMedium,
        )
      }

      // When parts is null, a fixed note is shown in place of a price, so a card without price
      // data still renders.
      if (parts == null) {
        Text("价格以下单页为准", color = subText, style = MaterialTheme.typography.bodySmall)
      } else {
        PriceText(parts)
      }
    }

    GradientButton("立即购买", Modifier.padding(top = 16.dp), onBuy)
  }
}
