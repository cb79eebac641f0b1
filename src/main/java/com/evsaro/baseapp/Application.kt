package com.evsaro.baseapp

import android.content.pm.PackageManager
import com.evsaro.baseapp.di.modules.WorkManagerInitializer
import com.evsaro.coreapp.R
import dagger.hilt.android.HiltAndroidApp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.ApiService
import unnamed.AppProfile
import unnamed.BalanceRepository
import unnamed.CardQueryUseCase
import unnamed.Feature
import unnamed.PriceFormatter
import unnamed.VisaRepository
import unnamed.AppPreferences
import unnamed.CardServiceRepository
import unnamed.DispatcherProvider
import unnamed.UserRepository

/** The app's Application: it creates what the app's objects need and hands them out by type. */
@HiltAndroidApp(android.app.Application::class)
class Application : Hilt_Application(), unnamed.Application {

    lateinit var preferences: AppPreferences
    lateinit var apiService: ApiService
    private val objects = mutableListOf<Any>()

    override fun onCreate() {
        super.onCreate()
        preferences = AppPreferences(this)
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = preferences.token()
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        // The API server's address is a setting: the system property api.base.url, else the resource.
        apiService = Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url") ?: getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        objects.addAll(listOf(this, preferences, apiService, DispatcherProvider(),
            CardServiceRepository(apiService), UserRepository(apiService, preferences)))
        objects.addAll(listOf(VisaRepository(apiService), CardQueryUseCase(this, CardServiceRepository(apiService)),
            BalanceRepository(this, CardServiceRepository(apiService), VisaRepository(apiService), DispatcherProvider())))
        WorkManagerInitializer.create(this)
    }

    override fun provide(type: Class<*>): Any = objects.first { type.isInstance(it) }

    /** The features this build offers: all of them. */
    val enabledFeatures = Feature.entries.toMutableSet()

    override fun profileSource() = object : AppProfile {
        override fun isEnabled(feature: Feature) = feature in enabledFeatures

        override fun isNfcSupported() = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    override fun priceFormat() = PriceFormatter.decimalFormat
}
