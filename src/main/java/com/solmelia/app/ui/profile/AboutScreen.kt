/*
 * Renders the about page: the app logo and installed version, a card of five agreement rows, a
 * separate account-deletion row, and a footer with a registration notice and a tappable web
 * address. The agreement rows do not navigate. Each calls the view model's openProtocol with a key
 * and a title. The screen observes the view model's protocol state and shows a ProtocolDialog
 * while that state is non-null, passing dismiss as the close action. Account deletion leaves the
 * screen through onNavigate with a route string, and MessageHost is bound to the same view model.
 */
package com.solmelia.app.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.R
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.ProtocolDialog
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.BrandBlue

@Composable
fun AboutScreen(onBack: () -> Unit, onNavigate: (String) -> Unit, viewModel: AboutViewModel = viewModel()) {
    // Null here means no agreement is open. Collection pauses while the lifecycle is below
    // started.
    val state by viewModel.protocol.collectAsStateWithLifecycle()
    val context = LocalContext.current
    MessageHost(viewModel)
    // Falls back to a fixed version string when the package info can't be read
    val version = remember(context) {
        // runCatching absorbs the lookup exception when the package can't be found, and the elvis
        // also covers a null versionName. Keying remember on context means the lookup runs once
        // per context rather than on every recomposition.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "1.0.4"
    }
    // verticalScroll comes before padding, so the 16dp inset scrolls with the content instead of
    // staying fixed around it.
    SubPageScaffold("关于我们", onBack) { modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(
                Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.app_logo),
                    contentDescription = "云电脑之家 logo",
                    modifier = Modifier.size(80.dp).clip(RoundedCornerShape(12.dp))
                )
                Text("当前版本", color = Color(0xFF999999), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 20.dp))
                Text(version, color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }
            SectionCard(shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 15.dp)) {
                Column {
                    // The first argument is the key handed to the view model and the second is the
                    // title. Adding an agreement means adding a row here with a Divider between it
                    // and its neighbours.
                    AboutRow("用户协议") { viewModel.openProtocol("user", "用户协议") }
                    Divider()
                    AboutRow("隐私协议") { viewModel.openProtocol("privacy", "隐私协议") }
                    Divider()
                    AboutRow("免责协议") { viewModel.openProtocol("disclaimer", "免责协议") }
                    Divider()
                    AboutRow("充值协议") { viewModel.openProtocol("recharge", "充值协议") }
                    Divider()
                    AboutRow("购买协议") { viewModel.openProtocol("purchase", "购买协议") }
                }
            }
            // The click is put on the card's own modifier, so the whole card including its
            // horizontal padding is the tap area. AboutRow's Box instead sits inside that padding.
            SectionCard(modifier = Modifier.clickable { onNavigate("account_cancel") }, shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 15.dp)) {
                AboutRowContent("注销账号")
            }
            Column(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("ICP备案号：沪ICP备2025154022号-4X", color = Color(0xFF999999), style = MaterialTheme.typography.bodySmall)
                // runCatching keeps a tap from throwing when no installed app handles the view
                // intent; the tap then does nothing.
                Text("备案查询网址", color = BrandBlue, style = MaterialTheme.typography.bodySmall, textDecoration = TextDecoration.Underline, modifier = Modifier.padding(top = 8.dp).clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/"))) } })
            }
        }
    }
    // The dialog is emitted after the scaffold, so it is composed only while an agreement is open
    // and is removed once dismiss clears the state.
    state?.let { protocol ->
        ProtocolDialog(protocol.title, protocol.content, viewModel::dismiss)
    }
}

/**
 * A 1dp tinted box draws the separator; it is private, so it only serves the rows in this file.
 */
@Composable private fun Divider() = Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFF1F5F9)))
/**
 * Wrapping the content in a clickable Box gives the full row width a ripple and tap target.
 */
@Composable private fun AboutRow(title: String, onClick: () -> Unit) = Box(Modifier.clickable { onClick() }) { AboutRowContent(title) }

/**
 * Left public and free of click handling so callers choose the clickable container, as the
 * account-deletion card does.
 */
@Composable fun AboutRowContent(title: String) = Row(
    Modifier.fillMaxWidth().padding(vertical = 14.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
) {
    Text(title, color = Color(0xFF333333), style = MaterialTheme.typography.bodyLarge)
    // The arrow has a null description because it only decorates the title; the auto-mirrored icon
    // flips direction in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFCCCCCC))
}
