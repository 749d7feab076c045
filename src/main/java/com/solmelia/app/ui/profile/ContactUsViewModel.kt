/*
 * Keeps the contact-us screen's state in one StateFlow: tutorial categories, a paged tutorial list
 * for the selected category, and busy flags for refresh, paging and the online-service action.
 * Construction loads categories and then the first page, refresh repeats that pair, selectCategory
 * reloads page one, and loadMore appends the next page. Every list request goes through
 * loadTutorials, whose loading flag and generation counter let a reset supersede an in-flight load
 * and drop its stale result. openOnlineService fetches an app id and passes it to
 * wechatAuthManager.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.TutorialCategory
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactUsViewModel : BaseViewModel() {

    private val repo = ServiceLocator.siteRepository
    private val authRepo = ServiceLocator.authRepository
    private val wechatAuthManager = ServiceLocator.wechatAuthManager

    private val pageSize = 10
    private var page = 1
    private var loading = false
    /**
     * Bumped by each list load; a response is applied only while its generation is still the
     * latest.
     */
    private var loadGeneration = 0

    private val _state = MutableStateFlow(ContactUsUiState())
    val state: StateFlow<ContactUsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Categories load first so the first list request already has a selectedCategoryId.
            loadCategories()
            loadTutorials(reset = true)
        }
    }

    fun refresh() {
        val current = _state.value
        if (current.initialLoading || current.refreshing || loading) return
        _state.value = current.copy(refreshing = true)
        viewModelScope.launch {
            loadCategories()
            loadTutorials(reset = true)
        }
    }

    fun loadMore() {
        val current = _state.value
        // An empty list means the first page has not arrived, so paging waits for it.
        if (loading || current.initialLoading || current.tutorials.isEmpty() || !current.hasMore) return
        viewModelScope.launch { loadTutorials(reset = false) }
    }

    fun selectCategory(categoryId: Int) {
        val current = _state.value
        if (current.selectedCategoryId == categoryId) return
        _state.value = current.copy(selectedCategoryId = categoryId)
        viewModelScope.launch { loadTutorials(reset = true) }
    }

    fun openOnlineService() {
        if (_state.value.serviceLoading) return
        viewModelScope.launch {
            _state.value = _state.value.copy(serviceLoading = true)
            try {
                val config = authRepo.getWxAppConfig()
                // A null or whitespace-only appid ends up blank and shows the toast instead of
                // launching.
                val appId = config.appid?.trim().orEmpty()
                if (appId.isBlank()) {
                    toast("微信配置不可用，请稍后重试")
                } else {
                    wechatAuthManager.launchMiniProgram(appId)
                }
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                // Runs after success or failure, so serviceLoading never stays set and the action
                // can be retried.
                _state.value = _state.value.copy(serviceLoading = false)
            }
        }
    }

    private suspend fun loadCategories() {
        try {
            // Highest sortOrder first, then lowest id
            val categories =
                repo.getTutorialCategories()
                    .list
                    .orEmpty()
                    .sortedWith(
                        compareByDescending<TutorialCategory> {
                            // A null sortOrder ranks as 0, and a null id sorts after every real id
                            // among equal sortOrders.
                            it.sortOrder ?: 0
                        }.thenBy { it.id ?: Int.MAX_VALUE },
                    )
            // An existing selection survives refreshes; otherwise the first sorted category is
            // chosen, or null when there are none.
            val selectedId = _state.value.selectedCategoryId ?: categories.firstOrNull()?.id
            _state.value =
                _state.value.copy(
                    categories = categories,
                    selectedCategoryId = selectedId,
                )
        } catch (e: Throwable) {
            // Only the categories are cleared; the selected id and the tutorial list stay as they
            // were.
            _state.value = _state.value.copy(categories = emptyList())
            handleError(e)
        }
    }

    private suspend fun loadTutorials(reset: Boolean) {
        // A next-page call made while another load is in flight returns without loading; a reset
        // supersedes the in-flight load, whose result is then discarded.
        if (loading && !reset) return
        loading = true
        val generation = ++loadGeneration
        if (reset) {
            // A reset restarts at page 1 and assumes more pages until the response says otherwise.
            page = 1
            _state.value =
                _state.value.copy(
                    listLoading = true,
                    hasMore = true,
                )
        } else {
            _state.value = _state.value.copy(listLoading = true)
        }
        try {
            val data = repo.getTutorialList(page, pageSize, _state.value.selectedCategoryId)
            // A newer load started during this request, so this result is dropped.
            if (generation != loadGeneration) return
            val newItems = data.list.orEmpty()
            val merged = if (reset) newItems else (_state.value.tutorials + newItems)
            // Without pagination info, a full page implies more pages: with pageSize 10, 7 items
            // gives false.
            val hasMore = data.pagination?.hasMore ?: (newItems.size >= pageSize)
            // The page advances only when items arrive, so an empty response leaves the next
            // loadMore requesting the same page.
            if (newItems.isNotEmpty()) page += 1
            _state.value =
                _state.value.copy(
                    tutorials = merged,
                    initialLoading = false,
                    refreshing = false,
                    listLoading = false,
                    hasMore = hasMore,
                )
        } catch (e: Throwable) {
            if (generation != loadGeneration) return
            if (reset) {
                // A failed reset clears the list, while a failed next page keeps the items already
                // loaded.
                _state.value = _state.value.copy(tutorials = emptyList())
            }
            _state.value =
                _state.value.copy(
                    initialLoading = false,
                    refreshing = false,
                    listLoading = false,
                )
            handleError(e)
        } finally {
            // Only the latest load clears the flag; a superseded load leaves it to the newer one.
            if (generation == loadGeneration) loading = false
        }
    }
}
