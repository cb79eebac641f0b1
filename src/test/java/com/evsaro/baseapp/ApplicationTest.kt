/*
 * Robolectric checks of app start-up: WorkManager is ready, every concrete activity class is
 * declared, and the splash screen hands over to MainActivity.
 */
package com.evsaro.baseapp

import android.app.Activity
import android.content.ComponentName
import androidx.work.WorkManager
import com.evsaro.baseapp.ui.common.splash.SplashActivity
import com.evsaro.baseapp.ui.virtual.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    @Test
    fun applicationStartsWorkManager() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is Application)
        // getInstance throws when WorkManager was never initialized and can't be initialized on
        // demand, so reaching this line is the pass.
        WorkManager.getInstance(app)
    }

    @Test
    fun everyActivityOfTheAppIsDeclared() {
        val app = RuntimeEnvironment.getApplication()
        val classes = File("target/classes")
        // Each class file path becomes a class name, so a/b/XActivity.class becomes a.b.XActivity.
        // getActivityInfo throws NameNotFoundException for an activity missing from the manifest.
        // Abstract classes are skipped because they can't be declared.
        File(classes, "com/evsaro").walk().filter { it.name.endsWith("Activity.class") }
            .map { Class.forName(it.relativeTo(classes).path.removeSuffix(".class").replace('/', '.')) }
            .filter { Activity::class.java.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
            .forEach { app.packageManager.getActivityInfo(ComponentName(app, it), 0) }
    }

    @Test
    fun splashOpensMainActivityAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs what the splash posted to the main thread before checking what it started.
        ShadowLooper.idleMainLooper()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
