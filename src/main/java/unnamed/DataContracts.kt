/*
 * Declares the data-layer contracts the app calls: card services, payment orders and codes,
 * financial transactions, the user account, and the stored-profile read. Each suspend call reports
 * through the app's Result type, and a nullable payload lets a call succeed without data.
 * ProfileSource extends AuthRepository, so one implementation serves both, and the typealiases
 * give other names to UserRepository and ProfileSource.
 */
package unnamed

import com.evsaro.baseapp.data.models.payment.codedefinition.CodeDefinitionRequestModel
import com.evsaro.baseapp.data.models.payment.createtransaction.CreateTransactionResponse
import com.evsaro.baseapp.data.models.subscription.CheckCardSubsResult
import okhttp3.MultipartBody

/** Card services: adding and querying cards, subscriptions, balance notifiers, card applications. */
interface RemoteDataSource {
    suspend fun addNewCard(cardSerial: String, userId: String, reserve: Boolean): Result<CardStatus>

    /**
     * A success may carry null, the no-card case that callers must handle.
     */
    suspend fun fetchCardInfo(cardSerial: String): Result<CardInfo?>

    suspend fun checkCardSubscription(body: CardSubscriptionRequest): Result<CheckCardSubsResult>

    suspend fun checkBalanceNotifier(body: BalanceNotifierCheckRequest): Result<BalanceNotifierInfo?>

    suspend fun initiateLowBalanceNotifier(body: LowBalanceNotifierRequest): Result<LowBalanceNotifier>

    suspend fun createCardApplication(body: CardApplicationRequest): Result<CardApplicationResult?>
}

/** Addresses, recurring payment orders and payment codes. */
interface PaymentApiContract {
    suspend fun addUserAddress(body: AddAddressRequest): Result<AddNewAddressResponse?>

    /**
     * Deletes by address id, scoped to the given user.
     */
    suspend fun deleteUserAddress(userAddressId: String, userId: String): Result<AddNewAddressResponse?>

    suspend fun createRecurringPaymentOrder(body: CreatePaymentOrderRequest): Result<CreatedPaymentOrder?>

    /**
     * Fetched by user id, not by card.
     */
    suspend fun fetchRecurringPaymentOrder(userId: String): Result<RecurringPaymentOrder?>

    suspend fun updateRecurringPaymentOrder(body: UpdatePaymentOrderRequest): Result<UpdatedPaymentOrder?>

    suspend fun deleteRecurringPaymentOrder(body: DeletePaymentOrderRequest): Result<DeletedPaymentOrder?>

    suspend fun fetchPaymentCodeDefinition(body: CodeDefinitionRequestModel): Result<CodeDefinitionResponse?>
}

/** Payment transactions and their receipts. */
interface FinancialApiContract {
    /**
     * A success may hold null instead of an empty list, so callers check for both.
     */
    suspend fun fetchFinancialTransactions(body: FinancialTransactionsRequest): Result<List<FinancialTransaction>?>

    suspend fun createTransaction(body: CreateTransactionRequest): Result<CreateTransactionResponse?>

    /**
     * The guest variant takes its own request type, separate from createTransaction's.
     */
    suspend fun createTransactionGuest(body: GuestTransactionRequest): Result<CreateTransactionResponse?>

    suspend fun createReceiptTransaction(body: ReceiptTransactionRequest): Result<ReceiptTransaction?>
}

/** What the profile screens use: the server's user definition, the stored profile and the mail check. */
interface AuthRepository {
    suspend fun fetchUserDefinition(): Result<ProfileResponse>

    /**
     * This call isn't suspend: it reads the stored profile locally.
     */
    fun getUserPreferences(): ProfileData?

    suspend fun updateEmailVerification(email: String): Result<EmailVerificationResponse>

    suspend fun approveEmailVerification(code: Int, email: String): Result<EmailApproval>
}

/** The user account: registration, login, verification, passwords, photo and stored payment cards. */
interface ProfileSource : AuthRepository {
    suspend fun setUserDefinition(request: UserDefinition): Result<Any>

    suspend fun verifyPhone(request: PhoneVerificationRequest): Result<PhoneVerificationResponse>

    suspend fun registerUser(request: RegisterRequest): Result<String>

    suspend fun loginUser(request: LoginRequest): Result<LoginSession>

    suspend fun updatePassword(request: PasswordUpdateRequest): Result<PasswordUpdateResponse>

    suspend fun updateIdentityVerification(request: IdentityVerificationRequest): Result<Any>

    suspend fun fetchVirtualCardPhoto(): Result<VirtualCardPhoto>

    /**
     * The image goes as one multipart part, which the caller builds.
     */
    suspend fun uploadVirtualCardPhoto(image: MultipartBody.Part): Result<UploadedPhoto>

    suspend fun requestPasswordReset(request: ResetPasswordRequest): Result<ResetPasswordData>

    suspend fun forgetPasswordByPhone(request: ForgetPasswordByPhoneRequest): Result<ForgetPasswordData>

    suspend fun fetchStoredCards(): Result<StoredCardsResponse>

    suspend fun deleteStoredCard(cardId: String): Result<DeleteCardResponse>

    suspend fun changePhoneNumber(phoneNumber: String): Result<PhoneInfo>

    suspend fun changeUserPasswordBySms(request: ChangePasswordRequest): Result<PasswordChangeResult>
}

/** The stored profile, read without a network call. */
interface UserPreferencesActions {
    /**
     * AppPreferences implements this by parsing its stored JSON on each call.
     */
    fun profile(): ProfileData?
}

/**
 * Code that names AuthRepositoryImpl gets UserRepository.
 */
typealias AuthRepositoryImpl = UserRepository

/**
 * UserDataSource and ProfileSource are the same type, so either name can be used.
 */
typealias UserDataSource = ProfileSource
