/*
 * Holds the read-only state of the home screen: banners, categories with the selected one,
 * articles, popups, splash data, check-in status and loading flags. Every field has a default, so
 * a no-argument instance is valid.
 */
package com.solmelia.app.ui.home

import com.solmelia.app.data.remote.dto.MarketingArticle
import com.solmelia.app.data.remote.dto.MarketingCategory
import com.solmelia.app.data.remote.dto.SiteNavigationItem
import com.solmelia.app.data.remote.dto.SitePopup
import com.solmelia.app.data.remote.dto.SiteSplashData

/**
 * loading defaults to true and the other flags to false, so a fresh state starts out loading; as a
 * data class it can be updated with copy().
 */
data class HomeUiState(
    val banners: List<SiteNavigationItem> = emptyList(),
    val categories: List<MarketingCategory> = emptyList(),
    val selectedCategoryId: Int? = null,
    val articles: List<MarketingArticle> = emptyList(),
    val popups: List<SitePopup> = emptyList(),
    val splash: SiteSplashData? = null,
    val checkinAvailable: Boolean = false,
    val checkinCheckedToday: Boolean = false,
    val checkinUserId: String? = null,
    /** checkin/info 返回的签到活动页地址；经 openActivityH5 带票据打开。 */
    val checkinUrl: String? = null,
    val loading: Boolean = true,
    val articleLoading: Boolean = false,
    val h5Launching: Boolean = false,
)
