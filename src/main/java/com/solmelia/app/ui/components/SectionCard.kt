/*
 * Provides two card styles. SectionCard is a full-width white column clipped to a rounded shape;
 * the caller may override the shape and the padding. PaymentMethodCard is a selectable row: its
 * fill, border and radio mark all follow a single selected flag, and the row and the radio both
 * call the same onClick. No selection state is kept here. The caller owns it and passes selected
 * back in after handling the click.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

/** 白底圆角分区卡片；内容按列排布。 */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background, so the white fill follows the rounded corners. Padding comes
    // last, so the content sits inside the fill rather than around it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White)
            .padding(contentPadding),
        content = content,
    )
}

/** 支付方式卡片：图标、名称与说明，右侧单选标记。 */
@Composable
fun PaymentMethodCard(
    title: String,
    subtitle: String,
    iconRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // One shape is shared by clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(12.dp)
    // When selected, the row has a light brand fill with a brand-blue border; otherwise it has a
    // white fill with a divider-grey border. clickable sits inside the clip, so the ripple is
    // rounded, and the whole row, not only the radio, triggers onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) brandBlueLight else Color.White)
            .border(1.dp, if (selected) brandBlue else dividerGray, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the title text beside it is what accessibility
        // services read.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(32.dp).clip(CircleShape),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = inkText, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            // A blank subtitle is left out, so the title sits alone in the column.
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = subText, style = MaterialTheme.typography.bodySmall)
            }
        }
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = brandBlue),
        )
    }
}
