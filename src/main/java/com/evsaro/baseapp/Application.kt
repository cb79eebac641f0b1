package com.evsaro.baseapp

import com.evsaro.baseapp.di.modules.WorkManagerInitializer
import com.evsaro.coreapp.R
import androidx.work.impl.WorkManagerImpl
import dagger.hilt.android.HiltAndroidApp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.ApiService
import unnamed.AppPreferences
import unnamed.CardServiceRepository
import unnamed.DispatcherProvider
import unnamed.UserRepository

/**
 * The app's Application: it creates what the app's objects need, on first use, and hands them out
 * by type.
 */
@HiltAndroidApp(android.app.Application::class)
class Application : Hilt_Application(), unnamed.Application {

    val preferences by lazy { AppPreferences(this) }

    val apiService: ApiService by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = preferences.token()
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        // The API server's address is a setting: the system property api.base.url, else the resource.
        Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url") ?: getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    private val objects by lazy {
        listOf(this, preferences, apiService, DispatcherProvider(),
            CardServiceRepository(apiService), UserRepository(apiService, preferences))
    }

    override fun onCreate() {
        super.onCreate()
        // Robolectric creates an Application per test in one process; WorkManager is set up once.
        if (WorkManagerImpl.getInstance() == null) WorkManagerInitializer.create(this)
    }

    override fun provide(type: Class<*>): Any = objects.first { type.isInstance(it) }

    fun features() = unnamed.Features(setOf(unnamed.FeatureFlag.VIRTUAL_CARD))
}
