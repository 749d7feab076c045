/*
 * Loads one marketing detail for the article id read from the saved state and publishes each step
 * through a StateFlow. The init block calls load once, and load is public so it can be called
 * again. Each call replaces the state, so a collector sees loading, then a detail or an error.
 */
package com.solmelia.app.ui.home

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.solmelia.app.data.repository.SiteRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ArticleDetailViewModel(savedStateHandle: SavedStateHandle) : BaseViewModel() {
    private val repo: SiteRepository = ServiceLocator.siteRepository

    /**
     * A missing or non-numeric id becomes 0, which load rejects. For example "42" gives 42, while
     * "abc" or no id gives 0.
     */
    private val articleId: Int = savedStateHandle.get<String>("id")?.toIntOrNull() ?: 0

    private val _state = MutableStateFlow(ArticleDetailUiState())
    val state: StateFlow<ArticleDetailUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Zero or negative ids skip the repository call and at once set a fixed error with loading
        // false.
        if (articleId <= 0) {
            _state.value = ArticleDetailUiState(loading = false, error = "无效的文章 ID")
            return
        }
        viewModelScope.launch {
            // copy keeps any earlier detail on screen during a reload and clears the previous
            // error.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val detail = repo.getMarketingDetail(articleId)
                _state.value = ArticleDetailUiState(loading = false, detail = detail)
            } catch (e: Throwable) {
                // The exception message is shown when present, otherwise a fixed fallback text is
                // used. The error also goes to the base class handler.
                _state.value = ArticleDetailUiState(
                    loading = false,
                    error = e.message ?: "获取详情失败",
                )
                handleError(e)
            }
        }
    }
}
