package stubs.host

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.ApiStandInServer

/**
 * The host's part of the README's start command (Robolectric stands in for a device): it starts
 * the stand-in API server, lets Robolectric create the app's Application and launch the launcher
 * activity, then prints which screen the app shows and that screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val server = ApiStandInServer.start(0)
        System.setProperty("api.base.url", server.baseUrl())
        try {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity: android.app.Activity = Robolectric.buildActivity(
                Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher
            ).setup().get()
            ShadowLooper.idleMainLooper()
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className) as Class<android.app.Activity>, next
                ).setup().get()
            }
            println("Screen: " + activity.javaClass.name)
            texts(activity.window.decorView).forEach { println("  " + it) }
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
