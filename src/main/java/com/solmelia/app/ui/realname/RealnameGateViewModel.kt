/*
 * Decides whether an action may run now or must wait for real-name verification. runWithGate
 * fetches user info; when needsRealnamePrompt returns true it stores the action and raises the
 * prompt, otherwise it runs the action at once. confirmPrompt only hides the prompt, so the stored
 * action stays until runPendingAction or dismissPrompt clears it.
 */
package com.solmelia.app.ui.realname

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.util.needsRealnamePrompt
import com.solmelia.app.util.resolveRealnameHint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 校验实名模式并续接原有目标 action */
class RealnameGateViewModel : BaseViewModel() {

    private val session = ServiceLocator.session
    private val userRepo = ServiceLocator.userRepository

    private val _state = MutableStateFlow(RealnameGateUiState())
    val state: StateFlow<RealnameGateUiState> = _state.asStateFlow()

    private var pendingAction: (() -> Unit)? = null

    fun runWithGate(action: () -> Unit) {
        // Logged-out users skip the check and the action runs straight away.
        if (!session.isLoggedIn()) {
            action()
            return
        }
        // 校验进行中时忽略重复调用
        if (_state.value.checking) return
        viewModelScope.launch {
            _state.value = _state.value.copy(checking = true)
            try {
                // A failed fetch becomes null and is still passed to needsRealnamePrompt, so what
                // happens on a fetch error depends on that function.
                val data = runCatching { userRepo.getUserInfo() }.getOrNull()
                if (needsRealnamePrompt(data)) {
                    // Only the latest gated action is kept, and a later prompt overwrites it.
                    pendingAction = action
                    _state.value = _state.value.copy(
                        checking = false,
                        showPrompt = true,
                        hint = resolveRealnameHint(data)
                    )
                    return@launch
                }
                _state.value = _state.value.copy(checking = false)
                action()
            } catch (_: Exception) {
                _state.value = _state.value.copy(checking = false)
                action()
            }
        }
    }

    fun confirmPrompt() {
        _state.value = _state.value.copy(showPrompt = false)
    }

    fun dismissPrompt() {
        pendingAction = null
        _state.value = _state.value.copy(showPrompt = false)
    }

    fun runPendingAction() {
        // Runs the action at most once, because it is cleared after it is invoked.
        pendingAction?.invoke()
        pendingAction = null
    }
}
