/*
 * Runs UserRepository against a fresh ApiStandInServer for each test, so every test starts from
 * the seeded accounts and cards. failure returns the error message, which is either an HTTP reason
 * phrase such as Conflict or a message from the response body. Several tests depend on the order
 * of their calls; for example, a reset code must be confirmed before the password change it allows
 * will succeed.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

/** UserRepository through Retrofit and the stand-in server, signed in as seed user 1 (Ada). */
class UserRepositoryTest {
    private val api = StandInApi("seed-token-ada")
    private val stored = ProfileData(userId = 1, shortName = "Ada")
    /**
     * The preferences only hand back this fixed profile, which the profile test compares against.
     */
    private val repo = UserRepository(api.service, object : UserPreferencesActions {
        override fun profile() = stored
    })

    @After
    fun stop() = api.stop()

    @Test
    fun registerVerifyThenLogIn() = runBlocking<Unit> {
        // Registration runs with no bearer token.
        api.token = null
        val token = repo.registerUser(RegisterRequest("Cem", "Ak", "cem@x.io", "905559990011", "pass123")).value()
        // The same email with a different phone is refused as a conflict.
        assertEquals("Conflict", repo.registerUser(RegisterRequest("C", "A", "cem@x.io", "905559990012", "pass123")).failure())
        // Code 111111 is refused; 123456, used next, is accepted and yields a session token.
        assertEquals("Bad Request", repo.verifyPhone(PhoneVerificationRequest(token, 111111)).failure())
        assertTrue(repo.verifyPhone(PhoneVerificationRequest(token, 123456)).value().data()!!.token()!!.isNotEmpty())
        val session = repo.loginUser(LoginRequest("905559990011", "pass123")).value()
        assertEquals("cem@x.io", session.email)
        // An email also works as the login name; a wrong password gives Unauthorized.
        assertEquals("Unauthorized", repo.loginUser(LoginRequest("cem@x.io", "wrong1")).failure())
        // statusCode 204 in a 2xx body means no such user.
        assertEquals("No user nobody@x.io", repo.loginUser(LoginRequest("nobody@x.io", "pass123")).failure())
        // The interceptor now sends the new user's token, so the fetch returns that user.
        api.token = session.token
        assertEquals("Cem", repo.fetchUserDefinition().value().user.shortName)
    }

    @Test
    fun profileDefinitionIsFetchedAndSaved() = runBlocking<Unit> {
        assertEquals("Ada K.", repo.fetchUserDefinition().value().user.descriptiveName)
        // Sending null for the descriptive name clears it, as the read-back shows.
        repo.setUserDefinition(UserDefinition("Adi", null, true)).value()
        val user = repo.fetchUserDefinition().value().user
        assertEquals(listOf("Adi", null, true), listOf(user.shortName, user.descriptiveName, user.privacy))
        assertEquals(stored, repo.getUserPreferences())
        // An empty short name is refused.
        assertEquals("Bad Request", repo.setUserDefinition(UserDefinition("", null, null)).failure())
    }

    @Test
    fun passwordsAreChangedAndReset() = runBlocking<Unit> {
        assertEquals("Bad Request", repo.updatePassword(PasswordUpdateRequest("wrong", "secret9")).failure())
        // The seed user's current password is secret1.
        assertEquals(200, repo.updatePassword(PasswordUpdateRequest("secret1", "secret9")).value().statusCode())
        val reset = repo.requestPasswordReset(ResetPasswordRequest("905551112233")).value()
        assertEquals("SMS", reset.channel)
        // Changing the password before the code is confirmed fails; the same request succeeds
        // after forgetPasswordByPhone accepts 123456.
        assertEquals("Bad Request", repo.changeUserPasswordBySms(ChangePasswordRequest(reset.token, 123456, "fresh77")).failure())
        assertEquals(true, repo.forgetPasswordByPhone(ForgetPasswordByPhoneRequest(reset.token, 123456)).value().success())
        assertEquals(true, repo.changeUserPasswordBySms(ChangePasswordRequest(reset.token, 123456, "fresh77")).value().success())
        assertEquals("1", repo.loginUser(LoginRequest("ada@example.com", "fresh77")).value().userId)
        assertEquals("Not Found", repo.requestPasswordReset(ResetPasswordRequest("nobody@x.io")).failure())
    }

    @Test
    fun photoAndIdentity() = runBlocking<Unit> {
        // No photo exists until one is uploaded.
        assertEquals("Not Found", repo.fetchVirtualCardPhoto().failure())
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val part = MultipartBody.Part.createFormData("image", "me.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
        assertEquals(5L, repo.uploadVirtualCardPhoto(part).value().size)
        // The stored bytes come back encoded with java.util.Base64's standard encoder.
        assertEquals(Base64.getEncoder().encodeToString(bytes), repo.fetchVirtualCardPhoto().value().photo)
        // A too-short ID number and a name that does not match are both refused; the last call
        // expects names to match regardless of case.
        assertEquals("Bad Request", repo.updateIdentityVerification(IdentityVerificationRequest("123", "Ada", "Kaya", 1990)).failure())
        assertEquals("Bad Request", repo.updateIdentityVerification(IdentityVerificationRequest("12345678901", "Eve", "Kaya", 1990)).failure())
        repo.updateIdentityVerification(IdentityVerificationRequest("12345678901", "ada", "KAYA", 1990)).value()
    }

    @Test
    fun storedCardsAreListedAndDeleted() = runBlocking<Unit> {
        assertEquals(listOf("SC-1", "SC-2"), repo.fetchStoredCards().value().data!!.map { it.id })
        assertEquals("My Mastercard", repo.deleteStoredCard("SC-1").value().data!!.alias)
        assertEquals(listOf("SC-2"), repo.fetchStoredCards().value().data!!.map { it.id })
        // Deleting the same card twice gives Not Found, just as an id that never existed does.
        assertEquals("Not Found", repo.deleteStoredCard("SC-1").failure())
        assertEquals("Not Found", repo.deleteStoredCard("SC-3").failure())
    }

    @Test
    fun emailAndPhoneAreVerified() = runBlocking<Unit> {
        repo.updateEmailVerification("ada@new.io").value()
        assertEquals("Bad Request", repo.approveEmailVerification(1, "ada@new.io").failure())
        repo.approveEmailVerification(123456, "ada@new.io").value()
        // A code that was already used is refused the second time.
        assertEquals("Bad Request", repo.approveEmailVerification(123456, "ada@new.io").failure())
        assertEquals("Bad Request", repo.changePhoneNumber("12").failure())
        // The test expects this number to be refused as a conflict, while the one below is free.
        assertEquals("Conflict", repo.changePhoneNumber("905554445566").failure())
        val change = repo.changePhoneNumber("905550000000") as ResultSuccess
        assertEquals("Verification code sent", change.message)
        repo.verifyPhone(PhoneVerificationRequest(change.data.token(), 123456)).value()
        // After verification, both the new phone and the new email log in with the unchanged
        // password.
        assertEquals("1", repo.loginUser(LoginRequest("905550000000", "secret1")).value().userId)
        assertEquals("1", repo.loginUser(LoginRequest("ada@new.io", "secret1")).value().userId)
    }
}
