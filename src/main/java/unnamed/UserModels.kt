/*
 * Defines the request and reply models of the account calls: profile, sign-in and registration,
 * phone and e-mail checks, password reset and change, identity check, card photo and stored cards.
 * It also holds the profile kept on the device. Several replies wrap their payload in ApiResponse
 * or extend BaseModel, and a few aliases give OperationResult other names.
 */
package unnamed

/** The user's editable profile fields, sent by setUserDefinition and returned by getUserDefinition. */
data class UserDefinition(
    val shortName: String = "",
    val descriptiveName: String? = null,
    val privacy: Boolean? = null
)

class ProfileResponse : ApiResponse<UserDefinition>() {
    /**
     * Throws when the reply carried no data, so read it only from a reply that has one.
     */
    val user: UserDefinition get() = data!!
}

/** Whether an action went through. */
class OperationResult(val success: Boolean? = null) {
    /**
     * Returns the field as it is; null means the reply gave neither true nor false.
     */
    fun success(): Boolean? = success
}

/**
 * ForgetPasswordData and PasswordChangeResult are this same class, so both carry only success.
 */
typealias ForgetPasswordData = OperationResult

typealias PasswordChangeResult = OperationResult

/** A verification token: the SMS code sent to phone is confirmed against it. */
class PhoneInfo(val token: String? = null, val phone: String? = null) {
    /**
     * Null when the reply had no token.
     */
    fun token(): String? = token
}

/**
 * The token from PhoneInfo goes together with the SMS code, which is sent as an Int.
 */
data class PhoneVerificationRequest(val token: String? = null, val code: Int = 0)

class PhoneVerificationResponse : ApiResponse<PhoneInfo>()

data class RegisterRequest(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val password: String? = null
)

/** username is the phone number or the e-mail address. */
data class LoginRequest(val username: String? = null, val password: String? = null)

data class LoginSession(
    val userId: String? = null,
    val token: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null
)

data class PasswordUpdateRequest(val oldPassword: String? = null, val newPassword: String? = null)

class PasswordUpdateResponse : BaseModel()

/**
 * birthYear is 0 when no value is set.
 */
data class IdentityVerificationRequest(
    val identityNo: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val birthYear: Int = 0
)

/** The photo printed on the virtual card, base64. */
class VirtualCardPhoto(val photo: String? = null) {
    /**
     * Null, empty and whitespace-only photos all count as missing.
     */
    fun valid(): Boolean = !photo.isNullOrBlank()
}

class PhotoResponse(val photo: VirtualCardPhoto? = null) : BaseModel() {
    fun photo(): VirtualCardPhoto? = photo
}

class UploadedPhoto(val photoId: String? = null, val size: Long = 0) {
    /**
     * Both parts are required: an id with size 0 is still invalid, and so is a size with a blank
     * id.
     */
    fun valid(): Boolean = !photoId.isNullOrBlank() && size > 0
}

/** username is the phone number or the e-mail address. */
data class ResetPasswordRequest(val username: String? = null)

data class ResetPasswordData(val token: String? = null, val channel: String? = null)

data class ForgetPasswordByPhoneRequest(val token: String? = null, val code: Int = 0)

/**
 * Carries the reset token and the SMS code together with the new password in one request.
 */
data class ChangePasswordRequest(val token: String? = null, val code: Int = 0, val newPassword: String? = null)

data class StoredCard(val id: String? = null, val maskedPan: String? = null, val alias: String? = null)

class StoredCardsResponse : ApiResponse<List<StoredCard>>()

data class DeleteCardRequest(val channel: Int = 0, val cardId: String? = null)

class DeleteCardResponse : ApiResponse<StoredCard>()

data class EmailVerificationRequest(val email: String? = null)

class EmailVerificationResponse : BaseModel()

data class ChangePhoneRequest(val phone: String? = null)

data class ApproveEmailRequest(val email: String? = null, val code: Int = 0)

class EmailApproval : BaseModel()

/** The signed-in user as kept on the device. */
data class ProfileData(
    val userId: Int = 0,
    val userType: Int = 0,
    val token: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val shortName: String = "",
    val descriptiveName: String = "",
    val email: String = "",
    val phone: String = "",
    val photoUrl: String = "",
    val identityNo: String = "",
    val birthDate: String = "",
    val isSmsVerified: Boolean = false,
    val isEmailVerified: Boolean = false,
    val isIdentityVerified: Boolean = false,
    val languageCode: String = "",
    val status: String = "",
    val privacy: Boolean = false,
    val balance: Double = 0.0
)

/**
 * UserProfile is the same class as ProfileData. Every field has a default, so a missing value
 * reads as empty, zero or false rather than null.
 */
typealias UserProfile = ProfileData
