package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.repository.CloudRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.util.isSelfStatusTransient
import com.solmelia.app.ui.util.tySelfStatusKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {

    private val repo: CloudRepository = ServiceLocator.cloudRepository
    private val _state = MutableStateFlow(CloudUiState())
    private var selfRemoteCooldownTickerJob: Job? = null

    // ── Self Remote state ────────────────────────────────────────

    private fun startSelfRemoteCooldownTicker() {
        // Cancel first so only one ticker runs at a time.
        selfRemoteCooldownTickerJob?.cancel()
        val firstWake = nextSelfRemoteCooldownWakeMillis()
        // Nothing is cooling down, so no ticker is started.
        if (firstWake == null) return
        selfRemoteCooldownTickerJob = viewModelScope.launch {
            while (true) {
                val now = System.currentTimeMillis()
                // Ends the ticker once no product with a visible remote button has a cooldown
                // still in the future.
                val wakeAt = nextSelfRemoteCooldownWakeMillis(now) ?: return@launch
                // Floor the wait at one second so a wake time that is already past or only
                // milliseconds away cannot spin the loop; with wakeAt 200 ms ahead, it sleeps 1000
                // ms.
                val delayMs = maxOf(wakeAt - now, 1_000L)
                delay(delayMs)
                val tick = System.currentTimeMillis()
                val pruned = pruneSelfRemoteCooldowns(_state.value.selfRemoteCooldowns, tick)
                setStateIfChanged(_state.value.copy(selfRemoteCooldowns = pruned, nowMillis = tick))
            }
        }
    }

    private fun syncSelfRemoteCooldowns() {
        val previous = _state.value.selfRemoteCooldowns
        val pruned = pruneSelfRemoteCooldowns(previous)
        if (pruned != previous) {
            setStateIfChanged(_state.value.copy(selfRemoteCooldowns = pruned))
        }
    }

    private fun nextSelfRemoteCooldownWakeMillis(
        now: Long = System.currentTimeMillis()
    ): Long? {
        val cooldowns = _state.value.selfRemoteCooldowns
        // Earliest cooldown end among products that show the remote button; other products never
        // wake the ticker.
        return _state.value.products.mapNotNull { product ->
            selfRemoteCooldownUntil(product, cooldowns)
                .takeIf { showRemoteButton(product) && it > now }
        }.minOrNull()
    }

    private fun markSelfRemoteCoolingDown(instanceId: Int, cooldownMillis: Long) {
        val now = System.currentTimeMillis()
        // An instance with no entry starts from a default CloudSelfRemoteState.
        val next = withRemoteCooldown(
            _state.value.selfRemoteCooldowns[instanceId] ?: CloudSelfRemoteState(),
            now = now,
            cooldownMillis = cooldownMillis,
        )
        setStateIfChanged(
            _state.value.copy(
                selfRemoteCooldowns = _state.value.selfRemoteCooldowns + (instanceId to next),
                nowMillis = now,
            )
        )
        startSelfRemoteCooldownTicker()
    }

    private fun transientTySelfProductIds(): List<Int> =
        _state.value.products.mapNotNull { product ->
            product.id?.takeIf {
                // Keeps only tyCloudSelf products in a transient status; products without an id
                // are dropped.
                product.isTyCloudSelf && isSelfStatusTransient(tySelfStatusKey(product.tyCloudInfo))
            }
        }

    private suspend fun refreshTySelfStatus(instanceId: Int) {
        // Errors and null results skip the update.
        val data = runCatching { repo.getTySelfStatus(instanceId) }.getOrNull() ?: return
        applyTySelfStatus(instanceId, data)
    }

    private suspend fun refreshProductItem(instanceId: Int) {
        val existing = _state.value.products.find { it.id == instanceId }
        val active = _state.value.activeGroupId
        // Group id comes from the existing item, then the active group, then 0.
        val groupId = existing?.let { resolveCloudDetailGroupId(it, active) }
            ?: active
            ?: 0
        // A failed or empty detail request leaves the state untouched.
        val detail = runCatching { repo.getProductDetail(groupId, instanceId) }.getOrNull() ?: return
        setStateIfChanged(_state.value.copy(products = _state.value.products.map { current ->
            if (current.id != instanceId) return@map current
            // Keeps the previous object when the merged item is equal to it.
            mergeProductDetail(current, detail).enrichFromGroup(active).preserveIfUnchanged(current)
        }))
        // The product list changed, so drop expired cooldowns and restart the ticker for the new
        // earliest end.
        syncSelfRemoteCooldowns()
        startSelfRemoteCooldownTicker()
    }

    /** Returns the previous instance when the refreshed item is equal to it. */
    private fun CloudMemberProduct.preserveIfUnchanged(previous: CloudMemberProduct): CloudMemberProduct =
        if (this == previous) previous else this

    /**
     * Detail values win; a null detail field falls back to the current item, so detail.cpu null
     * with item.cpu 4 gives 4. Fields not listed here are taken from detail as is, nulls included.
     */
    internal fun mergeProductDetail(
        item: CloudMemberProduct,
        detail: CloudMemberProduct
    ): CloudMemberProduct = detail.copy(
        id = detail.id ?: item.id,
        productId = detail.productId ?: item.productId,
        groupId = detail.groupId ?: item.groupId,
        productGroupId = detail.productGroupId ?: item.productGroupId,
        productName = detail.productName ?: item.productName,
        renewPackages = detail.renewPackages ?: item.renewPackages,
        cpu = detail.cpu ?: item.cpu,
        ram = detail.ram ?: item.ram,
        memory = detail.memory ?: item.memory,
        sysDisk = detail.sysDisk ?: item.sysDisk,
        disk = detail.disk ?: item.disk,
        order = detail.order ?: item.order,
        product = detail.product ?: item.product,
        ydPhoneInfo = detail.ydPhoneInfo ?: item.ydPhoneInfo,
        ydInfo = detail.ydInfo ?: item.ydInfo,
        tyCloudInfo = detail.tyCloudInfo ?: item.tyCloudInfo,
        thirdFields = detail.thirdFields ?: item.thirdFields,
        exceptionReason = detail.exceptionReason ?: item.exceptionReason,
        openType = detail.openType ?: item.openType,
        apiChannel = detail.apiChannel ?: item.apiChannel,
        canAddDiskFlag = detail.canAddDiskFlag ?: item.canAddDiskFlag,
        dataDiskText = detail.dataDiskText ?: item.dataDiskText,
        dataDiskGb = detail.dataDiskGb ?: item.dataDiskGb,
        extraDataDiskGb = detail.extraDataDiskGb ?: item.extraDataDiskGb,
    )

}
