package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudRenewPackage
import com.solmelia.app.ui.BaseViewModel

class CloudViewModel : BaseViewModel() {
    data class PackageSelection(
        val packageItem: CloudRenewPackage,
        val effectiveDays: String
    )

    data class CloudAddressOption(
        val key: String,
        val label: String,
        val value: String
    )

    data class CloudPage(
        val list: List<CloudItem>,
        val listCount: Int,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val usePage: Boolean
    )

    data class CloudDetailView(
        val item: CloudItem,
        val fileList: CloudPage
    )

    // Helpers for labels and for normalising and filtering payment method data.
    companion object {
        private val DefaultAppPayMethods = listOf("wechat")

        fun packageLabel(pkg: CloudRenewPackage): String =
            pkg.displayPrice?.let { "${pkg.displayName} ¥$it" } ?: pkg.displayName

        fun payMethodLabel(method: String): String = when (method) {
            "wechat", "wxpay" -> "微信支付"
            "alipay" -> "支付宝支付"
            "yundou" -> "云豆支付"
            else -> method
        }

        /**
         * The order of preference is wechat, then alipay, then yundou. An empty list still yields
         * "wechat".
         */
        private fun defaultPayMethod(methods: List<String>): String =
            when {
                "wechat" in methods -> "wechat"
                "alipay" in methods -> "alipay"
                "yundou" in methods -> "yundou"
                else -> methods.firstOrNull() ?: "wechat"
            }

        private fun parsePayMethods(raw: Any?): List<String> {
            val map = payMethodsMap(raw) ?: return DefaultAppPayMethods
            val result = buildList {
                if (isPayMethodEnabledForApp(map["wechat"] ?: map["wxpay"])) add("wechat")
                if (isPayMethodEnabledForApp(map["alipay"])) add("alipay")
                // yundou takes no channel check; a map value here counts as disabled.
                if (isEnabledValue(map["yundou"])) add("yundou")
            }
            // The result is never empty; with nothing enabled it falls back to wechat alone.
            return result.ifEmpty { DefaultAppPayMethods }
        }

        private fun payMethodsMap(raw: Any?): Map<String, Any?>? {
            return when (raw) {
                is Map<*, *> -> raw.mapKeys { normalizePayMethodKey(it.key.toString()) }
                is List<*> -> buildMap<String, Any?> {
                    raw.forEach { item ->
                        when (item) {
                            is String -> put(normalizePayMethodKey(item), true)
                            is Map<*, *> -> {
                                // First non-blank identifying field names the method.
                                val key = listOf("key", "code", "method", "pay_method", "name", "value")
                                    .firstNotNullOfOrNull { field -> item[field]?.toString()?.takeIf { it.isNotBlank() } }
                                // put overwrites, so when entries normalise to the same key, such
                                // as "wx" and "wechat", the later one wins.
                                if (key != null) put(normalizePayMethodKey(key), item)
                            }
                        }
                    }
                }.takeIf { it.isNotEmpty() }
                else -> null
            }
        }

        private fun normalizePayMethodKey(value: String): String {
            val key = value.trim().lowercase()
            return when (key) {
                "wx", "wxpay", "wechat_app", "wx_app", "wxpay_app" -> "wechat"
                "alipay_app" -> "alipay"
                "balance" -> "yundou"
                else -> key
            }
        }

        private fun isPayMethodEnabledForApp(value: Any?): Boolean {
            // A map value must carry a truthy "enabled" flag. If "enabled" is missing, the method
            // counts as disabled even when "channels" lists "app".
            val detail = value as? Map<*, *> ?: return isEnabledValue(value)
            if (!isEnabledValue(detail["enabled"])) return false

            // With no "channels" entry or an empty list, the method is available in the app.
            // Otherwise one channel must equal "app", ignoring case.
            val channels = detail["channels"] ?: return true
            return when (channels) {
                is List<*> -> channels.isEmpty() || channels.any { it.toString().equals("app", true) }
                else -> channels.toString().equals("app", true)
            }
        }

        private fun isEnabledValue(value: Any?): Boolean {
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() == 1
                is String -> value.trim().lowercase() in setOf("1", "true", "yes", "enabled", "app")
                else -> false
            }
        }
    }
}
