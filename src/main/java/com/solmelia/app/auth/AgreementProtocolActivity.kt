/*
 * Shows one agreement page. It reads the "url" and "name" extras, classifies the url as a user or
 * privacy agreement, picks a title, and renders AgreementProtocolScreen inside the app theme.
 */
package com.solmelia.app.auth

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.solmelia.app.R
import com.solmelia.app.ui.theme.YunPcTheme

class AgreementProtocolActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val url = intent.getStringExtra("url").orEmpty()
        val name = intent.getStringExtra("name").orEmpty()
        val agreementType = OneClickAgreementUrls.agreementTypeFromUrl(url)
        // A blank name falls back to a title picked by type. For example, a url containing
        // "/privacy" with no name gives 隐私协议, and an unrecognised url gives the app name.
        val title = name.ifBlank {
            when (agreementType) {
                "user" -> "用户协议"
                "privacy" -> "隐私协议"
                else -> getString(R.string.app_name)
            }
        }
        setContent {
            YunPcTheme {
                // A recognised agreement is passed by type with an empty loadUrl. Only an
                // unrecognised url is forwarded as loadUrl.
                AgreementProtocolScreen(
                    title = title,
                    agreementType = agreementType,
                    loadUrl = if (agreementType != null) "" else url,
                    onBack = { finish() }
                )
            }
        }
    }
}
