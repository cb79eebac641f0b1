/*
 * Declares the backend endpoints as a Retrofit interface, grouped by area. Each method only builds
 * an unsent Call, which the caller executes or enqueues exactly once, or clones to send again.
 * @Body objects are written by whatever converter the Retrofit instance was built with. Replies
 * decode into the shapes in this package or imported models: most wrap their payload in
 * ApiResponse, while some response classes extend BaseModel directly. Paths have no leading slash,
 * so they resolve under the base URL's path.
 */
package unnamed

import com.evsaro.baseapp.data.models.greenpay.OperatorsResult
import com.evsaro.baseapp.data.models.payment.codedefinition.CodeDefinitionRequestModel
import com.evsaro.baseapp.data.models.payment.createtransaction.CreateTransactionResponse
import com.evsaro.baseapp.data.models.subscription.CheckCardSubsResult
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The backend API, relative to the base URL. Calls for the signed-in user carry its token in the
 * Authorization header (Bearer), which the client's interceptor adds.
 */
interface ApiService {

    // Cards and card services

    @GET("qr/ticket-types")
    fun getQrTicketTypes(): Call<ApiResponse<List<QrTicketType>>>

    /**
     * Active and passive tickets come back in the same UserQrTicket shape; only the path differs.
     */
    @GET("qr/tickets/active")
    fun getUserActiveQrTickets(): Call<ApiResponse<List<UserQrTicket>>>

    @GET("qr/tickets/passive")
    fun getUserPassiveQrTickets(): Call<ApiResponse<List<UserQrTicket>>>

    /**
     * A lookup sent as a POST, with the card type given as a JSON body filter.
     */
    @POST("topup/loading-amounts")
    fun getLoadingAmountParameter(@Body body: LoadingAmountRequest): Call<ApiResponse<List<LoadingAmount>>>

    @GET("topup/commissions")
    fun getTopUpCommission(): Call<ApiResponse<List<TopUpCommission>>>

    @POST("topup/commission-by-balance")
    fun getCommissionByBalance(@Body body: CommissionByBalanceRequest): Call<CommissionByBalanceResponse>

    /**
     * Retrofit URL-encodes query values, so a full URL can be passed unescaped as ticketUrl.
     */
    @GET("topup/limit")
    fun checkTopUpLimit(@Query("ticketUrl") ticketUrl: String): Call<ApiResponse<List<TopUpLimit>>>

    @GET("screen-issues")
    fun getScreenIssueByUserId(): Call<ApiResponse<List<ScreenIssueData>>>

    @POST("screen-issues")
    fun insertScreenIssue(@Body body: ScreenIssueRequest): Call<ScreenIssueInsertResponse>

    /**
     * One path serves both the list (GET) and the insert (POST). Deletion is a POST to a sub-path,
     * and add and delete share AddNewAddressResponse.
     */
    @GET("addresses")
    fun getUserAddressList(@Query("userId") userId: String): Call<AddressResponse>

    @POST("addresses")
    fun addUserAddress(@Body body: AddAddressRequest): Call<AddNewAddressResponse>

    @POST("addresses/delete")
    fun deleteUserAddress(@Body body: DeleteAddressRequest): Call<AddNewAddressResponse>

    @GET("cards")
    fun getUserCardList(): Call<ApiResponse<List<UserCard>>>

    /**
     * The reply is a list even for one card, so callers read its elements rather than a single
     * result.
     */
    @POST("cards/add")
    fun addNewCard(@Body body: AddCardRequest): Call<ApiResponse<List<AddCardResult>>>

    @POST("cards/info")
    fun getCardInfo(@Body body: CardInfoRequest): Call<ApiResponse<List<CardInfo>>>

    @POST("cards/transactions")
    fun getUserCardTransactions(@Body body: UserCardTransactionsRequest): Call<ApiResponse<List<CardTransaction>>>

    /**
     * This shares its request type with the card info call, but it returns a single VisaInfo
     * rather than a list.
     */
    @POST("visa/details")
    fun getVisaDetails(@Body body: CardInfoRequest): Call<ApiResponse<VisaInfo>>

