/*
 * Wraps the cloud computer endpoints of ApiService for the app's screens. Most methods first take
 * the token and user id from requireAuth, then run the request inside the inherited call block.
 * Each method then either unwraps the response data or only checks it with ensureSuccess. The
 * session is the only state the methods share, and this class holds no other fields besides the
 * api. Refunds, renewals and disk expansion each have a preview method and an action method. The
 * Yd and Ty self-service desktops use the same request shape but different endpoints.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.ensureSuccess
import com.solmelia.app.data.remote.unwrap
import com.solmelia.app.data.remote.dto.CloudAllocateRequest
import com.solmelia.app.data.remote.dto.CloudCheckoutData
import com.solmelia.app.data.remote.dto.CloudCheckoutRequest
import com.solmelia.app.data.remote.dto.CloudDiskPreviewRequest
import com.solmelia.app.data.remote.dto.CloudInstanceRequest
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudMemberProductsData
import com.solmelia.app.data.remote.dto.CloudPricePreviewData
import com.solmelia.app.data.remote.dto.CloudRefundApplyResult
import com.solmelia.app.data.remote.dto.CloudRefundPreviewData
import com.solmelia.app.data.remote.dto.CloudRenameRequest
import com.solmelia.app.data.remote.dto.CloudRenewPackage
import com.solmelia.app.data.remote.dto.CloudRenewPackagesRequest
import com.solmelia.app.data.remote.dto.CloudRenewPreviewRequest
import com.solmelia.app.data.remote.dto.CloudSelfLookupData
import com.solmelia.app.data.remote.dto.CloudSelfSessionData
import com.solmelia.app.data.remote.dto.CloudSelfStatusData
import com.solmelia.app.data.remote.dto.CloudTyRenameRequest
import com.solmelia.app.data.remote.dto.CloudYdLabels
import com.solmelia.app.data.remote.dto.IosConfigData
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.MallOrderQueryData
import com.solmelia.app.data.remote.dto.YdAccount
import com.solmelia.app.data.remote.dto.YdPhoneAccount
import com.solmelia.app.data.remote.dto.YdPhoneAssignRequest

/**
 * 云电脑：商品、账号、自助桌面、退订、续费与扩容接口。
 */
