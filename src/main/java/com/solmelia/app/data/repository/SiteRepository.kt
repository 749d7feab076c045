/*
 * Fetches site content for the app, such as navigation, marketing and tutorial pages, popups, the
 * splash screen, check-in info, customer service and the latest app version, from ApiService,
 * running each request inside the inherited call block. Most methods hand the response envelope to
 * unwrap. getCurrentSplash and checkAppVersion read the envelope code themselves, so a successful
 * response with no data comes back as null. Requests that can be personalised read the token and
 * user id from the shared SessionManager through optionalAuth, which passes them only as a
 * complete pair.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiException
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.AppVersionData
import com.solmelia.app.data.remote.dto.CheckinInfoData
import com.solmelia.app.data.remote.dto.CustomerServiceData
import com.solmelia.app.data.remote.dto.MarketingCategoriesData
import com.solmelia.app.data.remote.dto.MarketingDetail
import com.solmelia.app.data.remote.dto.MarketingListData
import com.solmelia.app.data.remote.dto.SiteNavigationListData
import com.solmelia.app.data.remote.dto.SitePopupsData
import com.solmelia.app.data.remote.dto.SiteSplashData
import com.solmelia.app.data.remote.dto.TutorialCategoriesData
import com.solmelia.app.data.remote.dto.TutorialDetail
import com.solmelia.app.data.remote.dto.TutorialListData
import com.solmelia.app.data.remote.unwrap

class SiteRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {
    suspend fun getNavigations(): SiteNavigationListData = call {
        // For a guest both values are null, so navigation is still requested without credentials
        // instead of failing.
        val (token, userId) = optionalAuth()
        api.getSiteNavigations("app", token, userId).unwrap()
    }

    suspend fun getMarketingCategories(): MarketingCategoriesData = call {
        api.getMarketingCategories().unwrap()
    }

    suspend fun getMarketingList(
        page: Int = 1,
        pageSize: Int = 6,
        categoryId: Int? = null
    ): MarketingListData = call {
        api.getMarketingList(page, pageSize, categoryId).unwrap()
    }

    suspend fun getMarketingDetail(id: Int): MarketingDetail = call {
        api.getMarketingDetail(id).unwrap()
    }

    suspend fun getPopups(): SitePopupsData = call {
        val (token, userId) = optionalAuth()
        api.getSitePopups("app", token, userId).unwrap()
    }

    // The envelope is checked here directly so that missing data is returned as null
    suspend fun getCurrentSplash(channel: String = "app"): SiteSplashData? = call {
        val (token, userId) = optionalAuth()
        val response = api.getCurrentSplash(channel, "app", token, userId)
        // The 401 case is tested before the general non-zero case so that it is raised with the
        // extra third argument, 401, which the other failures do not carry.
        if (response.code == 401) {
            throw ApiException(response.msg ?: "请先登录", response.code, 401)
        }
        if (response.code != 0) {
            throw ApiException(response.msg ?: "请求失败", response.code)
        }
        // Code 0 with missing data yields null instead of an error.
        response.data
    }

    suspend fun getCheckinInfo(): CheckinInfoData? = call {
        val (token, userId) = optionalAuth()
        // Without a complete login this returns null and sends no request. Blank counts as
        // missing, so token "abc" with user id "" gives null.
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            null
        } else {
            // Both values are smart-cast to non-null here because of the check above.
            api.getCheckinInfo(token, userId).unwrap()
        }
    }

    suspend fun getCustomerService(): CustomerServiceData = call {
        api.getCustomerService().unwrap()
    }

    suspend fun getTutorialCategories(): TutorialCategoriesData = call {
        api.getTutorialCategories().unwrap()
    }

    suspend fun getTutorialList(
        page: Int = 1,
        pageSize: Int = 10,
        categoryId: Int? = null
    ): TutorialListData = call {
        api.getTutorialList(page, pageSize, categoryId).unwrap()
    }

    suspend fun getTutorialDetail(id: Int): TutorialDetail = call {
        api.getTutorialDetail(id).unwrap()
    }

    // The envelope is checked here directly so that missing data is returned as null
    suspend fun checkAppVersion(versionCode: Int): AppVersionData? = call {
        // Unlike the splash request, no credentials are sent, only the version code.
        val response = api.getLatestAppVersion(versionCode)
        if (response.code == 401) {
            throw ApiException(response.msg ?: "请先登录", response.code, 401)
        }
        if (response.code != 0) {
            throw ApiException(response.msg ?: "请求失败", response.code)
        }
        response.data
    }

    // Token and user id only when both are present, otherwise a pair of nulls
    private fun optionalAuth(): Pair<String?, String?> {
        val token = session.getToken()
        val userId = session.getUserId()
        // A token without a user id, or the reverse, is dropped entirely and not sent alone.
        return if (token.isNullOrBlank() || userId.isNullOrBlank()) null to null else token to userId
    }
}
