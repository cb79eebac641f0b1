package com.evsaro.baseapp

import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    @Test
    fun applicationStartsWorkManager() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is Application)
        WorkManager.getInstance(app)
    }
}
