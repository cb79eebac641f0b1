/*
 * Starts WorkManager through the androidx.startup Initializer contract with a default
 * Configuration and returns the resulting singleton. It lists no dependencies, so no other
 * initializer has to run first.
 */
package com.evsaro.baseapp.di.modules

import android.content.Context

import androidx.startup.Initializer
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl

object WorkManagerInitializer : Initializer<WorkManagerImpl> {

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    override fun create(context: Context): WorkManagerImpl {
        val configuration = Configuration.Builder().build()
        // initialize runs before getInstance so that the returned instance is the one built with
        // this configuration.
        WorkManagerImpl.initialize(context, configuration)
        return WorkManagerImpl.getInstance(context)
    }
}
