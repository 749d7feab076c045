/*
 * Drives the home screen: it loads several independent home sections into one immutable state and
 * turns taps into one-shot effects. refresh fetches six sources in parallel, and each failure only
 * empties or nulls its own section. selectCategory reloads the article list separately, and
 * refresh checks that job so it never overwrites newer articles. The three click handlers share
 * one pattern: check login, reject repeat taps with a busy flag, call the server, then emit
 * Navigate or RequireLogin, or show a toast. Screen data flows through state, while navigation and
 * login requests flow through effects.
 */
package com.solmelia.app.ui.home

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.ApiException
import com.solmelia.app.data.remote.dto.MarketingCategory
import com.solmelia.app.data.repository.AuthRepository
import com.solmelia.app.data.repository.FreeTrialRepository
import com.solmelia.app.data.repository.PromoRepository
import com.solmelia.app.data.repository.SiteRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.navigation.LoginReturnCoordinator
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.navigation.appendAppWebViewParams
import com.solmelia.app.ui.navigation.promoteHashTicketToQuery
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel : BaseViewModel() {

    // Guards against launching the same gate request twice while one is in flight.
    @Volatile
    private var freeTrialGateBusy = false

    /**
     * Set before the launch in openActivityH5 and cleared in its finally block, so a second tap is
     * ignored until the ticket request ends.
     */
    @Volatile
    private var launchH5Busy = false

    /**
     * Same repeat-tap guard as freeTrialGateBusy, used by onPromoActivityClick.
     */
    @Volatile
    private var promoGateBusy = false

    private val repo: SiteRepository = ServiceLocator.siteRepository
    private val authRepo: AuthRepository = ServiceLocator.authRepository
    private val freeTrialRepo: FreeTrialRepository = ServiceLocator.freeTrialRepository
    private val promoRepo: PromoRepository = ServiceLocator.promoRepository

    /**
     * Holds the latest category load; refresh reads isActive on it to decide whether its own
     * article result is stale.
     */
    private var articleJob: Job? = null

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * The extra buffer lets the non-suspending click paths use tryEmit without waiting for a slow
     * collector; with no replay, effects emitted while nothing collects are not kept.
     */
    private val _effects = MutableSharedFlow<HomeEffect>(extraBufferCapacity = 4)
    val effects: SharedFlow<HomeEffect> = _effects.asSharedFlow()

    /**
     * The first load starts as soon as the view model is created.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                // Captured before the requests start, so the later comparison can detect a
                // category switch made while this refresh was loading.
                val categoryId = _state.value.selectedCategoryId
                // Each request is wrapped in runCatching inside its own async, so one failing
                // source yields null or an empty list instead of failing its siblings.
                val bannersD = async { runCatching { repo.getNavigations().list } }
                val categoriesD = async { runCatching { repo.getMarketingCategories().list } }
                val articlesD = async { runCatching { repo.getMarketingList(pageSize = 6, categoryId = categoryId).list } }
                val popupsD = async { runCatching { repo.getPopups().list } }
                val splashD = async { runCatching { repo.getCurrentSplash() } }
                val checkinD = async { runCatching { repo.getCheckinInfo() } }

                val checkinInfo = checkinD.await().getOrNull()
                val articles = articlesD.await().getOrNull().orEmpty()
                val popups = popupsD.await().getOrNull().orEmpty()
                val splash = splashD.await().getOrNull()
                val banners = bannersD.await().getOrNull().orEmpty()
                // Categories sort by sortOrder descending, then id ascending; a null sortOrder
                // counts as 0 and a null id sorts last. Example: (1, id 7), (null, id 3), (1, id
                // 2) becomes (1, 2), (1, 7), (null, 3).
                val categories = categoriesD.await().getOrNull().orEmpty().sortedWith(
                    compareByDescending<MarketingCategory> { it.sortOrder ?: 0 }.thenBy { it.id ?: Int.MAX_VALUE },
                )

                // The copy keeps fields this refresh does not set, such as selectedCategoryId and
                // h5Launching.
                val current = _state.value
                // Example: refresh starts with category 3 and the user picks 5 mid-load, so 5 != 3
                // and this older list is dropped. Articles are also kept when a category job is
                // still running, because its result is about to arrive.
                val keepArticles = current.selectedCategoryId != categoryId || articleJob?.isActive == true
                _state.value = current.copy(
                    banners = banners,
                    categories = categories,
                    articles = if (keepArticles) current.articles else articles,
                    popups = popups,
                    splash = splash,
                    checkinAvailable = checkinInfo?.isAvailableForApp == true,
                    checkinCheckedToday = checkinInfo?.isTodayChecked == true,
                    checkinUrl = checkinInfo?.url,
                    checkinUserId = ServiceLocator.session.userId,
                    loading = false,
                    articleLoading = if (keepArticles) current.articleLoading else false,
                )
            } catch (e: Throwable) {
                // Both flags are cleared so the screen never stays stuck in a loading state after
                // an unexpected failure.
                _state.value = _state.value.copy(loading = false, articleLoading = false)
                handleError(e)
            }
        }
    }

    fun selectCategory(categoryId: Int?) {
        // Selecting the current category again, null included, does nothing and keeps the existing
        // list.
        if (_state.value.selectedCategoryId == categoryId) return
        _state.value = _state.value.copy(selectedCategoryId = categoryId, articleLoading = true)
        // Cancelling the previous load stops an older response from replacing the list for the
        // newer category.
        articleJob?.cancel()
        articleJob = viewModelScope.launch {
            // A cancelled load rethrows instead of clearing articleLoading, which the newer
            // selection has just set to true.
            runCatching { repo.getMarketingList(page = 1, pageSize = 6, categoryId = categoryId).list }
                .onSuccess { list ->
                    _state.value = _state.value.copy(articles = list.orEmpty(), articleLoading = false)
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _state.value = _state.value.copy(articleLoading = false)
                    handleError(e)
                }
        }
    }

    /**
     * Updates only the check-in fields, leaving the rest of the state untouched.
     */
    fun refreshCheckinInfo() {
        viewModelScope.launch {
            runCatching { repo.getCheckinInfo() }
                .onSuccess { info ->
                    _state.value = _state.value.copy(
                        checkinAvailable = info?.isAvailableForApp == true,
                        checkinCheckedToday = info?.isTodayChecked == true,
                        checkinUrl = info?.url,
                        checkinUserId = ServiceLocator.session.userId,
                    )
                }
                .onFailure {
                    // On failure, check-in is hidden, but checkinUserId is still refreshed from the
                    // session.
                    _state.value = _state.value.copy(
                        checkinAvailable = false,
                        checkinCheckedToday = false,
                        checkinUserId = ServiceLocator.session.userId,
                    )
                }
        }
    }

    /**
     * A blank URL is rejected with a toast. A logged-out user is sent to login with the URL
     * remembered. Otherwise a launch ticket is requested and a web view route is emitted.
     */
    fun openActivityH5(targetUrl: String, navTop: Int) {
        val trimmed = targetUrl.trim()
        if (trimmed.isEmpty()) {
            toast("打开活动页失败，请稍后重试")
            return
        }
        if (!ServiceLocator.session.isLoggedIn) {
            // The trimmed URL is registered with the coordinator before the login effect, so the
            // coordinator already holds it when login is requested.
            LoginReturnCoordinator.requestLoginForActivityH5(trimmed)
            _effects.tryEmit(HomeEffect.RequireLogin(null))
            return
        }
        // This check comes after the login check, so logged-out taps never set the flag.
        if (launchH5Busy) return
        launchH5Busy = true
        _state.value = _state.value.copy(h5Launching = true)
        viewModelScope.launch {
            try {
                val rawUrl = authRepo.createHdLaunchTicket(trimmed)
                // The ticket URL is rewritten and then given the web view parameters, including
                // navTop.
                val url = appendAppWebViewParams(promoteHashTicketToQuery(rawUrl), navTop)
                when {
                    url.isBlank() -> toast("打开活动页失败，请稍后重试")
                    else -> _effects.emit(HomeEffect.Navigate(Routes.webView(url, "活动")))
                }
            } catch (e: ApiException) {
                // An auth error from the ticket call is handled like the logged-out branch above.
                if (e.isAuthError) {
                    LoginReturnCoordinator.requestLoginForActivityH5(trimmed)
                    _effects.emit(HomeEffect.RequireLogin(null))
                } else {
                    handleError(e)
                }
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                // The finally block clears the flag and h5Launching on success, failure and
                // cancellation alike.
                launchH5Busy = false
                _state.value = _state.value.copy(h5Launching = false)
            }
        }
    }

    fun onFreeTrialClick() {
        if (!ServiceLocator.session.isLoggedIn) {
            // This path passes "free_trial" in the login effect, while the other two login paths
            // pass null.
            _effects.tryEmit(HomeEffect.RequireLogin("free_trial"))
            return
        }
        if (freeTrialGateBusy) return
        freeTrialGateBusy = true
        viewModelScope.launch {
            try {
                val info = freeTrialRepo.getInfo()
                val channels = info.channels.orEmpty()
                // Example: channels ["web"] with enabled true is locked, and so is ["app"] with
                // enabled null; only a list containing "app" with enabled true navigates.
                val locked = channels.isEmpty() || !channels.contains("app") || info.enabled != true
                if (locked) {
                    toast("敬请期待")
                } else {
                    _effects.emit(HomeEffect.Navigate("free_trial"))
                }
            } catch (e: ApiException) {
                if (e.isAuthError) {
                    _effects.emit(HomeEffect.RequireLogin("free_trial"))
                } else {
                    handleError(e)
                }
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                freeTrialGateBusy = false
            }
        }
    }

    fun onPromoActivityClick() {
        if (!ServiceLocator.session.isLoggedIn) {
            _effects.tryEmit(HomeEffect.RequireLogin(null))
            return
        }
        if (promoGateBusy) return
        promoGateBusy = true
        viewModelScope.launch {
            try {
                // A null current promo shows the toast instead of navigating.
                if (promoRepo.getCurrentPromo() == null) toast("敬请期待") else _effects.emit(HomeEffect.Navigate("promo_activity"))
            } catch (e: ApiException) {
                if (e.isAuthError) _effects.emit(HomeEffect.RequireLogin(null)) else handleError(e)
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                // Cleared in finally so a failed or cancelled request does not block later taps.
                promoGateBusy = false
            }
        }
    }
}
