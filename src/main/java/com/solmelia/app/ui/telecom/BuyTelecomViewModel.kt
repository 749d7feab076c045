/*
 * Drives the screen for buying a telecom cloud desktop: load fetches user info, products and
 * resource pools, then selects the first pool, whose zone id drives a second fetch of images,
 * subnets and orgs. All screen data lives in one BuyTelecomUiState held in a MutableStateFlow, and
 * every action replaces it with a copy, so the view only collects state. Selection methods just
 * record indices. submit checks the profile and the resolved selections, then runs the
 * user-readiness step and desktop creation while reporting progress through the same state.
 * dismissProgress closes the progress view afterwards.
 */
package com.solmelia.app.ui.telecom

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.profile.ProfileCreateProgressStatus
import com.solmelia.app.ui.util.isCtccProfileComplete
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BuyTelecomViewModel : BaseViewModel() {
    private val legacyRepo = ServiceLocator.tyLegacyRepository
    private val userRepo = ServiceLocator.userRepository

    private val _state = MutableStateFlow(BuyTelecomUiState())
    /**
     * Counter bumped by each onPoolSelected call. A zone fetch only writes its result if its
     * captured id still equals this value, so a slower response for an earlier pool cannot
     * overwrite a later choice.
     */
    private var poolRequestId = 0
    val state: StateFlow<BuyTelecomUiState> = _state.asStateFlow()

    /**
     * The three fetches run one after another in the same coroutine, so a failure in any of them
     * skips the state update entirely. The catch then reports the error and clears loading,
     * leaving earlier lists as they were.
     */
    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                val info = userRepo.getUserInfo()
                val products = legacyRepo.getDesktopProducts()
                val pools = legacyRepo.getResourcePools()
                _state.value = _state.value.copy(
                    loading = false,
                    products = products,
                    pools = pools,
                    userBalance = info.balance,
                    ctccAccount = info.ctccAccount.orEmpty(),
                    ctccEmail = info.ctccEmail.orEmpty()
                )
                // Starts the zone-dependent fetch for the first pool. If pools is empty or the
                // first pool has no resolved zone id, onPoolSelected returns without touching
                // state.
                onPoolSelected(0)
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun selectProduct(index: Int) {
        // Changing product resets the plan index to 0, so a plan index chosen under the previous
        // product is not carried over.
        _state.value = _state.value.copy(selectedProductIndex = index, selectedPlanIndex = 0)
    }

    fun selectPlan(index: Int) {
        _state.value = _state.value.copy(selectedPlanIndex = index)
    }

    fun onPoolSelected(index: Int) {
        val pool = _state.value.pools.getOrNull(index) ?: return
        val zoneId = pool.resolvedZoneId ?: return
        // Clear the zone-dependent lists until the new zone's data arrives
        _state.value = _state.value.copy(
            images = emptyList(),
            subnets = emptyList(),
            orgs = emptyList(),
            selectedPoolIndex = index,
            selectedImageIndex = 0,
            selectedSubnetIndex = 0,
            selectedOrgIndex = 0
        )
        // Example: selecting pool 1 then pool 2 quickly gives request ids 1 and 2. When the pool 1
        // response arrives, poolRequestId is already 2, so it is dropped.
        val requestId = ++poolRequestId
        viewModelScope.launch {
            try {
                val images = legacyRepo.getImagesByZone(zoneId)
                val subnets = legacyRepo.getSubnetsByZone(zoneId)
                val orgs = legacyRepo.getOrgs(zoneId)
                if (requestId != poolRequestId) return@launch
                // Indices were reset to 0 above, so keeping the current value only matters if the
                // user picked an item while the fetch ran. A single-item list forces index 0.
                _state.value = _state.value.copy(
                    images = images,
                    subnets = subnets,
                    orgs = orgs,
                    selectedImageIndex = if (images.size == 1) 0 else _state.value.selectedImageIndex,
                    selectedSubnetIndex = if (subnets.size == 1) 0 else _state.value.selectedSubnetIndex,
                    selectedOrgIndex = if (orgs.size == 1) 0 else _state.value.selectedOrgIndex
                )
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    fun selectImage(index: Int) {
        _state.value = _state.value.copy(selectedImageIndex = index)
    }

    fun selectSubnet(index: Int) {
        _state.value = _state.value.copy(selectedSubnetIndex = index)
    }

    fun selectOrg(index: Int) {
        _state.value = _state.value.copy(selectedOrgIndex = index)
    }

    fun openCtccDialog() {
        _state.value = _state.value.copy(showCtccDialog = true)
    }

    fun closeCtccDialog() {
        _state.value = _state.value.copy(showCtccDialog = false)
    }

    fun saveCtccProfile(account: String, email: String) {
        viewModelScope.launch {
            try {
                // Local state changes only after this call succeeds, so a failed save keeps the
                // dialog open with the old values.
                userRepo.saveCtccProfile(account, email)
                _state.value = _state.value.copy(ctccAccount = account, ctccEmail = email, showCtccDialog = false)
                toast("资料已保存")
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    fun submit(onSuccess: () -> Unit) {
        val s = _state.value
        // Profile completeness is checked before any selection, and an incomplete profile reopens
        // the dialog instead of submitting.
        if (!isCtccProfileComplete(s.ctccAccount, s.ctccEmail)) {
            _state.value = s.copy(showCtccDialog = true)
            toast("请先完善天翼资料")
            return
        }
        // Each guard stops at the first missing selection or id and shows one toast for it, in
        // this order. No coroutine starts unless every check passes.
        val product = s.selectedProduct ?: return toast("请选择配置")
        val plan = s.selectedPlan ?: return toast("请选择时长")
        val pool = s.selectedPool ?: return toast("请选择资源池")
        val zoneId = pool.resolvedZoneId ?: return toast("资源池无效")
        val image = s.selectedImage ?: return toast("请选择镜像")
        val subnet = s.selectedSubnet ?: return toast("请选择子网")
        val org = s.selectedOrg ?: return toast("请选择部门")
        val productId = product.tyDesktopProductId ?: return toast("商品无效")
        val comboId = plan.id ?: return toast("套餐无效")
        val imageOid = image.imageOid ?: return toast("镜像无效")
        val subnetOid = subnet.subnetOid ?: return toast("子网无效")
        val orgOid = org.orgOid ?: return toast("部门无效")

        viewModelScope.launch {
            _state.value = _state.value.copy(
                submitting = true,
                showProgress = true,
                progressPercent = 8
            )
            try {
                updateProgress("正在检查账号状态", "请稍候…", 20)
                val userStatus = legacyRepo.getMemberUserStatus(zoneId, orgOid)
                // A user is created when the status asks for it or when the user oid is not yet
                // ready. Otherwise the flow goes straight to the desktop step.
                if (userStatus.needCallCreateUser == true || userStatus.pubUserOidReady != true) {
                    updateProgress("正在创建天翼用户", "正在向天翼云提交创建请求…", 40)
                    legacyRepo.createUserV3(zoneId, orgOid)
                    // Poll until the created user becomes ready, up to 200 attempts
                    var ready = false
                    // With 200 attempts and a 1500 ms delay before each, the wait is at least 300
                    // seconds before timing out. A failed status request counts as a not-ready
                    // attempt rather than aborting the loop.
                    for (attempt in 0 until 200) {
                        delay(1500)
                        val status = runCatching { legacyRepo.getMemberUserStatus(zoneId, orgOid) }.getOrNull()
                        if (status?.pubUserOidReady == true) {
                            ready = true
                            break
                        }
                    }
                    if (!ready) throw IllegalStateException("天翼用户创建超时，请稍后重试")
                }
                updateProgress("正在开通云电脑", "云豆扣款中，请稍候…", 75)
                legacyRepo.createDesktopV3(zoneId, productId, comboId, imageOid, subnetOid)
                _state.value = _state.value.copy(
                    submitting = false,
                    progressStatus = ProfileCreateProgressStatus.Success,
                    progressTitle = "开通成功",
                    progressDesc = "天翼云电脑已提交开通，请稍后在「云电脑」页面查看。",
                    progressPercent = 100,
                    successMessage = "开通成功"
                )
            } catch (e: Exception) {
                // Any failure, including the timeout thrown above, lands here. Its message becomes
                // the shown description, and progressPercent keeps the last value reached.
                _state.value = _state.value.copy(
                    submitting = false,
                    progressStatus = ProfileCreateProgressStatus.Failed,
                    progressTitle = "开通失败",
                    progressDesc = e.message ?: "开通失败，请稍后重试"
                )
            }
        }
    }

    /**
     * onSuccess runs only when the last submit ended in Success, and only after the progress view
     * is hidden and the success message cleared.
     */
    fun dismissProgress(onSuccess: () -> Unit) {
        val success = _state.value.progressStatus == ProfileCreateProgressStatus.Success
        _state.value = _state.value.copy(showProgress = false, successMessage = null)
        if (success) onSuccess()
    }

    /**
     * Every intermediate step sets the status to Creating, so the progress view stays in its
     * running state until submit writes Success or Failed.
     */
    private fun updateProgress(title: String, description: String, percent: Int) {
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Creating,
            progressTitle = title,
            progressDesc = description,
            progressPercent = percent
        )
    }
}
