/*
 * Sets up the gateway PhoneNumberAuthHelper's one-click login page. apply first clears earlier
 * XML, view and privacy registrations. It then routes the switch-account tap to the caller's
 * callback and registers a hook layout whose delegate hides the other-number button once the page
 * view exists. Finally it installs the full AuthUIConfig. The logo comes from app_logo: it is
 * drawn to a bitmap and given rounded corners scaled by screen density.
 */
package com.solmelia.app.auth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.solmelia.app.R

object OneClickAuthUiConfigurator {

    /**
     * Converted to pixels by display density; for example, 32 dp at density 3.0 gives 96 px.
     */
    private const val LOGO_CORNER_RADIUS_DP = 32f

    fun apply(
        context: Context,
        helper: PhoneNumberAuthHelper,
        onSwitchToPasswordLogin: () -> Unit
    ) {
        // The removals come before the new registrations, so after apply the hook layout below is
        // the only XML config this code has registered.
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        helper.removePrivacyAuthRegisterViewConfig()
        helper.removePrivacyRegisterXmlConfig()
        // Only the code argument is inspected, and every other UI event is ignored here.
        helper.setUIClickListener { code, _, _ ->
            // "700001": the switch-login-method button was tapped
            if (code == "700001") {
                onSwitchToPasswordLogin()
            }
        }
        // The delegate's onViewCreated gets the created view. Its rootView is searched so that the
        // lookup covers the whole page, not just the hook layout.
        helper.addAuthRegisterXmlConfig(
            AuthRegisterXmlConfig.Builder()
                .setLayout(
                    R.layout.one_click_auth_hook,
                    object : AbstractPnsViewDelegate() {
                        override fun onViewCreated(view: View) {
                            hideOtherPhoneLoginButton(view.rootView)
                        }
                    }
                )
                .build()
        )
        // The two privacy links use the same URLs that agreementTypeFromUrl maps to "user" and
        // "privacy", together with the protocol action and this app's package name. The logo
        // drawable is rebuilt on each apply call.
        helper.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setLightColor(false)
                .setNavHidden(true)
                .setNavReturnHidden(true)
                .setLogoImgDrawable(roundedLogoDrawable(context))
                .setLogoWidth(108)
                .setLogoHeight(108)
                .setLogoOffsetY(72)
                .setLogoScaleType(ImageView.ScaleType.FIT_CENTER)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(16)
                .setLogBtnBackgroundPath("one_click_login_btn_bg")
                .setLogBtnWidth(300)
                .setLogBtnHeight(50)
                .setLogBtnOffsetY(300)
                .setLogBtnMarginLeftAndRight(36)
                .setSwitchAccText("更多登录方式")
                .setSwitchAccTextColor(Color.parseColor("#3B82F6"))
                .setSwitchAccTextSizeDp(14)
                .setSwitchOffsetY(368)
                .setPrivacyBefore("登录即同意")
                .setAppPrivacyOne("《用户协议》", OneClickAgreementUrls.USER)
                .setAppPrivacyTwo("《隐私协议》", OneClickAgreementUrls.PRIVACY)
                .setProtocolAction(OneClickAgreementUrls.PROTOCOL_ACTION)
                .setPackageName(context.packageName)
                .setPrivacyOneColor(Color.parseColor("#3B82F6"))
                .setPrivacyTwoColor(Color.parseColor("#3B82F6"))
                .setPrivacyThreeColor(Color.parseColor("#3B82F6"))
                .setPrivacyOperatorColor(Color.parseColor("#64748B"))
                .setPrivacyTextSizeDp(12)
                .setPrivacyOffsetY_B(36)
                .setCheckBoxMarginTop(0)
                .setCheckBoxWidth(16)
                .setCheckBoxHeight(16)
                .setProtocolGravity(Gravity.CENTER_VERTICAL)
                .setProtocolLayoutGravity(Gravity.CENTER_VERTICAL)
                .setPageBackgroundPath("one_click_page_bg")
                .setDialogBottom(true)
                .setDialogWidth(360)
                .setDialogHeight(560)
                .setDialogOffsetY(0)
                .setSloganText("未注册号码将自动注册并登录")
                .setSloganTextColor(Color.parseColor("#64748B"))
                .setSloganTextSizeDp(14)
                .setSloganOffsetY(188)
                .setNumberColor(Color.parseColor("#091221"))
                .setNumberSizeDp(28)
                .setNumFieldOffsetY(232)
                .create()
        )
    }

    /**
     * The id is looked up by name at runtime. getIdentifier returns 0 when no such id exists, and
     * then nothing is hidden. A view that is not found under that id is also skipped.
     */
    private fun hideOtherPhoneLoginButton(root: View) {
        val context = root.context
        val tvOtherNumberId = context.resources.getIdentifier(
            "tv_otherNumber",
            "id",
            context.packageName
        )
        if (tvOtherNumberId != 0) {
            root.findViewById<View>(tvOtherNumberId)?.visibility = View.GONE
        }
    }

    private fun roundedLogoDrawable(context: Context): Drawable {
        // If the logo resource cannot be loaded, a transparent placeholder is returned instead of
        // failing.
        val source = AppCompatResources.getDrawable(context, R.drawable.app_logo)
            ?: return ColorDrawable(Color.TRANSPARENT)
        val bitmap = drawableToBitmap(source)
        val radiusPx = LOGO_CORNER_RADIUS_DP * context.resources.displayMetrics.density
        return RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply {
            cornerRadius = radiusPx
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A bitmap drawable with a bitmap is reused as is. Any other drawable, such as a vector,
        // is drawn onto a new ARGB_8888 bitmap at its intrinsic size.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // Drawables without an intrinsic size report -1, so coerceAtLeast(1) keeps createBitmap
        // from getting a non-positive size. Such a drawable ends up as a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds must cover the canvas, otherwise the drawable draws at whatever bounds it
        // already had.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
