/*
 * Immutable snapshot of the card-key redeem screen, which the view model replaces through copy on
 * every change. The screen reads the stored fields and also the getters, which derive labels, the
 * current zone and image, loading texts and submit eligibility from validateData and the selection
 * indices, so none of those values needs separate updating.
 */
package com.solmelia.app.ui.redeem

import com.solmelia.app.data.remote.dto.MallImage
import com.solmelia.app.data.remote.dto.MallZone
import com.solmelia.app.data.remote.dto.RedeemValidateData

/**
 * step runs from 1 to 3 as the view model sets it: code entry, confirmation after validation, then
 * the result page driven by resultPhase.
 */
data class CardKeyRedeemUiState(
    val step: Int = 1,
    val redeemCode: String = "",
    val validateData: RedeemValidateData? = null,
    val queryLoading: Boolean = false,
    val submitting: Boolean = false,
    val resultPhase: RedeemResultPhase? = null,
    val resultMsg: String = "",
    val successTitle: String = "兑换成功",
    // UI 选择状态
    val selectedZoneIndex: Int = 0,
    val selectedImageIndex: Int = 0,
    val customFieldValues: Map<String, String> = emptyMap(),
    // 订单号
    val orderNo: String = "",
    // 提示弹窗及其倒计时
    val showYdNoticeModal: Boolean = false,
    val ydNoticeCountdown: Int = 8,
) {
    /** 第二步标签：根据 validateData 类型决定 */
    val step2Label: String get() = when {
        validateData == null -> "确认兑换"
        // isManual is checked before needsSelection, so data flagged as both gets the manual
        // label.
        validateData.isManual -> "确认信息"
        validateData.needsSelection -> "配置开通"
        else -> "确认兑换"
    }

    /** 当前选中的大区 */
    val selectedZone: MallZone? get() =
        validateData?.selectionRegions?.getOrNull(selectedZoneIndex)

    /** 当前大区的镜像列表 */
    val regionImages: List<MallImage> get() = selectedZone?.imageCodes ?: emptyList()

    /** 当前选中的镜像 */
    val selectedImage: MallImage? get() = regionImages.getOrNull(selectedImageIndex)

    /** 是否为天翼云 */
    val isTyCloud: Boolean get() = validateData?.isTyCloud == true

    /** 大区标签：天翼云显示"资源池"，其他显示"可用区" */
    val regionRowLabel: String get() = when {
        isTyCloud -> "资源池"
        else -> "可用区"
    }

    /** 镜像标签：天翼云显示"镜像"，其他显示"操作系统" */
    val imageRowLabel: String get() = when {
        isTyCloud -> "镜像"
        else -> "操作系统"
    }

    /** 加载动画文字（根据核心类型和阶段动态变化） */
    val loadingTitle: String get() = when {
        // A non-blank orderNo means the order already exists, so the title switches to the opening
        // text even for non-API data.
        orderNo.isNotBlank() -> "正在开通中"
        validateData?.isApi == true -> "正在开通中"
        else -> "正在提交订单"
    }

    val loadingDesc: String get() = when {
        validateData?.isTyCloud == true -> "天翼云电脑正在开通，请稍候，请勿刷新/或者退出页面..."
        validateData?.isApi == true -> "云电脑正在开通，请稍候，请勿刷新/或者退出页面..."
        else -> "订单正在提交，请稍候，请勿刷新/或者退出页面..."
    }

    /** 是否可以提交（手动填写需校验所有自定义字段，API 需校验 selection） */
    val canSubmit: Boolean get() {
        val vd = validateData ?: return false
        return when {
            // A manual redeem needs every custom field to be non-blank after trimming; when
            // customFields is null the list is empty and all returns true.
            vd.isManual -> (vd.customFields ?: emptyList()).all { customFieldValues[it.fieldId]?.trim()?.isNotBlank() == true }
            vd.isApi -> {
                // 无需选择配置时直接允许提交
                if (!vd.needsSelection) true
                else selectedZone != null && selectedImage != null
            }
            else -> false
        }
    }
}
