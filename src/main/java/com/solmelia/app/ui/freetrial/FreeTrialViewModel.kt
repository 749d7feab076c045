/*
 * Runs the free-trial page. refresh loads trial info from the repository and turns it into a
 * single FreeTrialUiState with one page phase. startTrial checks that the chosen machine is
 * online, creates a desk session, reads the stored auth and emits a one-shot effect that either
 * opens the remote desktop or asks for login. The UI observes state and collects effects
 * separately. The connecting flag in state stops a second start while one is running. Auth errors
 * on either path become RequireLogin instead of general error handling.
 */
package com.solmelia.app.ui.freetrial

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.ApiException
import com.solmelia.app.data.remote.dto.FreeTrialMachine
import com.solmelia.app.data.remote.dto.booleanFromAny
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.remote.RemoteDesktopLaunch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FreeTrialViewModel : BaseViewModel() {
    private val repo = ServiceLocator.freeTrialRepository

    private val _state = MutableStateFlow(FreeTrialUiState())
    val state: StateFlow<FreeTrialUiState> = _state.asStateFlow()

    /**
     * With no replay, up to four effects wait for a slow collector; once the buffer is full,
     * tryEmit returns false and the effect is lost.
     */
    private val _effects = MutableSharedFlow<FreeTrialEffect>(extraBufferCapacity = 4)
    val effects: SharedFlow<FreeTrialEffect> = _effects.asSharedFlow()

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(phase = FreeTrialPagePhase.Loading) }
            try {
                val info = repo.getInfo()
                val channels = info.channels.orEmpty()
                // orEmpty turns a null channel list into an empty one, so a missing list, or one
                // without "app", gives ChannelClosed.
                if (channels.isEmpty() || !channels.contains("app")) {
                    // A fresh state is assigned instead of a copy, so machines, rules and messages
                    // from an earlier load are cleared.
                    _state.value = FreeTrialUiState(
                        phase = FreeTrialPagePhase.ChannelClosed,
                        title = info.title?.trim()?.ifBlank { null } ?: "免费试用",
                    )
                } else if (info.enabled != true) {
                    // A null enabled counts as disabled, because only an explicit true passes.
                    _state.value = FreeTrialUiState(
                        phase = FreeTrialPagePhase.Disabled,
                        title = info.title?.trim()?.ifBlank { null } ?: "免费试用",
                        message = info.message?.trim()?.ifBlank { null } ?: "敬请期待",
                    )
                } else {
                    // Only machines with a trial key are kept; if every machine is filtered out,
                    // the phase becomes EmptyMachines instead of Ready.
                    val machines = info.machines.orEmpty().filter { it.hasTrialKey }
                    _state.value = FreeTrialUiState(
                        phase = if (machines.isEmpty()) {
                            FreeTrialPagePhase.EmptyMachines
                        } else {
                            FreeTrialPagePhase.Ready
                        },
                        title = info.title?.trim()?.ifBlank { null } ?: "免费试用",
                        previewImage = info.previewImage.orEmpty().trim(),
                        rules = info.rules.orEmpty(),
                        machines = machines,
                    )
                }
            } catch (e: Throwable) {
                // The safe cast sends any error that is not an ApiException to handleError.
                if ((e as? ApiException)?.isAuthError == true) {
                    _effects.tryEmit(FreeTrialEffect.RequireLogin)
                } else {
                    handleError(e)
                }
                // A failed load leaves the page disabled instead of stuck loading
                _state.update { current ->
                    if (current.phase == FreeTrialPagePhase.Loading) {
                        current.copy(phase = FreeTrialPagePhase.Disabled)
                    } else current
                }
            }
        }
    }

    fun startTrial(machine: FreeTrialMachine) {
        if (!machine.hasTrialKey) {
            toast("云电脑信息异常")
            return
        }
        // Returns early while an earlier start is still marked as connecting.
        if (_state.value.connecting) return
        viewModelScope.launch {
            _state.update { it.copy(connecting = true) }
            try {
                val lookup = repo.lookupDesk(machine)
                val lookupDevice = lookup.device
                val online = booleanFromAny(lookupDevice?.online)
                val lookupDeviceId = lookupDevice?.deviceId
                // A null online value, for example when the lookup has no device, is treated as
                // online; only an explicit false shows the offline toast.
                if (online != false) {
                    val sessionData = repo.createDeskSession(machine)
                    // A non-null result is a message naming the missing field; it is shown as a
                    // toast and the launch stops.
                    val missingField = sessionData.missingRemoteField(lookupDeviceId)
                    if (missingField != null) {
                        toast(missingField)
                        return@launch
                    }
                    val auth = repo.currentAuth()
                    if (auth == null) {
                        // Unlike refresh, this uses emit, which suspends until there is buffer
                        // space instead of dropping the effect.
                        _effects.emit(FreeTrialEffect.RequireLogin)
                        return@launch
                    }
                    val (accessToken, userId) = auth
                    _effects.emit(
                        FreeTrialEffect.OpenRemote(
                            RemoteDesktopLaunch.fromSessionData(
                                sessionData,
                                sessionData.instanceId ?: machine.instanceId ?: machine.id ?: 0,
                                "yd_cloud_self",
                                accessToken,
                                userId,
                                FreeTrialSessionPath,
                                repo.sessionPayload(machine),
                                lookupDeviceId,
                            ),
                        ),
                    )
                } else {
                    toast("云电脑暂未在线，请稍后再试")
                }
            } catch (c: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as an ordinary error.
                throw c
            } catch (e: Throwable) {
                if ((e as? ApiException)?.isAuthError == true) {
                    _effects.emit(FreeTrialEffect.RequireLogin)
                } else {
                    handleError(e)
                    // When the error carries this exact message, the page is reloaded so its phase
                    // can follow the server's current info.
                    if (e.message == "敬请期待") {
                        refresh()
                    }
                }
            } finally {
                // Runs on every exit, including the early returns and cancellation, so the
                // connecting flag is always cleared.
                _state.update { it.copy(connecting = false) }
            }
        }
    }
}