class CloudRepository(
    private val api: ApiService,
    session: SessionManager,
) : BaseRepository(session) {

    /**
     * This is a custom getter, so each read asks the session again and sees a login or logout
     * without any refresh.
     */
    val isLoggedIn get() = session.isLoggedIn

    /**
     * Returns the pair only when both values are non-null and non-blank. For example, token "abc"
     * with userId "" gives null. Callers can test for credentials this way without going through
     * requireAuth.
     */
    fun currentAuth(): Pair<String, String>? {
        val token = session.token
        val userId = session.userId
        return if (token.isNullOrBlank() || userId.isNullOrBlank()) null else token to userId
    }

    /**
     * compareByDescending on a Boolean puts groups whose stable is exactly "10" first, and the
     * rest keep ascending id order. For example, ids 3 (stable "10"), 1 and 2 sort as 3, 1, 2. A
     * null list becomes empty.
     */
    suspend fun getGroups(): List<MallGroup> = call {
        val (token, userId) = requireAuth()
        api.getGroupedProductGroups(token, userId).unwrap().list
            .orEmpty()
            .sortedWith(compareByDescending<MallGroup> { it.stable.orEmpty() == "10" }.thenBy { it.id })
    }

    /**
     * A null groupId is sent as 0, and page and pageSize pass through unchanged.
     */
    suspend fun getProducts(groupId: Int?, page: Int, pageSize: Int): CloudMemberProductsData = call {
        val (token, userId) = requireAuth()
        api.getGroupedProducts(
            token = token,
            userId = userId,
            groupId = groupId ?: 0,
            page = page,
            pageSize = pageSize,
        ).unwrap()
    }

    /**
     * Uses the same null-to-0 rule for groupId as getProducts, and sends instanceId as the API's
     * id parameter.
     */
    suspend fun getProductDetail(groupId: Int?, instanceId: Int): CloudMemberProduct = call {
        val (token, userId) = requireAuth()
        api.getGroupedProductDetail(
            token = token,
            userId = userId,
            groupId = groupId ?: 0,
            id = instanceId,
        ).unwrap()
    }

    /**
     * Neither this method nor getYdLabels reads session credentials.
     */
    suspend fun getIosConfig(): IosConfigData = call {
        api.getIosConfig().unwrap()
    }

    /**
     * Builds two maps from code to display name out of the product's ydOptions. Image codes are
     * gathered from every zone, and entries whose resolvedCode is null are dropped. When a code
     * repeats, toMap keeps the last display name. Null ydOptions gives two empty maps.
     */
    suspend fun getYdLabels(productId: Int): CloudYdLabels = call {
        val data = api.getCloudProductDetail(productId).unwrap()
        val opts = data.ydOptions
        val zones = opts?.zoneCodes.orEmpty().mapNotNull { zone ->
            zone.resolvedCode?.let { it to zone.displayName }
        }.toMap()
        val images = opts?.zoneCodes.orEmpty().flatMap { it.imageCodes.orEmpty() }.mapNotNull { img ->
            img.resolvedCode?.let { it to img.displayName }
        }.toMap()
        CloudYdLabels(zoneLabels = zones, imageLabels = images)
    }

    /**
     * Asks only for page 1 with pageSize 100, so at most one page of accounts is returned.
     * getYdPhoneAccounts works the same way.
     */
    suspend fun getYdAccounts(): List<YdAccount> = call {
        val (token, userId) = requireAuth()
        api.getYdAccounts(token = token, userId = userId, page = 1, pageSize = 100).unwrap().list.orEmpty()
    }

    suspend fun getYdPhoneAccounts(): List<YdPhoneAccount> = call {
        val (token, userId) = requireAuth()
        api.getYdPhoneAccounts(token = token, userId = userId, page = 1, pageSize = 100).unwrap().list.orEmpty()
    }

    /**
     * Request bodies carry userId as an Int. userId.toInt() throws NumberFormatException if the
     * stored id is not a decimal integer. Only success is checked; any response data is ignored.
     */
    suspend fun assignYdPhone(instanceId: Int, phoneAccountId: Int): Unit = call {
        val (token, userId) = requireAuth()
        api.assignYdPhone(
            YdPhoneAssignRequest(
                token = token,
                userId = userId.toInt(),
                instanceId = instanceId,
                phoneAccountId = phoneAccountId,
            ),
        ).ensureSuccess()
    }

    /**
     * Sends the instance and the chosen ydUserId positionally in CloudAllocateRequest, and returns
     * nothing once success is confirmed.
     */
    suspend fun allocate(instanceId: Int, ydUserId: String): Unit = call {
        val (token, userId) = requireAuth()
        api.allocateCloudComputer(
            CloudAllocateRequest(token, userId.toInt(), instanceId, ydUserId),
        ).ensureSuccess()
    }

    /**
     * The name is trimmed before it is sent. The result is the server's machineName when it is
     * non-blank, otherwise the trimmed input. For example, "  PC1 " with null data returns "PC1".
     */
    suspend fun rename(instanceId: Int, machineName: String): String = call {
        val (token, userId) = requireAuth()
        val env = api.renameCloudComputer(
            CloudRenameRequest(token, userId.toInt(), instanceId, machineName.trim()),
        )
        env.ensureSuccess()
        env.data?.machineName?.takeIf { it.isNotBlank() } ?: machineName.trim()
    }

    /**
     * Follows the same trim-and-fallback rule as rename, but uses the Ty endpoint and its nickname
     * field.
     */
    suspend fun renameTy(instanceId: Int, nickname: String): String = call {
        val (token, userId) = requireAuth()
        val env = api.renameTyCloudComputer(
            CloudTyRenameRequest(token, userId.toInt(), instanceId, nickname.trim()),
        )
        env.ensureSuccess()
        env.data?.nickname?.takeIf { it.isNotBlank() } ?: nickname.trim()
    }

    /**
     * Status, lookup and session creation return unwrapped data, while reboot and rebuild below
     * only confirm success. Every one of them builds its body with cloudInstanceRequest.
     */
    suspend fun getYdSelfStatus(instanceId: Int): CloudSelfStatusData = call {
        val (token, userId) = requireAuth()
        api.getYdSelfStatus(cloudInstanceRequest(token, userId, instanceId)).unwrap()
    }

    suspend fun lookupYdSelfDevice(instanceId: Int): CloudSelfLookupData = call {
        val (token, userId) = requireAuth()
        api.lookupYdSelfDevice(cloudInstanceRequest(token, userId, instanceId)).unwrap()
    }

    suspend fun createYdSelfSession(instanceId: Int): CloudSelfSessionData = call {
        val (token, userId) = requireAuth()
        api.createYdSelfSession(cloudInstanceRequest(token, userId, instanceId)).unwrap()
    }

    suspend fun rebootYdSelf(instanceId: Int): Unit = call {
        val (token, userId) = requireAuth()
        api.rebootYdSelfDesktop(cloudInstanceRequest(token, userId, instanceId)).ensureSuccess()
    }

    suspend fun rebuildYdSelf(instanceId: Int): Unit = call {
        val (token, userId) = requireAuth()
        api.rebuildYdSelfDesktop(cloudInstanceRequest(token, userId, instanceId)).ensureSuccess()
    }

    /**
     * Mirrors the Yd methods above one-for-one against the Ty endpoints, with identical request
     * bodies.
     */
    suspend fun getTySelfStatus(instanceId: Int): CloudSelfStatusData = call {
        val (token, userId) = requireAuth()
        api.getTySelfStatus(cloudInstanceRequest(token, userId, instanceId)).unwrap()
    }

    suspend fun lookupTySelfDevice(instanceId: Int): CloudSelfLookupData = call {
        val (token, userId) = requireAuth()
        api.lookupTySelfDevice(cloudInstanceRequest(token, userId, instanceId)).unwrap()
    }

    suspend fun createTySelfSession(instanceId: Int): CloudSelfSessionData = call {
        val (token, userId) = requireAuth()
        api.createTySelfSession(cloudInstanceRequest(token, userId, instanceId)).unwrap()
    }

    suspend fun rebootTySelf(instanceId: Int): Unit = call {
        val (token, userId) = requireAuth()
        api.rebootTySelfDesktop(cloudInstanceRequest(token, userId, instanceId)).ensureSuccess()
    }

    suspend fun rebuildTySelf(instanceId: Int): Unit = call {
        val (token, userId) = requireAuth()
        api.rebuildTySelfDesktop(cloudInstanceRequest(token, userId, instanceId)).ensureSuccess()
    }

    /**
     * After success is confirmed, a null data payload is replaced by a non-refundable preview. Its
     * reason is the server msg, or a default notice when msg is also null. So callers always
     * receive a preview object.
     */
    suspend fun previewRefund(instanceId: Int): CloudRefundPreviewData = call {
        val (token, userId) = requireAuth()
        val env = api.previewRefund(token, userId, instanceId)
        env.ensureSuccess()
        env.data ?: CloudRefundPreviewData(refundable = false, reason = env.msg ?: "该产品暂不支持退订")
    }

    /**
     * The message falls back to a default submitted notice when msg is null. data is passed
     * through even when null.
     */
    suspend fun applyRefund(instanceId: Int): CloudRefundApplyResult = call {
        val (token, userId) = requireAuth()
        val env = api.applyRefund(cloudInstanceRequest(token, userId, instanceId))
        env.ensureSuccess()
        CloudRefundApplyResult(
            message = env.msg ?: "退订申请已提交",
            data = env.data,
        )
    }

    /**
     * Shared body builder for per-instance requests. This is where the String user id becomes the
     * Int the request expects.
     */
    private fun cloudInstanceRequest(token: String, userId: String, instanceId: Int) =
        CloudInstanceRequest(token = token, userId = userId.toInt(), instanceId = instanceId)

    /**
     * A null packages field becomes an empty list, so an instance with no offers yields [] rather
     * than null.
     */
    suspend fun getRenewPackages(instanceId: Int): List<CloudRenewPackage> = call {
        val (token, userId) = requireAuth()
        api.getCloudRenewPackages(
            CloudRenewPackagesRequest(token, userId.toInt(), instanceId),
        ).unwrap().packages.orEmpty()
    }

    /**
     * The preview price depends on both the instance and the selected package. The result is
     * returned as unwrapped.
     */
    suspend fun previewRenew(instanceId: Int, packageId: Int): CloudPricePreviewData = call {
        val (token, userId) = requireAuth()
        api.previewCloudRenewPrice(
            CloudRenewPreviewRequest(token, userId.toInt(), instanceId, packageId),
        ).unwrap()
    }

    suspend fun checkoutRenew(instanceId: Int, packageId: Int, payMethod: String): CloudCheckoutData = call {
        val (token, userId) = requireAuth()
        // payChannel is null for "yundou" payment and "app" for every other method. The same rule
        // applies in checkoutDisk.
        api.checkoutCloudRenewOrder(
            CloudCheckoutRequest(
                token = token,
                userId = userId.toInt(),
                instanceId = instanceId,
                packageId = packageId,
                payMethod = payMethod,
                payChannel = if (payMethod == "yundou") null else "app",
            ),
        ).unwrap()
    }

    /**
     * addSize goes to the API exactly as given. This method does no range or zero check.
     */
    suspend fun previewDisk(instanceId: Int, addSize: Int): CloudPricePreviewData = call {
        val (token, userId) = requireAuth()
        api.previewCloudDiskPrice(
            CloudDiskPreviewRequest(token, userId.toInt(), instanceId, addSize),
        ).unwrap()
    }

    /**
     * Matches checkoutRenew except that addSize replaces packageId. Fields not named here keep
     * CloudCheckoutRequest's defaults.
     */
    suspend fun checkoutDisk(instanceId: Int, addSize: Int, payMethod: String): CloudCheckoutData = call {
        val (token, userId) = requireAuth()
        api.checkoutCloudDiskOrder(
            CloudCheckoutRequest(
                token = token,
                userId = userId.toInt(),
                instanceId = instanceId,
                addSize = addSize,
                payMethod = payMethod,
                payChannel = if (payMethod == "yundou") null else "app",
            ),
        ).unwrap()
    }

    /**
     * Unlike the body requests, this call passes userId as the original String alongside the order
     * number.
     */
    suspend fun queryOrder(orderNo: String): MallOrderQueryData = call {
        val (token, userId) = requireAuth()
        api.queryMallOrder(token, userId, orderNo).unwrap()
    }
}
