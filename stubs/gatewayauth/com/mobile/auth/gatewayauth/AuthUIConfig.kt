/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * Look of the authorisation page. Each Builder setter keeps its value in the config that create()
 * returns; sizes and offsets are dp, null or false means "not set".
 */
class AuthUIConfig private constructor() {
    var statusBarColor: Int? = null
        private set
    var statusBarUIFlag: Int? = null
        private set
    var lightColor: Boolean = false
        private set
    var navHidden: Boolean = false
        private set
    var navReturnHidden: Boolean = false
        private set
    var logoImgDrawable: Drawable? = null
        private set
    var logoWidth: Int? = null
        private set
    var logoHeight: Int? = null
        private set
    var logoOffsetY: Int? = null
        private set
    var logoScaleType: ImageView.ScaleType? = null
        private set
    var logBtnText: String? = null
        private set
    var logBtnTextColor: Int? = null
        private set
    var logBtnTextSizeDp: Int? = null
        private set
    var logBtnBackgroundPath: String? = null
        private set
    var logBtnWidth: Int? = null
        private set
    var logBtnHeight: Int? = null
        private set
    var logBtnOffsetY: Int? = null
        private set
    var logBtnMarginLeftAndRight: Int? = null
        private set
    var switchAccText: String? = null
        private set
    var switchAccTextColor: Int? = null
        private set
    var switchAccTextSizeDp: Int? = null
        private set
    var switchOffsetY: Int? = null
        private set
    var privacyBefore: String? = null
        private set
    var appPrivacyOneName: String? = null
        private set
    var appPrivacyOneUrl: String? = null
        private set
    var appPrivacyTwoName: String? = null
        private set
    var appPrivacyTwoUrl: String? = null
        private set
    var protocolAction: String? = null
        private set
    var packageName: String? = null
        private set
    var privacyOneColor: Int? = null
        private set
    var privacyTwoColor: Int? = null
        private set
    var privacyThreeColor: Int? = null
        private set
    var privacyOperatorColor: Int? = null
        private set
    var privacyTextSizeDp: Int? = null
        private set
    var privacyOffsetY_B: Int? = null
        private set
    var checkBoxMarginTop: Int? = null
        private set
    var checkBoxWidth: Int? = null
        private set
    var checkBoxHeight: Int? = null
        private set
    var protocolGravity: Int? = null
        private set
    var protocolLayoutGravity: Int? = null
        private set
    var pageBackgroundPath: String? = null
        private set
    var dialogBottom: Boolean = false
        private set
    var dialogWidth: Int? = null
        private set
    var dialogHeight: Int? = null
        private set
    var dialogOffsetY: Int? = null
        private set
    var sloganText: String? = null
        private set
    var sloganTextColor: Int? = null
        private set
    var sloganTextSizeDp: Int? = null
        private set
    var sloganOffsetY: Int? = null
        private set
    var numberColor: Int? = null
        private set
    var numberSizeDp: Int? = null
        private set
    var numFieldOffsetY: Int? = null
        private set

    class Builder {
        private val config = AuthUIConfig()

