/*
 * Holds the agreement text for the about screen. openProtocol fetches content by type into the
 * protocol flow, and dismiss sets the flow back to null, which means nothing is open.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.repository.AgreementRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.auth.ProtocolContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 关于我们：协议正文复用 [AgreementRepository]。 */
class AboutViewModel : BaseViewModel() {

    private val repo = ServiceLocator.agreementRepository

    private val _protocol = MutableStateFlow<ProtocolContent?>(null)
    val protocol: StateFlow<ProtocolContent?> = _protocol.asStateFlow()

    fun openProtocol(type: String, title: String) {
        viewModelScope.launch {
            // Any failure in the repository call becomes the fixed failure text instead of
            // propagating, so the flow still receives a ProtocolContent.
            val content = runCatching { repo.getContent(type) }.getOrDefault("加载失败")
            _protocol.value = ProtocolContent(title, content.ifBlank { "暂无内容" })
        }
    }

    fun dismiss() { _protocol.value = null }
}
