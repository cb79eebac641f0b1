package com.evsaro.baseapp

import com.evsaro.baseapp.di.modules.WorkManagerInitializer
import dagger.hilt.android.HiltAndroidApp

/** The app's Application: it creates what the app's objects need. */
@HiltAndroidApp(android.app.Application::class)
class Application : Hilt_Application(), unnamed.Application {

    override fun onCreate() {
        super.onCreate()
        WorkManagerInitializer.create(this)
    }
}
