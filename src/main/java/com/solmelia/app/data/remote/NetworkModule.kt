/*
 * Builds the Retrofit ApiService. Moshi gets the lenient and yd_accounts adapters, an OkHttp
 * client adds session credentials and then logs each call, and everything is bound to
 * ApiConfig.BASE_URL. Each call creates a fresh client.
 */
package com.solmelia.app.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.solmelia.app.data.local.SessionManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object NetworkModule {

    // 日志中隐藏 URL 里的 token 参数
    private val tokenParamRegex = Regex("([?&]token=)[^&\\s]*")

    fun createApiService(session: SessionManager): ApiService {
        val moshi = Moshi.Builder()
            .add(LenientAdapters())
            .add(YdAccountsDataAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()

        val logging = HttpLoggingInterceptor { message ->
            HttpLoggingInterceptor.Logger.DEFAULT.log(message.replace(tokenParamRegex, "\$1***"))
        }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(session))
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(com.solmelia.app.core.ApiConfig.BASE_URL)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
