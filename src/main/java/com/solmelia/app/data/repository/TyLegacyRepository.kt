/*
 * Wraps the remote Ty endpoints used for desktop provisioning. Each suspend method runs inside
 * call from BaseRepository, gets the token and user id from requireAuth, and passes them to
 * ApiService along with any zone or org ids. The list lookups unwrap the response and turn a
 * missing list into an empty one. createUserV3 and createDesktopV3 send request objects instead,
 * and plansForProduct reads an already fetched product without making a request.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.TyCreateDesktopV3Request
import com.solmelia.app.data.remote.dto.TyCreateUserV3Request
import com.solmelia.app.data.remote.dto.TyDesktopPlan
import com.solmelia.app.data.remote.dto.TyDesktopProduct
import com.solmelia.app.data.remote.dto.TyMemberUserStatus
import com.solmelia.app.data.remote.dto.TyOrg
import com.solmelia.app.data.remote.dto.TyResourcePool
import com.solmelia.app.data.remote.dto.TySubnet
import com.solmelia.app.data.remote.dto.TyZoneImage
import com.solmelia.app.data.remote.ensureSuccess
import com.solmelia.app.data.remote.unwrap

class TyLegacyRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    suspend fun getResourcePools(): List<TyResourcePool> = call {
        val (token, userId) = requireAuth()
        // A response whose list is null gives an empty list, so callers of these lookups never get
        // null.
        api.getTyResourcePools(token, userId).unwrap().list ?: emptyList()
    }

    suspend fun getDesktopProducts(): List<TyDesktopProduct> = call {
        val (token, userId) = requireAuth()
        api.getTyDesktopProducts(token, userId).unwrap().list ?: emptyList()
    }

    suspend fun getImagesByZone(tyZoneId: String): List<TyZoneImage> = call {
        val (token, userId) = requireAuth()
        api.getTyImagesByZone(token, userId, tyZoneId).unwrap().list ?: emptyList()
    }

    suspend fun getSubnetsByZone(tyZoneId: String): List<TySubnet> = call {
        val (token, userId) = requireAuth()
        api.getTySubnetsByZone(token, userId, tyZoneId).unwrap().list ?: emptyList()
    }

    suspend fun getOrgs(tyZoneId: String): List<TyOrg> = call {
        val (token, userId) = requireAuth()
        api.getTyOrgs(token, userId, tyZoneId).unwrap().list ?: emptyList()
    }

    suspend fun getMemberUserStatus(tyZoneId: String, orgOid: String): TyMemberUserStatus = call {
        val (token, userId) = requireAuth()
        // Unlike the list lookups, this returns the unwrapped status object as is, with no empty
        // default.
        api.getTyMemberUserStatus(token, userId, tyZoneId, orgOid).unwrap()
    }

    suspend fun createUserV3(tyZoneId: String, orgOid: String, userName: String? = null) = call {
        val (token, userId) = requireAuth()
        // userId must be decimal digits, since toInt throws NumberFormatException otherwise; a
        // name that is null or blank after trimming is sent as null.
        val response = api.createTyUserV3(
            TyCreateUserV3Request(
                token,
                userId.toInt(),
                tyZoneId,
                orgOid,
                userName?.trim()?.takeIf { it.isNotBlank() }
            )
        )
        val payload = response.data
        // An existing or already provisioned user counts as success even with a non-zero code
        val ready = payload?.pubUserOidReady == true || payload?.alreadyExists == true || payload?.duplicate == true
        // For example, code 3 with duplicate true returns normally, while code 3 with every flag
        // false or null goes to ensureSuccess.
        if (!(ready || response.code == 0)) response.ensureSuccess()
    }

    suspend fun createDesktopV3(
        tyZoneId: String,
        productId: Int,
        planId: Int,
        imageOid: String,
        subnetOid: String
    ) = call {
        val (token, userId) = requireAuth()
        // Unlike createUserV3, no payload flag can accept a non-success response here.
        api.createTyDesktopV3(
            TyCreateDesktopV3Request(
                token,
                userId.toInt(),
                tyZoneId,
                productId,
                planId,
                imageOid,
                subnetOid
            )
        ).ensureSuccess()
    }

    /**
     * A null product and a product whose plans are null both give an empty list.
     */
    fun plansForProduct(product: TyDesktopProduct?): List<TyDesktopPlan> = product?.plans ?: emptyList()
}
