/*
 * Wraps profile, account and stored-card endpoints of ApiService in suspend calls that await each
 * Retrofit response and turn it into ResultSuccess or ResultError. Each remote method awaits its
 * call, then applies its own success test: a success flag, non-null data, a token, a status code
 * inside the body, or just a present body. On failure it builds a Throwable from errorMessage()
 * when the body is a BaseModel, and from the HTTP status message otherwise. Exceptions thrown by
 * awaitResponse are not caught here and reach the caller.
 */
package unnamed

import okhttp3.MultipartBody
import retrofit2.awaitResponse

/**
 * Keeps no state of its own beyond the two injected collaborators. Only getUserPreferences touches
 * UserPreferencesActions; every other method goes through ApiService.
 */
class UserRepository(
    private val apiDeclarations: ApiService,
    private val userPreferencesActions: UserPreferencesActions
) : ProfileSource {

    override suspend fun setUserDefinition(request: UserDefinition): Result<Any> {
        val response = apiDeclarations.setUserDefinition(request).awaitResponse()
        // A null body or null data makes outcome null, so the check below fails and the error
        // branch runs. The non-null assertion on the body is reached only after outcome proved the
        // body present.
        val outcome = response.body()?.data()
        // Success needs success() to be true. The whole body is returned, not just the data.
        return if (outcome?.success() == true) ResultSuccess(response.body()!!) else ResultError(
            if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
            else Throwable(
                response.message()
            )
        )
    }

    /**
     * Synchronous local read with no network call. A null from the preferences store is passed
     * through unchanged.
     */
    override fun getUserPreferences(): ProfileData? {
        return userPreferencesActions.profile()
    }

    override suspend fun fetchUserDefinition(): Result<ProfileResponse> {
        val response = apiDeclarations.getUserDefinition().awaitResponse()
        // Only the presence of data decides success. Neither the HTTP status nor any status field
        // in the body is checked.
        return if (response.body()?.data() != null) {
            ResultSuccess(response.body()!!)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun verifyPhone(request: PhoneVerificationRequest): Result<PhoneVerificationResponse> {
        val response = apiDeclarations.phoneVerification(request).awaitResponse()
        // Both a 2xx HTTP status and a non-null token are required. A 2xx response without a token
        // falls through to the error path, which can still read errorMessage() from the body.
        if (response.isSuccessful) {
            val token = response.body()?.data()?.token()
            if (token != null) {
                return ResultSuccess(response.body()!!)
            }
        }

        return ResultError(
            if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
            else Throwable(
                response.message()
            )
        )
    }

    override suspend fun registerUser(request: RegisterRequest): Result<String> {
        val response = apiDeclarations.registerUser(request).awaitResponse()
        // orEmpty maps a missing body, data or token to "", so the isEmpty test treats null and
        // empty tokens alike. On success only the token string is returned, not the body.
        val phoneVerificationToken = response.body()?.data()?.token().orEmpty()
        return if (phoneVerificationToken.isEmpty()) {
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
        } else
            ResultSuccess(phoneVerificationToken)
    }

    override suspend fun loginUser(request: LoginRequest): Result<LoginSession> {
        val response = apiDeclarations.loginUser(request).awaitResponse()
        val body = response.body()
        // A body statusCode of 204 counts as failure even when data is present. Otherwise the
        // first session of a non-empty list is returned and the rest are dropped. For example,
        // data [s1, s2] with statusCode 200 gives ResultSuccess(s1).
        if (body != null && body.statusCode() != 204) {
            val sessions = body.data()
            if (!sessions.isNullOrEmpty()) {
                return ResultSuccess(sessions.first())
            }
        }
        return ResultError(
            if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
            else Throwable(
                response.message()
            )
        )
    }

    override suspend fun updatePassword(request: PasswordUpdateRequest): Result<PasswordUpdateResponse> {
        val response = apiDeclarations.updatePassword(request).awaitResponse()
        // The statusCode read from the body, not the HTTP status, must equal exactly 200. For
        // example, 201 takes the error branch.
        return if (response.body()?.statusCode() == 200) {
            ResultSuccess(response.body()!!)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun updateIdentityVerification(request: IdentityVerificationRequest): Result<Any> {
        val response = apiDeclarations.updateIdentityVerification(request).awaitResponse()
        // Only the HTTP status decides the outcome here; the body content is not inspected, and
        // an empty body (204 No Content) gives Unit.
        return if (response.isSuccessful) {
            ResultSuccess(response.body() ?: Unit)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun fetchVirtualCardPhoto(): Result<VirtualCardPhoto> {
        val response = apiDeclarations.getVirtualCardPhoto().awaitResponse()
        // A photo is accepted only if it is non-null and its valid() returns true. A photo that
        // fails valid() is reported as an error even when the HTTP call succeeded.
        val photo = response.body()?.photo()
        return if (photo != null && photo.valid()) {
            ResultSuccess(photo)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun uploadVirtualCardPhoto(image: MultipartBody.Part): Result<UploadedPhoto> {
        val response = apiDeclarations.uploadVirtualCardPhoto(image).awaitResponse()
        // Same rule as the photo fetch: the uploaded data must exist and pass valid(). Only that
        // data object is returned, not the body.
        val uploaded = response.body()?.data()
        return if (uploaded != null && uploaded.valid()) {
            ResultSuccess(uploaded)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun requestPasswordReset(request: ResetPasswordRequest): Result<ResetPasswordData> {
        val response = apiDeclarations.forgetPasswordPhoneOrEmail(request).awaitResponse()
        // Only the presence of data matters here. Status codes and flags in the body are not
        // examined.
        val data = response.body()?.data()
        return if (data != null) {
            ResultSuccess(data)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun forgetPasswordByPhone(request: ForgetPasswordByPhoneRequest): Result<ForgetPasswordData> {
        val response = apiDeclarations.forgetPasswordApprovedByPhone(request).awaitResponse()
        val result = response.body()?.data()
        // success() is compared with true, so both false and null lead to the error branch.
        return if (result?.success() == true) {
            ResultSuccess(result)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun fetchStoredCards(): Result<StoredCardsResponse> {
        // The literal 2 is sent as the request argument, and deleteStoredCard passes the same
        // literal in DeleteCardRequest. Any non-null body counts as success, whatever status it
        // carries.
        val response = apiDeclarations.getStoredCards(2).awaitResponse()
        val stored = response.body()
        return if (stored != null) {
            ResultSuccess(stored)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun deleteStoredCard(cardId: String): Result<DeleteCardResponse> {
        // Success only requires a non-null body. The card id is forwarded unchanged, with no check
        // that it is non-empty.
        val response = apiDeclarations.deleteStoredCard(DeleteCardRequest(2, cardId)).awaitResponse()
        val stored = response.body()
        return if (stored != null) {
            ResultSuccess(stored)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun updateEmailVerification(email: String): Result<EmailVerificationResponse> {
        val response =
            apiDeclarations.emailVerificationOrUpdate(EmailVerificationRequest(email = email)).awaitResponse()
        // Any non-null body is success, so a verification rejection carried inside the body still
        // arrives as ResultSuccess.
        val verification = response.body()
        return if (verification != null) {
            ResultSuccess(verification)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun changePhoneNumber(phoneNumber: String): Result<PhoneInfo> {
        val response = apiDeclarations.changePhoneNumber(ChangePhoneRequest(phone = phoneNumber))
            .awaitResponse()
        val phoneInfo = response.body()?.data()
        val token = phoneInfo?.token()
        // Success needs both a non-empty token and a body statusCode of 200. For example, token
        // "abc" with statusCode 400 gives ResultError. On success the data and the body's message,
        // or "" when absent, go into the two-argument ResultSuccess.
        return if (token.isNullOrEmpty() || response.body()?.statusCode() != 200) {
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
        } else
            ResultSuccess(response.body()?.data()!!, response.body()?.message() ?: "")
    }

    override suspend fun approveEmailVerification(
        code: Int,
        email: String
    ): Result<EmailApproval> {
        // ApproveEmailRequest is built with email first and code second, the reverse of this
        // method's parameter order.
        val response = apiDeclarations.approvedEmailVerification(ApproveEmailRequest(email, code))
            .awaitResponse()
        val approval = response.body()
        return if (approval != null) {
            ResultSuccess(approval)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }

    override suspend fun changeUserPasswordBySms(request: ChangePasswordRequest): Result<PasswordChangeResult> {
        val response = apiDeclarations.changeUserPasswordBySmsCode(request).awaitResponse()
        val changed = response.body()?.data()
        // success() must be exactly true, so a null flag counts as failure. The error branch may
        // still carry the body's errorMessage().
        return if (changed != null && changed.success() == true) {
            ResultSuccess(changed)
        } else
            ResultError(
                if (response.body() is BaseModel) Throwable((response.body() as BaseModel).errorMessage())
                else Throwable(
                    response.message()
                )
            )
    }
}
