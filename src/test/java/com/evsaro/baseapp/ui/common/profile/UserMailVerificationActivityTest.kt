/*
 * Checks UserMailVerificationActivity, which is opened through its newIntent with a mail and an
 * approved flag, against a local server that runs for the class. The tests cover the missing-extra
 * failure, the layout for an already approved mail, and one input field that first takes the mail
 * and then the code. Each reply is read from the dialog it raises and dismissed before the next
 * step. Success ends with RESULT_OK and the new mail in RESULT_EXTRA_USER_MAIL.
 */
package com.evsaro.baseapp.ui.common.profile

import android.app.Activity
import com.evsaro.baseapp.Application
import com.evsaro.baseapp.ui.common.profile.mailverification.UserMailVerificationActivity
import com.evsaro.coreapp.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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
import unnamed.shownMessage
import unnamed.startStandInServer
import unnamed.waitUntil

@RunWith(RobolectricTestRunner::class)
class UserMailVerificationActivityTest {
    companion object {
        lateinit var server: ApiStandInServer

        @BeforeClass @JvmStatic
        fun start() {
            server = startStandInServer()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as Application

    private fun open(mail: String, approved: Boolean) = Robolectric.buildActivity(
        UserMailVerificationActivity::class.java, UserMailVerificationActivity.newIntent(app, mail, approved)
    ).setup().get()

    @Test
    fun mailExtraIsRequiredAndAnApprovedMailAsksForANewOne() {
        // Building the activity without the mail extra must throw. The thrown exception can wrap
        // the original, so generateSequence follows cause until null and the last throwable's
        // message is compared.
        val thrown = assertThrows(RuntimeException::class.java) {
            Robolectric.buildActivity(UserMailVerificationActivity::class.java).setup()
        }
        assertEquals("User mail can not be null", generateSequence<Throwable>(thrown) { it.cause }.last().message)

        val activity = open("ada@example.com", true)
        // For an approved mail the toolbar shows the update text and the input starts empty
        // instead of holding the current mail.
        assertEquals(app.getString(R.string.dialog_mail_action_mail_update_button_text), activity.binding.toolbar.title)
        assertEquals("", activity.binding.mailInput.text.toString())
    }

    @Test
    fun invalidMailIsRefusedAndAValidOneIsVerifiedWithTheCode() {
        app.preferences.saveProfile(ProfileData(userId = 1, token = "seed-token-ada"))
        // A mail with no dot after the @ must be refused locally with the mail_invalid error on
        // the input.
        val activity = open("ada@example", false)
        activity.binding.changeMailActionButtonTextView.performClick()
        assertEquals(app.getString(R.string.mail_invalid), activity.binding.mailInput.error)
        // This wait's condition already holds; the empty shownMessage that follows shows that the
        // refused mail raised no dialog.
        waitUntil { true }
        assertEquals("", shownMessage())

        activity.binding.mailInput.setText("ada@new.io")
        activity.binding.changeMailActionButtonTextView.performClick()
        waitUntil { shownMessage() == "Verification code sent to ada@new.io" }
        ShadowDialog.getLatestDialog().dismiss()

        // The same input now takes the code: 111111 is refused with Bad Request and 123456 is
        // accepted.
        activity.binding.mailInput.setText("111111")
        activity.binding.changeMailActionButtonTextView.performClick()
        waitUntil { shownMessage() == "Bad Request" }
        ShadowDialog.getLatestDialog().dismiss()

        activity.binding.mailInput.setText("123456")
        activity.binding.changeMailActionButtonTextView.performClick()
        waitUntil { shownMessage() == "E-mail address verified" }
        ShadowDialog.getLatestDialog().dismiss()
        // Dismissing the success dialog is what lets the activity finish.
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ada@new.io",
            shadowOf(activity).resultIntent.getStringExtra(UserMailVerificationActivity.RESULT_EXTRA_USER_MAIL))
    }
}
