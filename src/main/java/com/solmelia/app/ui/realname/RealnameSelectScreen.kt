/*
 * Builds the page for choosing a real-name verification type. It shows a notice banner, a tappable
 * personal-verification card and a dialog for entering a name and ID number. The screen reads its
 * state from RealnameSelectViewModel with lifecycle awareness. Tapping the card calls
 * openVerifyDialog, and the dialog is shown whenever state.showVerifyDialog is true. Field edits
 * go back through setRealName and setIdCard, and confirming calls submit with the onVerified
 * callback. While state.submitting is true, the dialog cannot be dismissed and none of its buttons
 * respond.
 */
package com.solmelia.app.ui.realname

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solmelia.app.R
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.subText

/** 个人认证卡片的宽高比 */
private val PersonalAuthCardAspectRatio = 2.6067073f

/**
 * Entry composable for the page. onBack is handed to the scaffold, onVerified is passed unchanged
 * into viewModel.submit, and the default view model comes from the composition's
 * ViewModelStoreOwner.
 */
@Composable
fun RealnameSelectScreen(
    onBack: () -> Unit,
    onVerified: () -> Unit,
    viewModel: RealnameSelectViewModel = viewModel(),
) {
    // Each new state value recomposes both the page and the dialog. collectAsStateWithLifecycle
    // stops collecting while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The same view model instance is handed to MessageHost alongside the page.
    MessageHost(viewModel)
    SubPageScaffold(title = "选择认证类型", onBack = onBack) { contentModifier ->
        Column(
            modifier = contentModifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            // This banner sits above the card and spans the full width, because the Column applies
            // no horizontal padding of its own.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(NoticeBannerBg)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = "注：“企业认证”后可进行变更，但“个人认证”后不可变更。",
                    color = NoticeBannerText,
                    lineHeight = 18.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The card holds no state. A tap only asks the view model to open the dialog, so
            // whether it appears depends entirely on state.showVerifyDialog.
            PersonalAuthCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                onClick = viewModel::openVerifyDialog,
            )
        }
    }

    // The dialog stays in composition only while the flag is true. Closing it depends on the view
    // model turning the flag off after dismissVerifyDialog or submit.
    if (state.showVerifyDialog) {
        RealnameVerifyFormDialog(
            state = state,
            onDismiss = viewModel::dismissVerifyDialog,
            onNameChange = viewModel::setRealName,
            onIdCardChange = viewModel::setIdCard,
            onConfirm = { viewModel.submit(onVerified) },
        )
    }
}

/**
 * 个人认证入口卡片：背景图 + 文字说明。
 */
@Composable
private fun PersonalAuthCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The card's height comes from its width divided by the ratio. For example, a 343dp-wide card
    // (a 375dp screen minus 16dp padding on each side) is about 131.6dp tall. Clipping happens
    // before clickable, so the ripple stays inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(PersonalAuthCardAspectRatio)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image scales to the card's width. Its height therefore matches the card only when
        // the drawable has the same aspect ratio. The image is decorative, so it has no content
        // description.
        Image(
            painter = painterResource(R.drawable.bg_realname_personal_card),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        // This Column is declared after the Image inside the Box, so it is drawn on top of the
        // background.
        Column(
            modifier = Modifier
                .fillMaxSize()
                // 右侧留出较宽的空白，避开背景图右侧区域
                .padding(start = 20.dp, top = 20.dp, end = 108.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "个人认证",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "预估：5分钟",
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The first bullet gets 12dp top spacing to separate it from the title row, and each
            // later bullet uses 6dp.
            AuthBullet("一个身份证仅支持实名1个账号", modifier = Modifier.padding(top = 12.dp))
            AuthBullet("可申请开普票", modifier = Modifier.padding(top = 6.dp))
        }
    }
}

@Composable
private fun AuthBullet(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
    ) {
        // The 7dp top padding places the centre of the 5dp dot at 9.5dp. At default font scale,
        // that is close to the middle of the first 20sp text line.
        Box(
            modifier = Modifier
                .padding(top = 7.dp, end = 8.dp)
                .size(5.dp)
                .background(Color.White.copy(alpha = 0.85f), CircleShape),
        )
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.92f),
            lineHeight = 20.sp,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun RealnameVerifyFormDialog(
    state: RealnameSelectUiState,
    onDismiss: () -> Unit,
    onNameChange: (String) -> Unit,
    onIdCardChange: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    // Passing dismissible = !state.submitting blocks dismissal while a request is running, and the
    // action buttons below are disabled by the same flag.
    AppDialog(
        title = "实名认证",
        onDismiss = onDismiss,
        dismissible = !state.submitting,
        actions = {
            AppDialogActions(
                confirmText = if (state.submitting) "提交中…" else "确认",
                onConfirm = onConfirm,
                dismissText = "取消",
                onDismiss = onDismiss,
                confirmEnabled = !state.submitting,
                dismissEnabled = !state.submitting,
            )
        },
    ) {
        Text(
            text = "根据《网络安全法》《反电信网络诈骗法》相关规定，购买云电脑等相关网络产品需完成实名认证，请您配合，感谢您的理解。",
            color = subText,
            style = MaterialTheme.typography.bodySmall,
        )
        // Both fields are controlled. They display only what state holds, so a typed character
        // appears only after the view model stores it.
        AppTextField(
            value = state.realName,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            label = "姓名",
            singleLine = true,
        )
        // The ID field requests an ASCII keyboard, not a numeric one.
        AppTextField(
            value = state.idCard,
            onValueChange = onIdCardChange,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = "身份证号",
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        )
        // The error line is composed only when errorMessage is non-null, so the dialog's height
        // grows or shrinks as the message appears and disappears.
        state.errorMessage?.let {
            Text(
                text = it,
                color = Color(0xFFDC2626),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * These are the background and text colours of the notice banner at the top of the screen.
 */
private val NoticeBannerBg = Color(0xFFFFF7ED)
private val NoticeBannerText = Color(0xFFF97316)