    @POST("subscriptions/check")
    fun checkCardSubscription(@Body body: CardSubscriptionRequest): Call<ApiResponse<CheckCardSubsResult>>

    @POST("balance-notifier/check")
    fun checkBalanceNotifier(@Body body: BalanceNotifierCheckRequest): Call<ApiResponse<BalanceNotifierInfo>>

    /**
     * Sends a LowBalanceNotifierRequest, whose active defaults to true, and gets the stored
     * settings back under the LowBalanceNotifier alias.
     */
    @POST("balance-notifier")
    fun initiateLowBalanceNotifier(@Body body: LowBalanceNotifierRequest): Call<ApiResponse<LowBalanceNotifier>>

    // Payments

    @POST("recurring-orders")
    fun createRecurringPaymentOrder(@Body body: CreatePaymentOrderRequest): Call<ApiResponse<CreatedPaymentOrder>>

    /**
     * Returns one order per user, not a list; create, update and delete all return this same
     * RecurringPaymentOrder type.
     */
    @GET("recurring-orders")
    fun getRecurringPaymentOrder(@Query("userId") userId: String): Call<ApiResponse<RecurringPaymentOrder>>

    @POST("recurring-orders/update")
    fun updateRecurringPaymentOrder(@Body body: UpdatePaymentOrderRequest): Call<ApiResponse<UpdatedPaymentOrder>>

    @POST("recurring-orders/delete")
    fun deleteRecurringPaymentOrder(@Body body: DeletePaymentOrderRequest): Call<ApiResponse<DeletedPaymentOrder>>

    /**
     * The guest variant takes an email instead of a stored card, and both reply with the same
     * CreateTransactionResponse.
     */
    @POST("transactions")
    fun createTransaction(@Body body: CreateTransactionRequest): Call<CreateTransactionResponse>

    @POST("transactions/guest")
    fun createTransactionGuest(@Body body: GuestTransactionRequest): Call<CreateTransactionResponse>

    @POST("transactions/list")
    fun financialTransactions(@Body body: FinancialTransactionsRequest): Call<ApiResponse<List<FinancialTransaction>>>

    @POST("transactions/receipt")
    fun createReceiptTransaction(@Body body: ReceiptTransactionRequest): Call<ApiResponse<ReceiptTransaction>>

    /**
     * The reply class extends BaseModel directly, so the code fields sit at the top level instead
     * of inside data.
     */
    @POST("payment/code-definition")
    fun getPaymentCodeDefinition(@Body body: CodeDefinitionRequestModel): Call<CodeDefinitionResponse>

    @GET("greenpay/operators")
    fun getOperators(): Call<ApiResponse<List<OperatorsResult>>>

    @POST("greenpay/top-up-orders")
    fun startTopUpOrder(@Body body: StartTopUpOrderRequest): Call<ApiResponse<TopUpOrder>>

    // Card applications

    @GET("card-applications/centers")
    fun getCardApplicationCenterQuery(): Call<ApiResponse<List<CardApplicationCenter>>>

    @GET("card-applications/card-types")
    fun getCardApplicationCardTypes(): Call<ApiResponse<List<CardApplicationCardType>>>

    @POST("card-applications/query")
    fun getCardApplicationQuery(@Body body: CardApplicationQueryRequest): Call<ApiResponse<List<DataElement>>>

    /**
     * Dates are requested per centre. The time request takes a centre and one of those dates, so
     * the two calls are chained.
     */
    @POST("card-applications/delivery-dates")
    fun getCardApplicationDeliveryDate(@Body body: DeliveryDateRequest): Call<ApiResponse<List<DeliveryDate>>>

    @POST("card-applications/delivery-times")
    fun getCardApplicationDeliveryDateTime(@Body body: DeliveryDateTimeRequest): Call<ApiResponse<List<DeliveryTime>>>

    @POST("card-applications")
    fun createCardApplication(@Body body: CardApplicationRequest): Call<ApiResponse<CardApplicationResult>>

    // Dealers, routes, contact

    @GET("dealers")
    fun getDealers(): Call<ApiResponse<List<Dealer>>>

