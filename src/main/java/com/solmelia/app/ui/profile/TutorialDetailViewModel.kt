/*
 * Loads one tutorial's detail as soon as the view model is created and exposes it as a read-only
 * state flow. The id is read as a string from the saved-state entry "id". load() rejects a
 * non-positive id at once; otherwise it fetches the detail through the repository in
 * viewModelScope. Each outcome replaces the whole state with either the detail or an error.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.repository.SiteRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TutorialDetailViewModel(
    savedStateHandle: SavedStateHandle,
) : BaseViewModel() {

    private val repo: SiteRepository = ServiceLocator.siteRepository
    /**
     * A missing or non-numeric id becomes 0, which load() then rejects: "12" gives 12, while "abc"
     * gives 0.
     */
    private val tutorialId: Int = savedStateHandle.get<String>("id")?.toIntOrNull() ?: 0

    private val _state = MutableStateFlow(TutorialDetailUiState())
    val state: StateFlow<TutorialDetailUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        if (tutorialId <= 0) {
            _state.value = TutorialDetailUiState(loading = false, error = "无效的教程 ID")
            return
        }
        viewModelScope.launch {
            // copy keeps any detail already loaded on screen while a retry runs.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val detail = repo.getTutorialDetail(tutorialId)
                _state.value = TutorialDetailUiState(loading = false, detail = detail)
            } catch (e: Throwable) {
                _state.value = TutorialDetailUiState(
                    loading = false,
                    error = e.message ?: "获取详情失败",
                )
                // The error state is published before the throwable goes to the base class
                // handler.
                handleError(e)
            }
        }
    }
}
