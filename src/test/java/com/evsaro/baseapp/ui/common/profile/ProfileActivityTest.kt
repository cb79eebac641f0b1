/*
 * Checks ProfileActivity, and the ProfileFragment that MainActivity shows, against a profile
 * stored in the application's preferences and a local server that runs for the whole class. signIn
 * writes that profile before a screen is built. The tests then wait for the views to reflect it
 * and drive clicks, returned results and lifecycle steps. After each step they check the views,
 * the stored profile and the result codes.
 */
package com.evsaro.baseapp.ui.common.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evsaro.baseapp.Application
import com.evsaro.baseapp.ui.common.profile.mailverification.UserMailVerificationActivity
import com.evsaro.baseapp.ui.virtual.main.MainActivity
import com.evsaro.coreapp.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer
import unnamed.ProfileData
import unnamed.ProfileFragment
import unnamed.shownMessage
import unnamed.startStandInServer
import unnamed.waitUntil

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    companion object {
        lateinit var server: ApiStandInServer

        @BeforeClass @JvmStatic
        fun start() {
            server = startStandInServer()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * The getter looks up the application on every access, so it always reaches the application of
     * the test that is currently running.
     */
    private val preferences get() = (RuntimeEnvironment.getApplication() as Application).preferences

    private fun signIn() = preferences.saveProfile(
        ProfileData(userId = 1, token = "seed-token-ada", firstName = "Ada", lastName = "Kaya", email = "ada@example.com")
    )

    @Test
    fun storedUserIsShownRefreshedAndUpdatedByTheScreensItOpens() {
        signIn()
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The name is shown as the first name, then the initial of the last name followed by a
        // dot.
        waitUntil { activity.binding.nameTextView.text.toString() == "Ada K." }
        // With this profile, the phone change button is hidden, stored cards are offered and
        // loading has ended.
        assertEquals(View.GONE, activity.binding.btnChangePhone.visibility)
        assertEquals(View.VISIBLE, activity.binding.btnStoredCards.visibility)
        assertEquals(View.GONE, activity.binding.loadingProgressBar.visibility)

        activity.binding.changeMailZoneLinearLayout.performClick()
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UserMailVerificationActivity::class.java.name, opened.intent.component!!.className)
        // Handing back RESULT_OK with a new mail must update the shown mail and also mark the
        // stored profile's email as verified.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK,
            Intent().putExtra(UserMailVerificationActivity.RESULT_EXTRA_USER_MAIL, "ada@new.io"))
        assertEquals("ada@new.io", activity.binding.mailTextView.text.toString())
        assertEquals(true, preferences.profile()!!.isEmailVerified)
    }

    @Test
    fun withoutStoredUserTheScreenSaysSoAndCloses() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // With no stored profile the screen reports this in a dialog, and it finishes only after
        // that dialog is dismissed.
        waitUntil { shownMessage() == "User not found" }
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun signOutAndTerminatedSessionReportTheLogout() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The cast fails if main_container holds any other fragment.
        val summary = main.get().supportFragmentManager.findFragmentById(R.id.main_container) as ProfileFragment
        waitUntil { summary.binding().root.isShown && summary.binding().nameText.text.toString() == "Ada Kaya" }
        // Main is stopped while the profile screen signs out; restarting and resuming it later
        // must make the fragment see the cleared profile and hide its root.
        main.pause().stop()
        val signedOut = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        signedOut.binding.signOutCardView.performClick()
        waitUntil { signedOut.isFinishing }
        // Signing out must finish with result code 990207 and remove the stored profile.
        assertEquals(990207, shadowOf(signedOut).resultCode)
        assertNull(preferences.profile())
        main.restart().resume()
        waitUntil { !summary.binding().root.isShown }

        signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
            .putExtra("intent_user_terminated", true)
        // With the intent_user_terminated extra the screen stays open after setup and finishes
        // with the same 990207 code only after it has been stopped and restarted.
        val controller = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup()
        assertEquals(false, controller.get().isFinishing)
        controller.pause().stop().restart()
        waitUntil { controller.get().isFinishing }
        assertEquals(990207, shadowOf(controller.get()).resultCode)
    }
}
