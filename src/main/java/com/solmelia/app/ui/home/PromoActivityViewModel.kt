/*
 * Builds a single promotional page state from promo, mall and wallet repositories and exposes it
 * as a StateFlow. Two independent loads start at construction: the promo chain and the recharge
 * section. Every coroutine updates the same state by copying its latest value, so each load
 * changes only its own fields. Once a promo exists, the promo chain first waits for group names,
 * then starts separate loads for missing minimum prices and invite info.
 */
package com.solmelia.app.ui.home

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 充值配置读取失败时的档位：不预置金额，充值福利区随之隐藏。 */
private val defaultRechargeGiftTiers: List<RechargeTier> = emptyList()

class PromoActivityViewModel : BaseViewModel() {

    private val promoRepo = ServiceLocator.promoRepository
    private val mallRepo = ServiceLocator.mallRepository
    private val walletRepo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(PromoActivityUiState())
    val state: StateFlow<PromoActivityUiState> = _state.asStateFlow()

    // Both loads run at the same time, and their order of completion is not fixed.
    init {
        loadPromo()
        loadRechargeSection()
    }

    fun isLoggedIn(): Boolean = promoRepo.isLoggedIn()

    // Out-of-range indices and the already-selected index are ignored, so the state is not
    // re-emitted for them.
    fun selectGroup(index: Int) {
        val tabs = groupTabs(_state.value)
        if (index !in tabs.indices) return
        if (index == _state.value.selectedGroupIndex) return
        _state.value = _state.value.copy(selectedGroupIndex = index)
    }

    private fun loadPromo() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                val promo = promoRepo.getCurrentPromo()
                // Items whose product id is null are dropped here, so later steps can rely on
                // `product.id` being present.
                val items = (promo?.items.orEmpty())
                    .filter { it.product?.id != null }
                _state.value = _state.value.copy(
                    loading = false,
                    promo = promo,
                    items = items,
                    groups = emptyList(),
                    selectedGroupIndex = 0,
                    minPriceMap = emptyMap(),
                    inviteInfo = null,
                )
                // With no promo, the groups, prices and invite info keep the empty values just
                // set, and none of the three follow-up loads runs.
                if (promo == null) return@launch
                // This call suspends, so groups are in place before the price and invite
                // coroutines start.
                loadGroupNames(items)
                loadMissingMinPrices(items)
                loadInviteInfo()
            } catch (e: Throwable) {
                // This replaces the whole state with defaults, so recharge fields written by
                // `loadRechargeSection` are cleared as well.
                _state.value = PromoActivityUiState(loading = false)
                handleError(e)
            }
        }
    }

    private suspend fun loadGroupNames(items: List<PromoItem>) {
        if (items.isEmpty()) return
        try {
            val groups = mallRepo.getGroups()
            _state.value = _state.value.copy(groups = groups)
        } catch (e: Throwable) {
            // A failed group fetch is absorbed and leaves no tabs; it does not reach
            // `handleError`.
            _state.value = _state.value.copy(groups = emptyList())
        }
    }

    // Looks up the lowest package price for products that came without package info.
    private fun loadMissingMinPrices(items: List<PromoItem>) {
        val pendingIds = items
            .filter { it.packageInfo == null }
            .mapNotNull { it.product?.id }
            .distinct()
        if (pendingIds.isEmpty()) return
        viewModelScope.launch {
            val resolved = mutableMapOf<Int, Double>()
            for (id in pendingIds) {
                // Unparsable prices are skipped. For example, "12.5", "abc" and "9" give 9.0. A
                // failed fetch only skips that id.
                val minPrice = try {
                    mallRepo.getProductDetail(id).resolvedPackages
                        .mapNotNull { it.displayPrice?.toDoubleOrNull() }
                        .minOrNull()
                } catch (e: Throwable) {
                    null
                }
                if (minPrice != null) {
                    resolved[id] = minPrice
                }
            }
            if (resolved.isNotEmpty()) {
                // New prices are merged into the existing map, and a resolved id overwrites its
                // earlier value.
                _state.value = _state.value.copy(minPriceMap = _state.value.minPriceMap + resolved)
            }
        }
    }

    private fun loadInviteInfo() {
        viewModelScope.launch {
            val inviteInfo = try {
                promoRepo.getInviteInfo()
            } catch (e: Throwable) {
                null
            }
            // Invite info is kept only when `enabled` is exactly true; null or false hides it.
            _state.value = _state.value.copy(
                inviteInfo = inviteInfo?.takeIf { it.enabled == true },
            )
        }
    }

    private fun loadRechargeSection() {
        viewModelScope.launch {
            try {
                val cfg = walletRepo.getRechargeConfig()
                val tiers = cfg.resolvedTiers.ifEmpty { walletRepo.getGiftTiers() }
                // A null `rechargePageEnabled` counts as enabled, and an empty `resolvedTiers`
                // falls back to `getGiftTiers`.
                _state.value = _state.value.copy(
                    rechargeEnabled = cfg.rechargePageEnabled != false,
                    giftTiers = tiers,
                )
            } catch (e: Throwable) {
                // On failure the section stays enabled but has no tiers.
                _state.value = _state.value.copy(
                    rechargeEnabled = true,
                    giftTiers = defaultRechargeGiftTiers,
                )
            }
        }
    }
}
