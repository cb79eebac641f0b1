/*
 * Tests RegisterActivity against a local server started once for the class. submit fills the six
 * form inputs in order and presses register. Each test then waits for the message the screen
 * shows: success and finishing, the server's Conflict error, local refusals of empty or mismatched
 * fields, or the address the kvkk link opens from remote config.
 */
package com.evsaro.baseapp.ui.common.register

import android.text.Spanned
import android.text.style.ClickableSpan
import com.evsaro.coreapp.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer
import unnamed.MessageDialog
import unnamed.shownMessage
import unnamed.startStandInServer
import unnamed.waitUntil

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    companion object {
        lateinit var server: ApiStandInServer

        @BeforeClass @JvmStatic
        fun start() {
            server = startStandInServer()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private fun open() = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    /**
     * zip pairs the strings in order with name, surname, mail, phone, password and repeated
     * password. Fewer strings leave the remaining inputs untouched, and extra ones are dropped.
     */
    private fun RegisterActivity.submit(vararg fields: String) {
        listOf(binding.nameEditText, binding.surnameEditText, binding.emailEditText, binding.phoneNumberInputEditText,
            binding.passwordEditText, binding.rePasswordEditText).zip(fields).forEach { (input, text) -> input.setText(text) }
        binding.registerButton.performClick()
    }

    @Test
    fun newUserIsRegisteredAndTheScreenReturnsToSignIn() {
        val activity = open()
        // The report menu item is hidden and the phone input asks for 10 digits starting with 5.
        assertFalse(activity.binding.registerToolbar.menu.findItem(R.id.report_button).isVisible)
        assertEquals("5XXXXXXXXX", activity.binding.phoneNumberInput.placeholderText)
        activity.submit("Cem", "Ak", "cem@x.io", "5559990011", "pass123", "pass123")
        waitUntil { shownMessage() == activity.getString(R.string.register_success) }
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun aTakenMailShowsTheErrorTheServerGives() {
        val activity = open()
        activity.submit("Eve", "Ak", "ada@example.com", "5559990012", "pass123", "pass123")
        // The server refuses the seed user's mail with Conflict, and the register button must be
        // enabled again so the user can retry.
        waitUntil { shownMessage() == "Conflict" }
        assertEquals(true, activity.binding.registerButton.isEnabled)
    }

    @Test
    fun emptyOrDifferingFieldsAreRefusedBeforeAnyCall() {
        val activity = open()
        activity.submit("Eve", "", "eve@x.io", "5559990013", "pass123", "pass123")
        // An empty surname first raises the fill-all-fields message. Only after that
        // MessageDialog, found by its tag, is dismissed does the surname input show its required
        // error.
        waitUntil { shownMessage() == activity.getString(R.string.register_fill_all_fields) }
        (activity.supportFragmentManager.findFragmentByTag("MessageDialog") as MessageDialog).dismiss()
        waitUntil { activity.binding.surnameInput.error == activity.getString(R.string.register_field_required) }

        activity.submit("Eve", "Ak", "eve@x.io", "5559990013", "pass123", "pass124")
        waitUntil { shownMessage() == activity.getString(R.string.register_passwords_differ) }
        (activity.supportFragmentManager.findFragmentByTag("MessageDialog") as MessageDialog).dismiss()
        // Had the refused form been sent, the same mail would now be taken.
        activity.submit("Eve", "Ak", "eve@x.io", "5559990013", "pass123", "pass123")
        // This success with the same mail shows that neither refused form reached the server,
        // since a sent one would have taken the mail.
        waitUntil { shownMessage() == activity.getString(R.string.register_success) }
    }

    @Test
    fun kvkkLinkOpensTheRemoteConfigAddressElseTheBundledOne() {
        // Each pair gives a remote config value and the address expected. An empty remote value
        // must fall back to the bundled address.
        for ((remote, expected) in listOf("https://example.org/kvkk" to "https://example.org/kvkk", "" to "https://127.0.0.1/kvkk")) {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("url_kvkk" to remote))
            val activity = open()
            val text = activity.binding.kvkTextView.text as Spanned
            // single() fails unless the text holds exactly one clickable span; clicking it must
            // start an activity whose data is the expected address.
            text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(activity.binding.kvkTextView)
            assertEquals(expected, shadowOf(activity).nextStartedActivity.dataString)
        }
    }
}
