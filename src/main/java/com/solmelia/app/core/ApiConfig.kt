package com.solmelia.app.core

/**
 * 接口地址与公开接口配置。
 *
 * BASE_URL 可由 JVM 系统属性 solmelia.api.baseUrl 覆盖（本机运行与测试指向本地服务），
 * 需保留结尾的 "/" 与 "api/" 段：AuthInterceptor 按去掉 "/" 和 "api/" 后的路径匹配公开前缀。
 */
object ApiConfig {

    private const val DEFAULT_BASE_URL = "https://backend.example/api/"

    val BASE_URL: String = System.getProperty("solmelia.api.baseUrl")
        ?.takeIf { it.isNotBlank() }
        ?: DEFAULT_BASE_URL

    /**
     * 无需登录的接口路径前缀（不含 "api/"）：登录注册、短信、公钥、系统配置与站点内容。
     * 命中时 AuthInterceptor 不在 GET/DELETE 查询串上追加 token 与 user_id。
     */
    val PUBLIC_API_PREFIXES: List<String> = listOf(
        "auth/login",
        "auth/register",
        "auth/public-key",
        "auth/one-click-config",
        "auth/one-click-login",
        "auth/wx-app-login",
        "auth/reset-password",
        "sms/",
        "system/",
        "site/",
    )
}
