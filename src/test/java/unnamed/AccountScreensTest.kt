/*
 * Starts the account screens with Robolectric against a local server shared by the class. The
 * screens covered are definition, forgot and change password, phone verification, photo upload,
 * sign-in from main, the profile fragment and stored cards. signIn stores a profile in
 * preferences. waitFor polls the main looper until a value appears, and closeDialog waits for an
 * AlertDialog with a given message and presses OK. Each test alternates refused and accepted input
 * and then checks the finish, the result intent or the stored data.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evsaro.baseapp.ui.common.definition.UserDefinitionActivity
import com.evsaro.baseapp.ui.common.forgotpassword.ForgotPasswordActivity
import com.evsaro.baseapp.ui.common.login.LoginActivity
import com.evsaro.baseapp.ui.common.password.ChangePasswordActivity
import com.evsaro.baseapp.ui.common.profile.ProfileActivity
import com.evsaro.baseapp.ui.common.paymentcards.StoredPaymentCardsActivity
import com.evsaro.baseapp.ui.virtual.main.MainActivity
import com.evsaro.baseapp.ui.virtual.phoneverification.PhoneVerificationActivity
import com.evsaro.baseapp.ui.virtual.photo.CaptureUserPhotoActivity
import com.evsaro.coreapp.R
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer

/** The account screens as the app starts them, through their view models and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    companion object {
        private lateinit var server: ApiStandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = startStandInServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * The getter reads the application on every access, so it always matches the running test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as com.evsaro.baseapp.Application

    /**
     * The default token belongs to the seeded user; storedCardsAreDeletedUntilNoneIsLeft passes a
     * token obtained by logging in.
     */
    private fun signIn(token: String = "seed-token-ada") = app.preferences.saveProfile(ProfileData(userId = 1, token = token,
        firstName = "Ada", lastName = "Kaya", phone = "905551112233", isSmsVerified = true))

    /**
     * This runs up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
     * and returns the first non-null value or throws. Booleans are adapted with takeIf { it },
     * which turns false into null.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Waits for a dialog showing text, then closes it with its OK button. */
    private fun closeDialog(text: String) {
        // Only an AlertDialog that is showing and has exactly this message matches, so an older
        // dialog or other text keeps it waiting. After the click, the looper is idled so the
        // button's handlers run before the caller continues.
        waitFor {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
                it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text.toString() == text
            }
        }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun definitionIsSavedThenConfirmedByTheSmsCode() {
        signIn()
        val activity = Robolectric.buildActivity(UserDefinitionActivity::class.java).setup().get()
        // An empty short name is refused with the validation error before the OTP step opens.
        activity.binding.saveButton.performClick()
        closeDialog(activity.getString(R.string.an_error_occourred_from_validation))
        activity.binding.shortNameInput.setText("Ada")
        activity.binding.saveButton.performClick()
        val otp = waitFor { activity.supportFragmentManager.findFragmentByTag("otp") as OtpFragment? }
        // The test waits until remaining is above zero, so that the code is entered only after the
        // countdown has started.
        waitFor { otp.remaining.takeIf { it > 0 } }
        otp.binding!!.otpInput.setText("111111")
        otp.binding!!.submitButton.performClick()
        closeDialog(activity.getString(R.string.please_retry_otp_validation))
        // A refused code must clear the OTP input.
        assertEquals("", otp.binding!!.otpInput.text.toString())
        otp.binding!!.otpInput.setText("123456")
        otp.binding!!.submitButton.performClick()
        waitFor { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun forgotPasswordBySmsAddsTheResetStep() {
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        activity.binding.usernameInput.setText("nobody")
        activity.binding.sendButton.performClick()
        // An unknown username gets the server's Not Found. A phone-number username instead adds
        // ResetPasswordFragment as the first fragment.
        closeDialog("Not Found")
        activity.binding.usernameInput.setText("905554445566")
        activity.binding.sendButton.performClick()
        val reset = waitFor { activity.supportFragmentManager.fragments.firstOrNull() as ResetPasswordFragment? }
        reset.binding!!.codeInput.setText("123456")
        reset.binding!!.passwordInput.setText("secret2")
        reset.binding!!.submitButton.performClick()
        closeDialog(activity.getString(R.string.you_can_login_with_new_password))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun changePasswordNeedsTheCurrentOne() {
        signIn()
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        activity.binding.oldPasswordInput.setText("wrong1")
        activity.binding.passwordInput.setText("secret9")
        activity.binding.submitButton.performClick()
        // A wrong current password is refused by the server; with the right one the screen
        // confirms and finishes.
        closeDialog("Bad Request")
        activity.binding.oldPasswordInput.setText("secret1")
        activity.binding.submitButton.performClick()
        closeDialog(activity.getString(R.string.your_password_renewed))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun phoneVerificationReturnsTheVerifiedNumber() {
        signIn()
        val activity = Robolectric.buildActivity(PhoneVerificationActivity::class.java).setup().get()
        // A two-digit number is refused locally with the validation error before any code is sent.
        activity.binding.phoneInput.setText("12")
        activity.binding.sendButton.performClick()
        closeDialog(activity.getString(R.string.an_error_occourred_from_validation))
        activity.binding.phoneInput.setText("905550001122")
        activity.binding.sendButton.performClick()
        // The test waits until the last replayed state is UiState.Loading(false), meaning the send
        // request has completed, before a code is entered.
        waitFor { activity.viewModel.state.replayCache.lastOrNull()?.takeIf { it == UiState.Loading(false) } }
        activity.binding.codeInput.setText("111111")
        activity.binding.submitButton.performClick()
        closeDialog("Bad Request")
        activity.binding.codeInput.setText("123456")
        activity.binding.submitButton.performClick()
        waitFor { activity.isFinishing.takeIf { it } }
        // The result intent must carry the verified number, a true validated flag and a non-empty
        // trans id.
        val result = shadowOf(activity).resultIntent
        assertEquals("905550001122", result.getStringExtra("result_intent_phone"))
        assertTrue(result.getBooleanExtra("result_intent_is_phone_validated", false))
        assertTrue(result.getStringExtra("result_intent_trans_quid")!!.isNotEmpty())
    }

    @Test
    fun photoTakenWithTheCameraIsUploaded() {
        signIn()
        val activity = Robolectric.buildActivity(CaptureUserPhotoActivity::class.java).setup().get()
        // Submitting before any picture is taken raises the retry error and leaves loading off.
        activity.binding.submitButton.performClick()
        closeDialog(activity.getString(R.string.photo_wrong_please_retry_and_upload))
        assertFalse(activity.isLoading())
        activity.binding.photoImage.performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        // The camera result carries the bitmap in the "data" extra, which is where
        // ACTION_IMAGE_CAPTURE puts its thumbnail.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", picture))
        activity.binding.submitButton.performClick()
        closeDialog(activity.getString(R.string.upload_success))
        assertFalse(activity.isLoading())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The expected bytes are the same 4 by 3 bitmap compressed as JPEG at quality 90, so the
        // stored photo must match that format and quality byte for byte.
        val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        assertArrayEquals(jpeg, runBlocking { activity.viewModel.currentPhoto() })
    }

    @Test
    fun seededUserSignsInFromMainAfterARefusal() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The login screen is built from the intent that main started, and main is stopped while
        // login is in front.
        main.get().tapEntry("Sign in")
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        main.pause().stop()
        login.usernameInput.setText("ben@example.com")
        login.signInButton.performClick()
        // An empty password is refused locally. A wrong one gets Unauthorized and must leave no
        // profile stored.
        closeDialog(login.getString(R.string.register_fill_all_fields))
        login.passwordInput.setText("wrong")
        login.signInButton.performClick()
        closeDialog("Unauthorized")
        assertNull(app.preferences.profile())
        login.passwordInput.setText("secret2")
        login.signInButton.performClick()
        waitFor { login.isFinishing.takeIf { it } }
        // After login, the stored profile holds the names and phone that the server returned, and
        // the repository can fetch that user's definition.
        assertEquals("Ben Demir 905554445566", app.preferences.profile()!!.run { "$firstName $lastName $phone" })
        val definition = runBlocking { (app.provide(UserRepository::class.java) as UserRepository).fetchUserDefinition() }
        assertEquals("Ben", (definition as ResultSuccess).data.user.shortName)
        // Restarting main must make its fragment show the newly signed-in user.
        main.restart().resume()
        val summary = main.get().supportFragmentManager.findFragmentById(R.id.main_container) as ProfileFragment
        waitFor { summary.binding().nameText.text.takeIf { it == "Ben Demir" } }
        // Ben's profile is private; its screen still ends loading.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // For this user the profile screen must still hide its loading bar.
        waitFor { profile.binding.loadingProgressBar.takeIf { it.visibility == View.GONE } }
    }

    @Test
    fun profileFragmentShowsTheStoredUser() {
        signIn()
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val fragment = ProfileFragment()
        // commitNow adds the fragment at once into android.R.id.content of a plain BaseActivity.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.binding().nameText.text.takeIf { it == "Ada Kaya" } }
        assertEquals("905551112233", fragment.binding().phoneText.text.toString())
        assertEquals(View.VISIBLE, fragment.binding().smsStatusIcon.visibility)
    }

    @Test
    fun storedCardsAreDeletedUntilNoneIsLeft() {
        // Without a stored profile the screen gets Unauthorized and finishes.
        var activity = Robolectric.buildActivity(StoredPaymentCardsActivity::class.java).setup().get()
        closeDialog("Unauthorized")
        assertTrue(activity.isFinishing)
        // The repository login only yields a token; signIn stores it with the default names, so
        // only the token differs from the seeded profile.
        val ben = runBlocking { (app.provide(UserRepository::class.java) as UserRepository).loginUser(LoginRequest("ben@example.com", "secret2")) }
        signIn((ben as ResultSuccess).data.token!!)
        activity = Robolectric.buildActivity(StoredPaymentCardsActivity::class.java).setup().get()
        // Tapping the first card asks for confirmation and then reports the deletion. With no card
        // left it shows the empty message and finishes.
        waitFor { activity.binding.cardsRecycler.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        closeDialog(activity.getString(R.string.account_delete_card))
        closeDialog("Kartınız başarı ile silindi.")
        closeDialog(activity.getString(R.string.no_saved_payment_card_found))
        assertTrue(activity.isFinishing)
    }
}
