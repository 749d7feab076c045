package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.NoticeItem
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 消息通知 VM。
 *
 * 分页：page / pageSize=20；打开详情时写入 [NoticeDetailCache] 并标记已读。
 */
class NoticeViewModel : BaseViewModel() {

    private val repo = ServiceLocator.noticeRepository
    private val pageSize = 20
    private var page = 1
    private var loading = false

    private val _state = MutableStateFlow(NoticeUiState())
    val state: StateFlow<NoticeUiState> = _state.asStateFlow()

    init { load(reset = true) }

    /** 下拉刷新：回第1页重新加载。 */
    fun refresh() = load(reset = true)

    /** 触底加载更多。 */
    fun loadMore() {
        if (loading || !_state.value.hasMore) return
        load(reset = false)
    }

    /**
     * The detail page reads the item from the cache. An unread notice is marked read on the
     * server, then locally, so the dot disappears when the user comes back.
     */
    fun onOpenDetail(item: NoticeItem) {
        NoticeDetailCache.put(item)
        val id = item.id ?: return
        if (item.read) return
        viewModelScope.launch {
            try {
                repo.markRead(id)
                _state.value = _state.value.copy(
                    list = _state.value.list.map { if (it.id == id) it.copy(isRead = 1) else it },
                )
            } catch (_: Exception) {
                // The notice stays unread and is marked again on the next open.
            }
        }
    }

    private fun load(reset: Boolean) {
        // Only one request runs at a time.
        if (loading) return
        loading = true
        val prevPage = page
        if (reset) {
            page = 1
            _state.value = _state.value.copy(refreshing = !_state.value.initialLoading)
        }
        viewModelScope.launch {
            try {
                val data = repo.getNoticeList(page, pageSize)
                val items = data.list ?: emptyList()
                val merged = if (reset) items else _state.value.list + items
                // The server's hasMore wins; without it, a full page means more.
                val hasMore = data.pagination?.hasMore ?: (items.size >= pageSize)
                if (items.isNotEmpty()) page += 1
                _state.value = _state.value.copy(
                    list = merged,
                    refreshing = false,
                    initialLoading = false,
                    hasMore = hasMore,
                )
            } catch (e: Exception) {
                handleError(e)
                page = prevPage
                _state.value = _state.value.copy(refreshing = false, initialLoading = false)
            } finally {
                loading = false
            }
        }
    }
}
