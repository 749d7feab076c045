/*
 * Declares the Retrofit contract for the app's remote calls. Each suspend function becomes one
 * HTTP request whose relative path is resolved against the base URL of the Retrofit instance that
 * creates this interface. The response body is converted into ApiEnvelope, typed by the DTO the
 * caller expects. Calls made for a user carry token and user_id as query parameters, as form
 * fields, or inside a request body object. Several flows span more than one method and share DTOs,
 * such as the mall coupon, preview, checkout, pay and query sequence, and the lookup, session,
 * status, reboot and rebuild calls repeated for free-trial, yd and ty desktops. Nullable
 * parameters left null are dropped from the request rather than sent empty.
 */
package com.solmelia.app.data.remote

import com.solmelia.app.data.remote.dto.AccountCancelApplyRequest
import com.solmelia.app.data.remote.dto.AccountCancelNoticeData
import com.solmelia.app.data.remote.dto.AccountCancelStatusData
import com.solmelia.app.data.remote.dto.AgreementsData
import com.solmelia.app.data.remote.dto.AppVersionData
import com.solmelia.app.data.remote.dto.BalanceLogsData
import com.solmelia.app.data.remote.dto.CheckinInfoData
import com.solmelia.app.data.remote.dto.CloudAllocateRequest
import com.solmelia.app.data.remote.dto.CloudCheckoutData
import com.solmelia.app.data.remote.dto.CloudCheckoutRequest
import com.solmelia.app.data.remote.dto.CloudDiskPreviewRequest
import com.solmelia.app.data.remote.dto.CloudInstanceRequest
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudMemberProductsData
import com.solmelia.app.data.remote.dto.CloudPricePreviewData
import com.solmelia.app.data.remote.dto.CloudProductDetail
import com.solmelia.app.data.remote.dto.CloudRefundApplyData
import com.solmelia.app.data.remote.dto.CloudRefundPreviewData
import com.solmelia.app.data.remote.dto.CloudRenameData
import com.solmelia.app.data.remote.dto.CloudRenameRequest
import com.solmelia.app.data.remote.dto.CloudRenewPackagesData
import com.solmelia.app.data.remote.dto.CloudRenewPackagesRequest
import com.solmelia.app.data.remote.dto.CloudRenewPreviewRequest
import com.solmelia.app.data.remote.dto.CloudSelfLookupData
import com.solmelia.app.data.remote.dto.CloudSelfSessionData
import com.solmelia.app.data.remote.dto.CloudSelfStatusData
import com.solmelia.app.data.remote.dto.CloudShopAlipayData
import com.solmelia.app.data.remote.dto.CloudShopInfoData
import com.solmelia.app.data.remote.dto.CloudShopOrdersData
import com.solmelia.app.data.remote.dto.CloudShopProductsData
import com.solmelia.app.data.remote.dto.CloudShopPurchaseData
import com.solmelia.app.data.remote.dto.CloudShopPurchaseRequest
import com.solmelia.app.data.remote.dto.CloudShopWithdrawData
import com.solmelia.app.data.remote.dto.CloudShopWithdrawRequest
import com.solmelia.app.data.remote.dto.CloudShopWithdrawalsData
import com.solmelia.app.data.remote.dto.CloudTyRenameRequest
import com.solmelia.app.data.remote.dto.CreateRechargeOrderData
import com.solmelia.app.data.remote.dto.CreateRechargeOrderRequest
import com.solmelia.app.data.remote.dto.CtccProfileSaveRequest
import com.solmelia.app.data.remote.dto.CustomerServiceData
import com.solmelia.app.data.remote.dto.FreeTrialDeskRequest
import com.solmelia.app.data.remote.dto.FreeTrialInfoData
import com.solmelia.app.data.remote.dto.GiftTiersData
import com.solmelia.app.data.remote.dto.HdLaunchTicketData
import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.InviteRecordsData
import com.solmelia.app.data.remote.dto.IosConfigData
import com.solmelia.app.data.remote.dto.LoginData
import com.solmelia.app.data.remote.dto.MallCheckoutData
import com.solmelia.app.data.remote.dto.MallCheckoutRequest
import com.solmelia.app.data.remote.dto.MallCouponData
import com.solmelia.app.data.remote.dto.MallCouponValidateRequest
import com.solmelia.app.data.remote.dto.MallGroupsData
import com.solmelia.app.data.remote.dto.MallOrderQueryData
import com.solmelia.app.data.remote.dto.MallPayRequest
import com.solmelia.app.data.remote.dto.MallPreviewPriceData
import com.solmelia.app.data.remote.dto.MallPreviewPriceRequest
import com.solmelia.app.data.remote.dto.MallProduct
import com.solmelia.app.data.remote.dto.MallProductsData
import com.solmelia.app.data.remote.dto.MarketingCategoriesData
import com.solmelia.app.data.remote.dto.MarketingDetail
import com.solmelia.app.data.remote.dto.MarketingListData
import com.solmelia.app.data.remote.dto.MyOrderDetail
import com.solmelia.app.data.remote.dto.MyOrderListData
import com.solmelia.app.data.remote.dto.NoticeListData
import com.solmelia.app.data.remote.dto.OneClickConfigData
import com.solmelia.app.data.remote.dto.ProductsStatsData
import com.solmelia.app.data.remote.dto.PromoCurrentData
import com.solmelia.app.data.remote.dto.PublicKeyData
import com.solmelia.app.data.remote.dto.QueryRechargeOrderData
import com.solmelia.app.data.remote.dto.QueryRechargeOrderRequest
import com.solmelia.app.data.remote.dto.RealnameVerifyRequest
import com.solmelia.app.data.remote.dto.RechargeConfigData
import com.solmelia.app.data.remote.dto.RedeemExchangeData
import com.solmelia.app.data.remote.dto.RedeemExchangeRequest
import com.solmelia.app.data.remote.dto.RedeemValidateData
import com.solmelia.app.data.remote.dto.RegisterOptionsData
import com.solmelia.app.data.remote.dto.SiteNavigationListData
import com.solmelia.app.data.remote.dto.SitePopupsData
import com.solmelia.app.data.remote.dto.SiteSplashData
import com.solmelia.app.data.remote.dto.TutorialCategoriesData
import com.solmelia.app.data.remote.dto.TutorialDetail
import com.solmelia.app.data.remote.dto.TutorialListData
import com.solmelia.app.data.remote.dto.TyAccountCreateData
import com.solmelia.app.data.remote.dto.TyAccountCreateRequest
import com.solmelia.app.data.remote.dto.TyAccountSyncRequest
import com.solmelia.app.data.remote.dto.TyAccountsData
import com.solmelia.app.data.remote.dto.TyCreateDesktopV3Request
import com.solmelia.app.data.remote.dto.TyCreateUserV3Data
import com.solmelia.app.data.remote.dto.TyCreateUserV3Request
import com.solmelia.app.data.remote.dto.TyDesktopProduct
import com.solmelia.app.data.remote.dto.TyListData
import com.solmelia.app.data.remote.dto.TyManualCheckoutData
import com.solmelia.app.data.remote.dto.TyManualPayRequest
import com.solmelia.app.data.remote.dto.TyManualProductsData
import com.solmelia.app.data.remote.dto.TyManualPurchaseRequest
import com.solmelia.app.data.remote.dto.TyMemberUserStatus
import com.solmelia.app.data.remote.dto.TyOrg
import com.solmelia.app.data.remote.dto.TyResourcePool
import com.solmelia.app.data.remote.dto.TySubnet
import com.solmelia.app.data.remote.dto.TyZoneImage
import com.solmelia.app.data.remote.dto.UnreadCountData
import com.solmelia.app.data.remote.dto.UserInfoData
import com.solmelia.app.data.remote.dto.VoidData
import com.solmelia.app.data.remote.dto.WxAppConfigData
import com.solmelia.app.data.remote.dto.WxAppLoginData
import com.solmelia.app.data.remote.dto.YdAccountCreateRequest
import com.solmelia.app.data.remote.dto.YdAccountsData
import com.solmelia.app.data.remote.dto.YdPhoneAccountCreateRequest
import com.solmelia.app.data.remote.dto.YdPhoneAccountsData
import com.solmelia.app.data.remote.dto.YdPhoneAssignRequest

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * This is an anonymous GET with no parameters, so it can run before any account or session
     * exists.
     */
    @GET("system/registerOptions")
    suspend fun getRegisterOptions(): ApiEnvelope<RegisterOptionsData>

    /**
     * This call is form-encoded with a single mobile field and takes no session. The same mobile
     * is later sent to register along with a code field.
     */
    @POST("sms/sendRegisterCode")
    @FormUrlEncoded
    suspend fun sendRegisterCode(@Field("mobile") mobile: String): ApiEnvelope<VoidData>

    @POST("auth/register")
    @FormUrlEncoded
    suspend fun register(
        @Field("mobile") mobile: String,
        @Field("code") code: String,
        @Field("password") password: String,
        @Field("client_type") clientType: String,
        @Field("inviter_id") inviterId: Int? = null,
    ): ApiEnvelope<LoginData>

    /**
     * client_type is a required field here, as it is in register, oneClickLogin and wxAppLogin.
     * The credentials go as form fields, not query parameters.
     */
    @POST("auth/login")
    @FormUrlEncoded
    suspend fun login(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("client_type") clientType: String,
    ): ApiEnvelope<LoginData>

    @GET("auth/public-key")
    suspend fun getPublicKey(): ApiEnvelope<PublicKeyData>

    /**
     * platform defaults to the literal Android. Kotlin fills in the default at the call site, so
     * any caller that omits it sends platform=Android.
     */
    @GET("auth/one-click-config")
    suspend fun getOneClickConfig(@Query("platform") platform: String = "Android"): ApiEnvelope<OneClickConfigData>

    /**
     * Only access_token and client_type are sent as form fields. The reply is the same LoginData
     * that password login returns.
     */
    @POST("auth/one-click-login")
    @FormUrlEncoded
    suspend fun oneClickLogin(
        @Field("access_token") accessToken: String,
        @Field("client_type") clientType: String,
    ): ApiEnvelope<LoginData>

    /**
     * The session pair goes as form fields in the request body rather than as query parameters,
     * unlike most read endpoints here.
     */
    @POST("auth/logout")
    @FormUrlEncoded
    suspend fun logout(
        @Field("token") token: String,
        @Field("user_id") userId: String,
        @Field("client_type") clientType: String,
    ): ApiEnvelope<VoidData>

    @GET("site/popups")
    suspend fun getSitePopups(
        @Query("client_type") clientType: String,
        @Query("token") token: String? = null,
        @Query("user_id") userId: String? = null,
    ): ApiEnvelope<SitePopupsData>

    /**
     * channel is required alongside client_type, so the splash lookup always carries both. The
     * session pair is optional, as in getSitePopups.
     */
    @GET("site/splash/current")
    suspend fun getCurrentSplash(
        @Query("channel") channel: String,
        @Query("client_type") clientType: String,
        @Query("token") token: String? = null,
        @Query("user_id") userId: String? = null,
    ): ApiEnvelope<SiteSplashData>

    @GET("site/navigations")
    suspend fun getSiteNavigations(
        @Query("client_type") clientType: String,
        @Query("token") token: String? = null,
        @Query("user_id") userId: String? = null,
    ): ApiEnvelope<SiteNavigationListData>

    /**
     * This hits system/getAgreements with no parameters, a different path from getAgreements
     * below, although both return AgreementsData. Picking one over the other changes the URL, not
     * the parsed type.
     */
    @GET("system/getAgreements")
    suspend fun getAgreementsSnapshot(): ApiEnvelope<AgreementsData>

    /**
     * type is optional. When it is null, no type parameter is sent and the request carries no
     * filter.
     */
    @GET("system/agreements")
    suspend fun getAgreements(
        @Query("type") type: String? = null,
    ): ApiEnvelope<AgreementsData>

    @GET("system/ios-config")
    suspend fun getIosConfig(): ApiEnvelope<IosConfigData>

    /**
     * page and page_size are passed through unchanged, with no defaults. categoryId is omitted
     * when null, so the list is unfiltered. getTutorialList uses exactly the same parameter shape.
     */
    @GET("site/marketing")
    suspend fun getMarketingList(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
        @Query("category_id") categoryId: Int? = null,
    ): ApiEnvelope<MarketingListData>

    /**
     * The envelope payload is MarketingDetail itself rather than a list wrapper, and id is the
     * only key. getTutorialDetail works the same way for tutorials.
     */
    @GET("site/marketing-detail")
    suspend fun getMarketingDetail(
        @Query("id") id: Int,
    ): ApiEnvelope<MarketingDetail>

    @GET("site/marketing-categories")
    suspend fun getMarketingCategories(): ApiEnvelope<MarketingCategoriesData>

    @GET("site/tutorials")
    suspend fun getTutorialList(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
        @Query("category_id") categoryId: Int? = null,
    ): ApiEnvelope<TutorialListData>

    @GET("site/tutorial-detail")
    suspend fun getTutorialDetail(
        @Query("id") id: Int,
    ): ApiEnvelope<TutorialDetail>

    @GET("site/tutorial-categories")
    suspend fun getTutorialCategories(): ApiEnvelope<TutorialCategoriesData>

    @GET("site/customer-service")
    suspend fun getCustomerService(): ApiEnvelope<CustomerServiceData>

    /**
     * The installed version_code is sent as an Int query parameter. Any comparison between the
     * returned AppVersionData and the local build happens in the caller, not here.
     */
    @GET("site/app-version/latest")
    suspend fun getLatestAppVersion(@Query("version_code") versionCode: Int): ApiEnvelope<AppVersionData>

    @GET("system/wx-app-config")
    suspend fun getWxAppConfig(): ApiEnvelope<WxAppConfigData>

    @GET("system/accountCancelNotice")
    suspend fun getAccountCancelNotice(): ApiEnvelope<AccountCancelNoticeData>

    /**
     * This reads cancellation state with the session pair in the query. applyAccountCancel posts a
     * body but returns the same AccountCancelStatusData, so both results can feed one status view.
     */
    @GET("auth/account-cancel-status")
    suspend fun getAccountCancelStatus(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<AccountCancelStatusData>

    @POST("auth/account-cancel-apply")
    suspend fun applyAccountCancel(@Body body: AccountCancelApplyRequest): ApiEnvelope<AccountCancelStatusData>

    /**
     * type is nullable. Left null, it is omitted and the log is not filtered by type. page and
     * page_size have no defaults, so every caller chooses its own page size.
     */
    @GET("user/balance-logs")
    suspend fun getBalanceLogs(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
        @Query("type") type: Int? = null,
    ): ApiEnvelope<BalanceLogsData>

    /**
     * The invite, check-in and free-trial info reads all take only the session pair as query
     * parameters. Invite records add the same required paging as the other paged lists.
     */
    @GET("invite/info")
    suspend fun getInviteInfo(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<InviteInfoData>

    @GET("invite/records")
    suspend fun getInviteRecords(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<InviteRecordsData>

    @GET("checkin/info")
    suspend fun getCheckinInfo(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<CheckinInfoData>

    @GET("free-trial/info")
    suspend fun getFreeTrialInfo(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<FreeTrialInfoData>

    /**
     * All three free-trial desk calls post the same FreeTrialDeskRequest. They reuse the
     * CloudSelfSessionData, CloudSelfStatusData and CloudSelfLookupData payloads that the yd-self
     * and ty-self endpoints also return, so code reading those types serves all three desktop
     * families.
     */
    @POST("free-trial/desk/session")
    suspend fun createFreeTrialDeskSession(@Body body: FreeTrialDeskRequest): ApiEnvelope<CloudSelfSessionData>

    /**
     * Status is fetched with POST and a body rather than a GET. Its inputs therefore travel inside
     * FreeTrialDeskRequest, not in the query string.
     */
    @POST("free-trial/status")
    suspend fun getFreeTrialStatus(@Body body: FreeTrialDeskRequest): ApiEnvelope<CloudSelfStatusData>

    @POST("free-trial/desk/lookup")
    suspend fun lookupFreeTrialDesk(@Body body: FreeTrialDeskRequest): ApiEnvelope<CloudSelfLookupData>

    /**
     * Validation is a GET with the code in the query string next to the session pair.
     * exchangeRedeemCode is a separate POST whose inputs live in RedeemExchangeRequest.
     */
    @GET("redeem/validate")
    suspend fun validateRedeemCode(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("code") code: String,
    ): ApiEnvelope<RedeemValidateData>

    @POST("redeem/exchange")
    suspend fun exchangeRedeemCode(@Body body: RedeemExchangeRequest): ApiEnvelope<RedeemExchangeData>

    /**
     * No session parameters are sent. A null groupId drops group_id, so the product list is not
     * filtered by group.
     */
    @GET("product/list")
    suspend fun getMallProducts(
        @Query("group_id") groupId: Int? = null,
    ): ApiEnvelope<MallProductsData>

    /**
     * timestamp defaults to System.currentTimeMillis(), evaluated anew for each call. Two calls
     * made one millisecond apart therefore send _t values that differ by 1, giving distinct URLs,
     * and any HTTP cache keyed on the full URL will miss. getCloudProductDetail reads the same
     * product/detail path but parses the payload as CloudProductDetail instead of MallProduct.
     */
    @GET("product/detail")
    suspend fun getMallProductDetail(
        @Query("product_id") productId: Int,
        @Query("_t") timestamp: Long = System.currentTimeMillis(),
    ): ApiEnvelope<MallProduct>

    /**
     * Only client_type is sent, with no session. getGroupedProductGroups returns the same
     * MallGroupsData on the member side.
     */
    @GET("product/groups")
    suspend fun getMallGroups(
        @Query("client_type") clientType: String,
    ): ApiEnvelope<MallGroupsData>

    /**
     * Both the session pair and a fresh _t per call are sent, so each promotion request has a
     * unique URL for that user.
     */
    @GET("promo/current")
    suspend fun getPromoCurrent(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("_t") timestamp: Long = System.currentTimeMillis(),
    ): ApiEnvelope<PromoCurrentData>

    /**
     * The mall purchase runs through validateMallCoupon, previewMallPrice, checkoutMallOrder,
     * payMallOrder and then queryMallOrder by order_no. Each step is its own request with its own
     * DTO, and nothing here enforces their order, so the caller must sequence them.
     */
    @POST("coupon/validate")
    suspend fun validateMallCoupon(@Body body: MallCouponValidateRequest): ApiEnvelope<MallCouponData>

    @POST("product/preview-price")
    suspend fun previewMallPrice(@Body body: MallPreviewPriceRequest): ApiEnvelope<MallPreviewPriceData>

    /**
     * checkoutMallOrder and payMallOrder both return MallCheckoutData. One code path can therefore
     * handle the payment hand-off from either call.
     */
    @POST("order/checkout")
    suspend fun checkoutMallOrder(@Body body: MallCheckoutRequest): ApiEnvelope<MallCheckoutData>

    @POST("order/pay")
    suspend fun payMallOrder(@Body body: MallPayRequest): ApiEnvelope<MallCheckoutData>

    /**
     * This looks up one order by order_no together with the session pair. getMyOrderDetail takes
     * the same three parameters but returns MyOrderDetail.
     */
    @GET("order/query")
    suspend fun queryMallOrder(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("order_no") orderNo: String,
    ): ApiEnvelope<MallOrderQueryData>

    /**
     * The refund preview is a GET keyed on an Int instance_id. applyRefund posts a
     * CloudInstanceRequest, the same body type the yd-self and ty-self calls use.
     */
    @GET("refund/preview")
    suspend fun previewRefund(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("instance_id") instanceId: Int,
    ): ApiEnvelope<CloudRefundPreviewData>

    @POST("refund/apply")
    suspend fun applyRefund(@Body body: CloudInstanceRequest): ApiEnvelope<CloudRefundApplyData>

    /**
     * payStatus is a nullable String. When it is null, pay_status is omitted and the order list is
     * not filtered by payment state.
     */
    @GET("order/list")
    suspend fun getMyOrders(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
        @Query("pay_status") payStatus: String? = null,
    ): ApiEnvelope<MyOrderListData>

    @GET("order/detail")
    suspend fun getMyOrderDetail(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("order_no") orderNo: String,
    ): ApiEnvelope<MyOrderDetail>

    /**
     * The cloud-bean-shop methods mix anonymous and session calls. The product list takes only
     * paging; info, alipay, orders and withdrawals need token and user_id as query parameters;
     * purchase and withdraw carry their data in request bodies.
     */
    @GET("cloud-bean-shop/info")
    suspend fun getCloudShopInfo(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<CloudShopInfoData>

    @GET("cloud-bean-shop/alipay")
    suspend fun getCloudShopAlipay(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<CloudShopAlipayData>

    /**
     * Product paging needs no session, so the catalogue can be listed before sign-in.
     */
    @GET("cloud-bean-shop/products")
    suspend fun getCloudShopProducts(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<CloudShopProductsData>

    @POST("cloud-bean-shop/purchase")
    suspend fun cloudShopPurchase(@Body body: CloudShopPurchaseRequest): ApiEnvelope<CloudShopPurchaseData>

    @GET("cloud-bean-shop/orders")
    suspend fun getCloudShopOrders(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<CloudShopOrdersData>

    @POST("cloud-bean-shop/withdraw")
    suspend fun cloudShopWithdraw(@Body body: CloudShopWithdrawRequest): ApiEnvelope<CloudShopWithdrawData>

    @GET("cloud-bean-shop/withdrawals")
    suspend fun getCloudShopWithdrawals(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<CloudShopWithdrawalsData>

    /**
     * Notices are paged with the session pair in the query. The unread count uses the same pair
     * without paging.
     */
    @GET("member/notices")
    suspend fun getNoticeList(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<NoticeListData>

    @GET("member/notices/unread-count")
    suspend fun getNoticeUnreadCount(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<UnreadCountData>

    /**
     * This call is form-encoded, so token, user_id and the notice id all go in the request body
     * rather than the URL.
     */
    @POST("member/notices/read")
    @FormUrlEncoded
    suspend fun markNoticeRead(
        @Field("token") token: String,
        @Field("user_id") userId: String,
        @Field("id") id: Int,
    ): ApiEnvelope<VoidData>

    /**
     * The reset flow pairs sendResetCode with resetPassword through the same mobile. Neither takes
     * a session, so both work while signed out.
     */
    @POST("sms/sendResetCode")
    @FormUrlEncoded
    suspend fun sendResetCode(@Field("mobile") mobile: String): ApiEnvelope<VoidData>

    @POST("auth/reset-password")
    @FormUrlEncoded
    suspend fun resetPassword(
        @Field("mobile") mobile: String,
        @Field("code") code: String,
        @Field("password") password: String,
    ): ApiEnvelope<VoidData>

    /**
     * nickName and avatarUrl keep camelCase field names on the wire, unlike the snake_case fields
     * elsewhere, and each is omitted when null. The reply is WxAppLoginData rather than the
     * LoginData used by the other sign-in calls.
     */
    @POST("auth/wx-app-login")
    @FormUrlEncoded
    suspend fun wxAppLogin(
        @Field("code") code: String,
        @Field("client_type") clientType: String,
        @Field("nickName") nickName: String? = null,
        @Field("avatarUrl") avatarUrl: String? = null,
    ): ApiEnvelope<WxAppLoginData>

    @GET("member/products/stats")
    suspend fun getProductsStats(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<ProductsStatsData>

    /**
     * The path ends in .php but is still a relative path, resolved against the base URL like every
     * other path here.
     */
    @POST("user/save_ctcc_profile.php")
    suspend fun saveCtccProfile(@Body body: CtccProfileSaveRequest): ApiEnvelope<VoidData>

    @POST("auth/realname-verify")
    suspend fun realnameVerify(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Body body: RealnameVerifyRequest,
    ): ApiEnvelope<VoidData>

    @GET("auth/user-info")
    suspend fun getUserInfo(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<UserInfoData>

    /**
     * tab defaults to all and sits before the required page and page_size. A caller that skips tab
     * must therefore pass page and page_size by name. A null groupId omits group_id.
     */
    @GET("member/products")
    suspend fun getCloudMemberProducts(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("tab") tab: String = "all",
        @Query("group_id") groupId: Int? = null,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<CloudMemberProductsData>

    @GET("member/grouped-products/groups")
    suspend fun getGroupedProductGroups(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<MallGroupsData>

    /**
     * This has the same shape as getCloudMemberProducts, but group_id is required and the route
     * differs. Both return CloudMemberProductsData.
     */
    @GET("member/grouped-products")
    suspend fun getGroupedProducts(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("group_id") groupId: Int,
        @Query("tab") tab: String = "all",
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<CloudMemberProductsData>

    /**
     * This fetches one member product by id. getGroupedProductDetail adds a required group_id, and
     * both return CloudMemberProduct.
     */
    @GET("member/products/detail")
    suspend fun getCloudMemberProductDetail(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("id") id: Int,
    ): ApiEnvelope<CloudMemberProduct>

    @GET("member/grouped-products/detail")
    suspend fun getGroupedProductDetail(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("group_id") groupId: Int,
        @Query("id") id: Int,
    ): ApiEnvelope<CloudMemberProduct>

    /**
     * This shares the product/detail path and the per-call _t value with getMallProductDetail.
     * Only the parsed payload type differs.
     */
    @GET("product/detail")
    suspend fun getCloudProductDetail(
        @Query("product_id") productId: Int,
        @Query("_t") timestamp: Long = System.currentTimeMillis(),
    ): ApiEnvelope<CloudProductDetail>

    /**
     * Cloud disk purchase and renewal run in parallel. Both previews return CloudPricePreviewData,
     * and both checkouts take CloudCheckoutRequest and return CloudCheckoutData. Renewal adds
     * getCloudRenewPackages as an extra step.
     */
    @POST("member/yd-disk/preview-price")
    suspend fun previewCloudDiskPrice(@Body body: CloudDiskPreviewRequest): ApiEnvelope<CloudPricePreviewData>

    @POST("order/renew/packages")
    suspend fun getCloudRenewPackages(@Body body: CloudRenewPackagesRequest): ApiEnvelope<CloudRenewPackagesData>

    @POST("order/renew/preview-price")
    suspend fun previewCloudRenewPrice(@Body body: CloudRenewPreviewRequest): ApiEnvelope<CloudPricePreviewData>

    @POST("member/yd-disk/checkout")
    suspend fun checkoutCloudDiskOrder(@Body body: CloudCheckoutRequest): ApiEnvelope<CloudCheckoutData>

    @POST("order/renew/checkout")
    suspend fun checkoutCloudRenewOrder(@Body body: CloudCheckoutRequest): ApiEnvelope<CloudCheckoutData>

    /**
     * The yd account and yd phone account lists are paged with the session pair in the query.
     * Their create, allocate, assign and rename actions post body DTOs instead.
     */
    @GET("member/yd-accounts")
    suspend fun getYdAccounts(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<YdAccountsData>

    @POST("member/yd-allocate")
    suspend fun allocateCloudComputer(@Body body: CloudAllocateRequest): ApiEnvelope<VoidData>

    @POST("member/yd-accounts/create")
    suspend fun createYdAccount(@Body body: YdAccountCreateRequest): ApiEnvelope<VoidData>

    @POST("member/yd-rename")
    suspend fun renameCloudComputer(@Body body: CloudRenameRequest): ApiEnvelope<CloudRenameData>

    @GET("member/yd-phone-accounts")
    suspend fun getYdPhoneAccounts(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<YdPhoneAccountsData>

    @POST("member/yd-phone-assign")
    suspend fun assignYdPhone(@Body body: YdPhoneAssignRequest): ApiEnvelope<VoidData>

    @POST("member/yd-phone-accounts/create")
    suspend fun createYdPhoneAccount(@Body body: YdPhoneAccountCreateRequest): ApiEnvelope<VoidData>

    /**
     * Every yd-self call posts CloudInstanceRequest. Lookup, session and status each return their
     * own payload type, while reboot and rebuild return VoidData. The ty-self calls further down
     * mirror these paths one for one.
     */
    @POST("member/yd-self/lookup")
    suspend fun lookupYdSelfDevice(@Body body: CloudInstanceRequest): ApiEnvelope<CloudSelfLookupData>

    @POST("member/yd-self/session")
    suspend fun createYdSelfSession(@Body body: CloudInstanceRequest): ApiEnvelope<CloudSelfSessionData>

    @POST("member/yd-self/status")
    suspend fun getYdSelfStatus(@Body body: CloudInstanceRequest): ApiEnvelope<CloudSelfStatusData>

    @POST("member/yd-self/reboot")
    suspend fun rebootYdSelfDesktop(@Body body: CloudInstanceRequest): ApiEnvelope<VoidData>

    @POST("member/yd-self/rebuild")
    suspend fun rebuildYdSelfDesktop(@Body body: CloudInstanceRequest): ApiEnvelope<VoidData>

    @GET("member/ty-accounts")
    suspend fun getTyAccounts(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<TyAccountsData>

    /**
     * Creating and syncing ty accounts both return TyAccountCreateData, so one handler can process
     * either result.
     */
    @POST("member/ty-accounts/create")
    suspend fun createTyAccount(@Body body: TyAccountCreateRequest): ApiEnvelope<TyAccountCreateData>

    @POST("member/ty-accounts/sync")
    suspend fun syncTyAccounts(@Body body: TyAccountSyncRequest): ApiEnvelope<TyAccountCreateData>

    /**
     * The manual ty products are paged without a session. tyManualPurchase,
     * tyManualCreateAlipayOrder and tyManualCreateWxOrder all return TyManualCheckoutData, and the
     * two payment creators take the same TyManualPayRequest.
     */
    @GET("ty_manual/products.php")
    suspend fun getTyManualProducts(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiEnvelope<TyManualProductsData>

    @POST("ty_manual/purchase.php")
    suspend fun tyManualPurchase(@Body body: TyManualPurchaseRequest): ApiEnvelope<TyManualCheckoutData>

    @POST("ty_manual/create_alipay_order.php")
    suspend fun tyManualCreateAlipayOrder(@Body body: TyManualPayRequest): ApiEnvelope<TyManualCheckoutData>

    @POST("ty_manual/create_wx_order.php")
    suspend fun tyManualCreateWxOrder(@Body body: TyManualPayRequest): ApiEnvelope<TyManualCheckoutData>

    @POST("member/ty-rename")
    suspend fun renameTyCloudComputer(@Body body: CloudTyRenameRequest): ApiEnvelope<CloudRenameData>

    /**
     * This needs ty_zone_id and org_oid as Strings. That zone key is the same one sent to
     * getTyOrgs, getTySubnetsByZone and getTyImagesByZone.
     */
    @GET("ty/member_ty_user_status.php")
    suspend fun getTyMemberUserStatus(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("ty_zone_id") tyZoneId: String,
        @Query("org_oid") orgOid: String,
    ): ApiEnvelope<TyMemberUserStatus>

    @POST("member/ty-self/lookup")
    suspend fun lookupTySelfDevice(@Body body: CloudInstanceRequest): ApiEnvelope<CloudSelfLookupData>

    @POST("member/ty-self/status")
    suspend fun getTySelfStatus(@Body body: CloudInstanceRequest): ApiEnvelope<CloudSelfStatusData>

    /**
     * Each ty setup lookup below returns TyListData parameterised by its item type. Resource pools
     * and desktop products need only the session pair, while orgs, subnets and images are also
     * filtered by ty_zone_id.
     */
    @GET("ty/resource_pools.php")
    suspend fun getTyResourcePools(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<TyListData<TyResourcePool>>

    @GET("ty/orgs.php")
    suspend fun getTyOrgs(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("ty_zone_id") tyZoneId: String,
    ): ApiEnvelope<TyListData<TyOrg>>

    @GET("ty/subnets_by_zone.php")
    suspend fun getTySubnetsByZone(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("ty_zone_id") tyZoneId: String,
    ): ApiEnvelope<TyListData<TySubnet>>

    @GET("ty/images_by_zone.php")
    suspend fun getTyImagesByZone(
        @Query("token") token: String,
        @Query("user_id") userId: String,
        @Query("ty_zone_id") tyZoneId: String,
    ): ApiEnvelope<TyListData<TyZoneImage>>

    @GET("ty/desktop_products.php")
    suspend fun getTyDesktopProducts(
        @Query("token") token: String,
        @Query("user_id") userId: String,
    ): ApiEnvelope<TyListData<TyDesktopProduct>>

    /**
     * This returns TyCreateUserV3Data, whereas createTyDesktopV3, declared next, returns only
     * VoidData.
     */
    @POST("ty/create_user_v3.php")
    suspend fun createTyUserV3(@Body body: TyCreateUserV3Request): ApiEnvelope<TyCreateUserV3Data>

    @POST("ty/create_desktop_v3.php")
    suspend fun createTyDesktopV3(@Body body: TyCreateDesktopV3Request): ApiEnvelope<VoidData>

    @POST("member/ty-self/session")
    suspend fun createTySelfSession(@Body body: CloudInstanceRequest): ApiEnvelope<CloudSelfSessionData>

    @POST("member/ty-self/reboot")
    suspend fun rebootTySelfDesktop(@Body body: CloudInstanceRequest): ApiEnvelope<VoidData>

    @POST("member/ty-self/rebuild")
    suspend fun rebuildTySelfDesktop(@Body body: CloudInstanceRequest): ApiEnvelope<VoidData>

    /**
     * Annotation order does not matter to Retrofit. Like logout, this call is form-encoded, and
     * the url goes as a field next to the session pair.
     */
    @FormUrlEncoded
    @POST("auth/hd-launch-ticket")
    suspend fun createHdLaunchTicket(
        @Field("token") token: String,
        @Field("user_id") userId: String,
        @Field("url") url: String,
    ): ApiEnvelope<HdLaunchTicketData>

    /**
     * The recharge config and gift tiers are anonymous GETs. Creating and querying a recharge
     * order are both POSTs with bodies, so querying order state here is a POST rather than a GET
     * like queryMallOrder.
     */
    @GET("pay/recharge-config")
    suspend fun getRechargeConfig(): ApiEnvelope<RechargeConfigData>

    @POST("pay/create-recharge-order")
    suspend fun createRechargeOrder(@Body body: CreateRechargeOrderRequest): ApiEnvelope<CreateRechargeOrderData>

    @GET("pay/recharge-gift-tiers")
    suspend fun getRechargeGiftTiers(): ApiEnvelope<GiftTiersData>

    @POST("pay/query-recharge-order")
    suspend fun queryRechargeOrder(@Body body: QueryRechargeOrderRequest): ApiEnvelope<QueryRechargeOrderData>
}