        fun setStatusBarColor(value: Int): Builder = apply { config.statusBarColor = value }
        fun setStatusBarUIFlag(value: Int): Builder = apply { config.statusBarUIFlag = value }
        fun setLightColor(value: Boolean): Builder = apply { config.lightColor = value }
        fun setNavHidden(value: Boolean): Builder = apply { config.navHidden = value }
        fun setNavReturnHidden(value: Boolean): Builder = apply { config.navReturnHidden = value }
        fun setLogoImgDrawable(value: Drawable?): Builder = apply { config.logoImgDrawable = value }
        fun setLogoWidth(value: Int): Builder = apply { config.logoWidth = value }
        fun setLogoHeight(value: Int): Builder = apply { config.logoHeight = value }
        fun setLogoOffsetY(value: Int): Builder = apply { config.logoOffsetY = value }
        fun setLogoScaleType(value: ImageView.ScaleType?): Builder = apply { config.logoScaleType = value }
        fun setLogBtnText(value: String?): Builder = apply { config.logBtnText = value }
        fun setLogBtnTextColor(value: Int): Builder = apply { config.logBtnTextColor = value }
        fun setLogBtnTextSizeDp(value: Int): Builder = apply { config.logBtnTextSizeDp = value }
        fun setLogBtnBackgroundPath(value: String?): Builder = apply { config.logBtnBackgroundPath = value }
        fun setLogBtnWidth(value: Int): Builder = apply { config.logBtnWidth = value }
        fun setLogBtnHeight(value: Int): Builder = apply { config.logBtnHeight = value }
        fun setLogBtnOffsetY(value: Int): Builder = apply { config.logBtnOffsetY = value }
        fun setLogBtnMarginLeftAndRight(value: Int): Builder = apply { config.logBtnMarginLeftAndRight = value }
        fun setSwitchAccText(value: String?): Builder = apply { config.switchAccText = value }
        fun setSwitchAccTextColor(value: Int): Builder = apply { config.switchAccTextColor = value }
        fun setSwitchAccTextSizeDp(value: Int): Builder = apply { config.switchAccTextSizeDp = value }
        fun setSwitchOffsetY(value: Int): Builder = apply { config.switchOffsetY = value }
        fun setPrivacyBefore(value: String?): Builder = apply { config.privacyBefore = value }
        fun setAppPrivacyOne(name: String?, url: String?): Builder = apply {
            config.appPrivacyOneName = name
            config.appPrivacyOneUrl = url
        }
        fun setAppPrivacyTwo(name: String?, url: String?): Builder = apply {
            config.appPrivacyTwoName = name
            config.appPrivacyTwoUrl = url
        }
        fun setProtocolAction(value: String?): Builder = apply { config.protocolAction = value }
        fun setPackageName(value: String?): Builder = apply { config.packageName = value }
        fun setPrivacyOneColor(value: Int): Builder = apply { config.privacyOneColor = value }
        fun setPrivacyTwoColor(value: Int): Builder = apply { config.privacyTwoColor = value }
        fun setPrivacyThreeColor(value: Int): Builder = apply { config.privacyThreeColor = value }
        fun setPrivacyOperatorColor(value: Int): Builder = apply { config.privacyOperatorColor = value }
        fun setPrivacyTextSizeDp(value: Int): Builder = apply { config.privacyTextSizeDp = value }
        fun setPrivacyOffsetY_B(value: Int): Builder = apply { config.privacyOffsetY_B = value }
        fun setCheckBoxMarginTop(value: Int): Builder = apply { config.checkBoxMarginTop = value }
        fun setCheckBoxWidth(value: Int): Builder = apply { config.checkBoxWidth = value }
        fun setCheckBoxHeight(value: Int): Builder = apply { config.checkBoxHeight = value }
        fun setProtocolGravity(value: Int): Builder = apply { config.protocolGravity = value }
        fun setProtocolLayoutGravity(value: Int): Builder = apply { config.protocolLayoutGravity = value }
        fun setPageBackgroundPath(value: String?): Builder = apply { config.pageBackgroundPath = value }
        fun setDialogBottom(value: Boolean): Builder = apply { config.dialogBottom = value }
        fun setDialogWidth(value: Int): Builder = apply { config.dialogWidth = value }
        fun setDialogHeight(value: Int): Builder = apply { config.dialogHeight = value }
        fun setDialogOffsetY(value: Int): Builder = apply { config.dialogOffsetY = value }
        fun setSloganText(value: String?): Builder = apply { config.sloganText = value }
        fun setSloganTextColor(value: Int): Builder = apply { config.sloganTextColor = value }
        fun setSloganTextSizeDp(value: Int): Builder = apply { config.sloganTextSizeDp = value }
        fun setSloganOffsetY(value: Int): Builder = apply { config.sloganOffsetY = value }
        fun setNumberColor(value: Int): Builder = apply { config.numberColor = value }
        fun setNumberSizeDp(value: Int): Builder = apply { config.numberSizeDp = value }
        fun setNumFieldOffsetY(value: Int): Builder = apply { config.numFieldOffsetY = value }

        /**
         * In this stub, create() returns the Builder's own config object instead of a new one, so
         * each create() on one Builder gives the same instance, and a setter called after create()
         * still changes a config that was already handed out.
         */
        fun create(): AuthUIConfig = config
    }
}
