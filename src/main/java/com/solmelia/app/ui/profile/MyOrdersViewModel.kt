/*
 * Drives a paged list of the signed-in user's orders, with a tab filter, expandable order details
 * and a way to pay an unpaid order again. Every list change goes through loadList. It runs one job
 * in listJob and tags it with requestSeq, and a response is applied only while its tag is still
 * the latest and the tab has not changed. Silent first-page refreshes are compared with
 * firstPageSnapshot, so an unchanged result emits nothing new. Product titles collect in
 * orderTitleMap from the list response, with per-order detail calls as a fallback. Payment polls
 * the order status and, once it is paid, starts a silent refresh.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.MyOrderItem
import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.BaseViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MyOrdersViewModel : BaseViewModel() {
    internal val repo = ServiceLocator.mallRepository
    private val session = ServiceLocator.session
    private val _state = MutableStateFlow(MyOrdersUiState())
    val state: StateFlow<MyOrdersUiState> = _state.asStateFlow()
    private val pageSize = 20
    /**
     * Holds the session user whose orders are in state. onPageVisible compares it with the current
     * user to detect an account switch.
     */
    private var loadedUserId: String? = null
    private var listJob: Job? = null
    /**
     * Each load and each account switch increments this counter. A launched load keeps its own
     * value and discards its result once the counter has moved on, which also covers a job that
     * was cancelled too late to stop.
     */
    private var requestSeq = 0
    /**
     * Cleared on an account or tab switch, so the next silent refresh is never mistaken for
     * unchanged.
     */
    private var firstPageSnapshot: OrderPageSnapshot? = null

    fun onPageVisible() {
        val uid = session.userId
        if (loadedUserId != uid) {
            // 登录账号变化时清页面状态，避免残留上一用户的订单列表。
            loadedUserId = uid
            // The counter is bumped as well as the job cancelled, so a response already past its
            // last suspension point cannot write the previous user's orders.
            listJob?.cancel()
            requestSeq++
            firstPageSnapshot = null
            _state.value = MyOrdersUiState()
        }
        // The first visit shows the loading indicator. Later visits refresh the first page
        // silently and replace any running load.
        loadList(
            mode = if (_state.value.initialized) OrderLoadMode.SILENT else OrderLoadMode.INITIAL,
            replaceRunning = true,
        )
    }

    fun switchTab(tab: String) {
        // Reselecting the current tab keeps the list as it is and starts no request.
        if (_state.value.tab == tab) return
        listJob?.cancel()
        firstPageSnapshot = null
        // This resets page, orders and titles to defaults for the new tab. It keeps only a payment
        // still running, so the one-payment-at-a-time guard holds.
        _state.value = MyOrdersUiState(tab = tab, paying = _state.value.paying, payingOrderNo = _state.value.payingOrderNo)
        loadList(OrderLoadMode.INITIAL, replaceRunning = true)
    }

    fun refresh() {
        // 手动下拉刷新会打断正在进行的旧请求。
        loadList(OrderLoadMode.MANUAL_REFRESH, replaceRunning = true)
    }

    fun loadMore() {
        // Skips when the last page reported no more, or when any load is still running, so the
        // same page is not requested twice.
        if (!_state.value.hasMore || listJob?.isActive == true) return
        loadList(OrderLoadMode.LOAD_MORE)
    }

    private fun loadList(mode: OrderLoadMode, replaceRunning: Boolean = false) {
        val running = listJob
        if (running?.isActive == true) {
            // Only loadMore passes false, and its request is then dropped in favour of the running
            // one.
            if (!replaceRunning) return
            listJob?.cancel()
        }
        // 加载更多用当前 page，首次/刷新用第 1 页。
        val cur = _state.value
        // After the first page loads, page is 2, so load more fetches page 2 and then stores 3.
        val targetPage = if (mode == OrderLoadMode.LOAD_MORE) cur.page else 1
        _state.value = when (mode) {
            OrderLoadMode.INITIAL -> cur.copy(loading = true)
            OrderLoadMode.MANUAL_REFRESH -> cur.copy(refreshing = true)
            OrderLoadMode.LOAD_MORE -> cur.copy(loading = true)
            // 静默刷新不展示进度。
            OrderLoadMode.SILENT -> cur
        }
        val seq = ++requestSeq
        // The tab is captured before launch, so a tab switch during the request makes the response
        // be discarded below.
        val requestTab = cur.tab
        listJob = viewModelScope.launch {
            try {
                // A blank tab sends no filter.
                val d = repo.getMyOrders(targetPage, pageSize, requestTab.takeIf { it.isNotBlank() })
                val list = d.list ?: emptyList()
                // Server pagination wins. Without it, a full page means more may exist: 20 items
                // with pageSize 20 gives true, and 7 gives false.
                val hasMore = d.pagination?.hasMore ?: (list.size >= pageSize)
                // Titles are resolved before the staleness check, so detail calls can still run
                // for a response that is then discarded.
                val nextTitleMap = resolveOrderTitles(list, _state.value.orderTitleMap)
                if (seq != requestSeq || _state.value.tab != requestTab) return@launch
                val state = _state.value
                // Merges into the map as it is now, so titles cached meanwhile by toggleDetail
                // stay. Entries from this response win on the same order number.
                val mergedTitleMap = state.orderTitleMap + nextTitleMap
                if (mode == OrderLoadMode.SILENT) {
                    // 首页静默刷新只用于修正状态，不能改变 loadMore 继续请求的页码。
                    val snapshot = OrderPageSnapshot(list, titlesFor(list, mergedTitleMap), hasMore)
                    // When the first page matches the last snapshot, only the progress flags of a
                    // request it replaced are cleared, so an unchanged silent refresh emits nothing
                    // else.
                    if (snapshot == firstPageSnapshot) {
                        _state.value = state.copy(loading = false, refreshing = false)
                        return@launch
                    }
                    // Silent mode leaves page unchanged, so loadMore continues from the page it
                    // had reached.
                    firstPageSnapshot = snapshot
                    _state.value = state.copy(
                        orders = mergeSilentOrderRefresh(list, state.orders),
                        hasMore = hasMore,
                        loading = false,
                        initialized = true,
                        refreshing = false,
                        orderTitleMap = mergedTitleMap,
                    )
                    return@launch
                }
                val combined = if (mode == OrderLoadMode.LOAD_MORE) {
                    // Load more adds the new page to the orders already shown, through
                    // appendDistinctOrders.
                    appendDistinctOrders(state.orders, list)
                } else {
                    if (mode == OrderLoadMode.INITIAL || mode == OrderLoadMode.MANUAL_REFRESH) {
                        // 记录首页快照，供之后的静默刷新比对是否有变化。
                        firstPageSnapshot = OrderPageSnapshot(list, titlesFor(list, mergedTitleMap), hasMore)
                    }
                    list
                }
                // Page becomes the one after the page just fetched, which is 2 after an initial
                // load or a refresh.
                _state.value = state.copy(
                    orders = combined,
                    page = targetPage + 1,
                    hasMore = hasMore,
                    loading = false,
                    initialized = true,
                    refreshing = false,
                    orderTitleMap = mergedTitleMap,
                )
            } catch (e: CancellationException) {
                // Rethrown before the general handler, so a replaced job ends without reporting an
                // error or clearing the progress flags of the load that replaced it.
                throw e
            } catch (e: Exception) {
                // A superseded request's failure is ignored. A silent load's failure only clears
                // the flags and shows nothing.
                if (seq != requestSeq) return@launch
                if (mode != OrderLoadMode.SILENT) handleError(e)
                _state.value = _state.value.copy(loading = false, refreshing = false)
            }
        }
    }

    fun toggleDetail(item: MyOrderItem) {
        val orderNo = item.orderNo ?: return
        val cur = _state.value
        if (cur.expandedOrderNo == orderNo) {
            // Tapping the open order collapses it and drops its detail.
            _state.value = cur.copy(expandedOrderNo = "", orderDetail = null)
            return
        }
        // Opening another order replaces the expanded one, and its old detail is cleared until the
        // new one arrives.
        _state.value = cur.copy(expandedOrderNo = orderNo, orderDetail = null, detailLoading = true)
        viewModelScope.launch {
            try {
                val d = repo.getMyOrderDetail(orderNo)
                val s = _state.value
                // A detail that arrives after its order was collapsed or another was expanded is dropped.
                if (s.expandedOrderNo != orderNo) return@launch
                _state.value = s.copy(
                    orderDetail = d,
                    detailLoading = false,
                    orderTitleMap = cacheTitle(s.orderTitleMap, orderNo, d.displayProductName),
                )
            } catch (e: Exception) {
                if (_state.value.expandedOrderNo != orderNo) return@launch
                handleError(e)
                _state.value = _state.value.copy(detailLoading = false)
            }
        }
    }

    fun retryPay(
        item: MyOrderItem,
        method: String,
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
    ) {
        val orderNo = item.orderNo ?: return
        val cur = _state.value
        // Only one payment runs at a time. switchTab carries these two fields over so the guard
        // survives a tab change.
        if (cur.paying) return
        _state.value = cur.copy(paying = true, payingOrderNo = orderNo)
        viewModelScope.launch {
            try {
                val again = repo.payAgain(orderNo, method)
                // Cloud-bean payment, or a server reply that the order is already paid, needs no
                // payment SDK. Only a short check follows: 3 polls, about 4.5 s.
                if (method == "yundou" || again.isPaid == true) {
                    val paid = pollOrder(orderNo, attempts = 3)
                    if (paid) {
                        _state.value = _state.value.copy(successOrderNo = orderNo)
                        // Replaces any running load so the list picks up the paid status.
                        loadList(OrderLoadMode.SILENT, replaceRunning = true)
                    } else {
                        toast("云豆支付未完成，请稍后刷新查看")
                    }
                    return@launch
                }
                val result: AppPayResult = when (method) {
                    "alipay" -> payAlipay(again.orderStr.orEmpty())
                    "wechat" -> {
                        val wx = again.payParams
                        if (wx == null) {
                            toast("缺少微信支付参数")
                            return@launch
                        }
                        payWechat(wx)
                    }
                    else -> AppPayResult(success = false, message = "暂不支持该支付方式")
                }
                // Cancellation is checked before success, so a cancelled result is never polled.
                if (result.cancelled) {
                    toast(result.message ?: "已取消支付")
                    return@launch
                }
                if (!result.success) {
                    toast(result.message ?: "支付未完成")
                    pollOrder(orderNo, attempts = 2)
                    return@launch
                }
                // The default of 15 polls, with a 1.5 s wait after each unpaid reply, allows about
                // 22.5 s.
                val paid = pollOrder(orderNo)
                if (paid) {
                    _state.value = _state.value.copy(successOrderNo = orderNo)
                    loadList(OrderLoadMode.SILENT, replaceRunning = true)
                } else {
                    toast("查单超时，请稍后查看订单状态")
                }
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Releases the payment guard on every path, including the early returns, errors
                // and cancellation.
                _state.value = _state.value.copy(paying = false, payingOrderNo = null)
            }
        }
    }

    fun dismissSuccess() {
        _state.value = _state.value.copy(successOrderNo = null)
    }

    private suspend fun pollOrder(orderNo: String, attempts: Int = 15): Boolean {
        repeat(attempts) {
            // A failed query counts as one unpaid attempt instead of ending the poll.
            val st = runCatching { repo.queryOrder(orderNo) }.getOrNull()
            if (st?.isPaid == true) return true
            delay(1500)
        }
        return false
    }

    private suspend fun enrichMissingOrderNames(
        orders: List<MyOrderItem>,
        currentMap: Map<String, String>,
    ): Map<String, String> {
        // Orders without a number are skipped. An order counts as missing only if the list gave no
        // product name and none is cached.
        val missing = orders.filter {
            val no = it.orderNo ?: return@filter false
            !it.hasDisplayProductName && currentMap[no] == null
        }
        if (missing.isEmpty()) return currentMap
        // All detail requests run at once, and this waits for every one. Each request catches its
        // own failure and returns null, so one error does not cancel the rest.
        val pairs = coroutineScope {
            missing.map { item ->
                async {
                    val no = item.orderNo ?: return@async null
                    val name = runCatching { repo.getMyOrderDetail(no).displayProductName }.getOrNull()
                    if (name.isNullOrBlank()) null else no to name
                }
            }.awaitAll()
        }
        var next = currentMap
        // Blank or failed names were already dropped. cacheTitle trims each remaining name before
        // adding it.
        pairs.filterNotNull().forEach { (no, name) -> next = cacheTitle(next, no, name) }
        return next
    }

    /** 仅当列表字段缺失时才需要详情兜底。 */
    private fun ordersNeedTitleEnrich(
        orders: List<MyOrderItem>,
        map: Map<String, String>,
    ): Boolean = orders.any { item ->
        val no = item.orderNo ?: return@any false
        // Uses the same test as enrichMissingOrderNames, so that call is made only when it would
        // request something.
        !item.hasDisplayProductName && map[no] == null
    }

    private fun cacheTitle(current: Map<String, String>, orderNo: String, title: String): Map<String, String> {
        val t = title.trim()
        // A blank title keeps the map unchanged. " Tea " is stored as "Tea".
        if (t.isBlank()) return current
        return current + (orderNo to t)
    }

    /** 优先 orders 接口；缺字段再打详情。 */
    private suspend fun resolveOrderTitles(
        orders: List<MyOrderItem>,
        currentMap: Map<String, String>,
    ): Map<String, String> {
        var map = currentMap
        orders.forEach { item ->
            val no = item.orderNo ?: return@forEach
            // First caches every name the list response already carries. Detail calls are then
            // made only for orders still without a title.
            if (item.hasDisplayProductName) map = cacheTitle(map, no, item.displayProductName)
        }
        if (!ordersNeedTitleEnrich(orders, map)) return map
        return enrichMissingOrderNames(orders, map)
    }
}

/** How a list load shows progress and merges its page. */
private enum class OrderLoadMode { INITIAL, SILENT, MANUAL_REFRESH, LOAD_MORE }

/** First page as last loaded, compared by silent refreshes to skip unchanged results. */
private data class OrderPageSnapshot(
    val orders: List<MyOrderItem>,
    val titles: Map<String, String>,
    val hasMore: Boolean,
)
