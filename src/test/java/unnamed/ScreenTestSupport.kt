/*
 * Package-level helpers shared by the screen tests: a looper-driven poll, starting the local API
 * server and pointing the app at it, reading dialog messages, and tapping a view by its text.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer

/** Runs the main looper until cond holds (work on the io dispatcher takes real time). */
fun waitUntil(cond: () -> Boolean) {
    // Gives up after 200 passes of 20 ms plus idle time, and fails the test through JUnit fail.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("condition not reached")
}

/** The stand-in server, with the app pointed at it; start it before Robolectric creates the Application. */
fun startStandInServer(): ApiStandInServer =
    ApiStandInServer.start(0).also { System.setProperty("api.base.url", it.baseUrl()) }

/**
 * Unlike shownMessage's guarded chain, this throws when the dialog has no android.R.id.message
 * view.
 */
fun Dialog.message(): String = findViewById<TextView>(android.R.id.message).text.toString()

/** The message of the dialog shown last, "" when none is showing. */
fun shownMessage(): String = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.message() ?: ""

/** Taps the entry of MainActivity's menu that shows the given label. */
fun Activity.tapEntry(label: String) =
    ArrayList<View>().also { window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