    @GET("dealers/types")
    fun getDealerTypes(): Call<ApiResponse<List<DealerType>>>

    @POST("routes/schedule")
    fun getRouteSchedule(@Body body: RouteScheduleRequest): Call<ApiResponse<List<RouteSchedule>>>

    /**
     * Feedback and lost-stuff both answer with the PastContact that was sent, the same type the
     * contacts list returns.
     */
    @POST("feedback")
    fun sendFeedbackForm(@Body body: FeedbackFormRequest): Call<FeedbackFormResponse>

    @POST("lost-stuff")
    fun sendLostStuffNotification(@Body body: LostStuffRequest): Call<LostStuffResponse>

    @GET("contacts")
    fun getUserPastContacts(): Call<PastContactsResponse>

    // User account

    @POST("users/register")
    fun registerUser(@Body body: RegisterRequest): Call<ApiResponse<PhoneInfo>>

    @POST("users/phone-verification")
    fun phoneVerification(@Body body: PhoneVerificationRequest): Call<PhoneVerificationResponse>

    @POST("users/login")
    fun loginUser(@Body body: LoginRequest): Call<ApiResponse<List<LoginSession>>>

    /**
     * The payload is a bare Boolean, so a null data means the reply carried none, which is not the
     * same as false.
     */
    @POST("users/password-verification")
    fun passwordVerification(@Body body: PasswordVerificationRequest): Call<ApiResponse<Boolean>>

    @GET("users/definition")
    fun getUserDefinition(): Call<ProfileResponse>

    @POST("users/definition")
    fun setUserDefinition(@Body body: UserDefinition): Call<ApiResponse<OperationResult>>

    @POST("users/password")
    fun updatePassword(@Body body: PasswordUpdateRequest): Call<PasswordUpdateResponse>

    /**
     * Returns a bare BaseModel, so only message and statusCode carry the outcome.
     */
    @POST("users/identity-verification")
    fun updateIdentityVerification(@Body body: IdentityVerificationRequest): Call<BaseModel>

    @GET("users/virtual-card-photo")
    fun getVirtualCardPhoto(): Call<PhotoResponse>

    @Multipart
    @POST("users/virtual-card-photo")
    fun uploadVirtualCardPhoto(@Part image: MultipartBody.Part): Call<ApiResponse<UploadedPhoto>>

    @POST("users/forget-password")
    fun forgetPasswordPhoneOrEmail(@Body body: ResetPasswordRequest): Call<ApiResponse<ResetPasswordData>>

    @POST("users/forget-password/approve")
    fun forgetPasswordApprovedByPhone(@Body body: ForgetPasswordByPhoneRequest): Call<ApiResponse<ForgetPasswordData>>

    @POST("users/forget-password/change")
    fun changeUserPasswordBySmsCode(@Body body: ChangePasswordRequest): Call<ApiResponse<PasswordChangeResult>>

    @POST("users/email")
    fun emailVerificationOrUpdate(@Body body: EmailVerificationRequest): Call<EmailVerificationResponse>

    @POST("users/email/approve")
    fun approvedEmailVerification(@Body body: ApproveEmailRequest): Call<EmailApproval>

    @POST("users/phone")
    fun changePhoneNumber(@Body body: ChangePhoneRequest): Call<ApiResponse<PhoneInfo>>

    /**
     * channel goes into the query as the Int's decimal string.
     */
    @GET("payment-cards")
    fun getStoredCards(@Query("channel") channel: Int): Call<StoredCardsResponse>

    /**
     * Like the other deletes, this is a POST with the target in the body.
     */
    @POST("payment-cards/delete")
    fun deleteStoredCard(@Body body: DeleteCardRequest): Call<DeleteCardResponse>

    /**
     * Points and plans use their own response types, decoded straight from the reply without the
     * ApiResponse wrapper.
     */
    @POST("trip-planner/points")
    fun getTripPoints(@Body body: TripPointsRequest): Call<TripPointsResponse>

    @POST("trip-planner/plan")
    fun planTrip(@Body body: TripPlanRequest): Call<ItinerariesResponse>
}
