/*
 * Each function here awaits one ApiService call and turns the Retrofit response into
 * Result.Success or Result.Error, and no function keeps state between calls beyond the shared
 * service, so they can be called in any order. Most share one error path: if the body is a
 * BaseModel its message becomes the Throwable's message, otherwise Retrofit's HTTP status message
 * is used. Retrofit leaves body() null for non-2xx responses, so the BaseModel message only
 * appears when a 2xx body lacks the expected data. The functions differ in what counts as success
 * (the body's data, the HTTP flag, code 200 or a statusCode field) and in how they treat empty
 * lists. A network failure is thrown by awaitResponse rather than turned into Result.Error.
 */
package unnamed

import com.evsaro.baseapp.data.models.greenpay.OperatorsResult
import com.evsaro.baseapp.data.models.payment.codedefinition.CodeDefinitionRequestModel
import com.evsaro.baseapp.data.models.payment.createtransaction.CreateTransactionResponse
import com.evsaro.baseapp.data.models.subscription.CheckCardSubsResult
import retrofit2.awaitResponse

/**
 * The override functions fulfil RemoteDataSource, PaymentApiContract and FinancialApiContract, and
 * the rest are extra public functions on the same service; the service property is public and is
 * the only dependency.
 */
class CardServiceRepository(
    val service: ApiService
) : RemoteDataSource, PaymentApiContract, FinancialApiContract {

    /**
     * Success depends only on the body's data being non-null, not on the HTTP code, so an empty
     * list is still a success.
     */
    suspend fun fetchQrTicketTypes() : Result<List<QrTicketType>?> {
        val response = service.getQrTicketTypes().awaitResponse()
        return if (response.body()?.data != null) {
            // The !! operators cannot fail on the body and data just checked non-null by the
            // condition above.
            Result.Success(response.body()!!.data!!)
        }
        else {
            // This branch covers a null body and a body with null data; with a null body the
            // BaseModel check fails and the HTTP status message is used instead.
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The active-ticket list follows the same rule as fetchQrTicketTypes: non-null data is a
     * success whatever the HTTP code, empty lists included.
     */
    suspend fun fetchUserActiveQrTickets() : Result<List<UserQrTicket>?> {
        val response = service.getUserActiveQrTickets().awaitResponse()
        return if (response.body()?.data != null) {
            Result.Success(response.body()!!.data!!)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Passive tickets use the same rule as active ones, so a caller can treat both lists the same
     * way.
     */
    suspend fun fetchUserPassiveQrTickets() : Result<List<UserQrTicket>?> {
        val response = service.getUserPassiveQrTickets().awaitResponse()
        return if (response.body()?.data != null) {
            Result.Success(response.body()!!.data!!)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Example: HTTP 200 with data [] gives Success(null), HTTP 200 with two amounts gives Success
     * of both, and HTTP 500 has a null body, so data is null and the error is built from the
     * status message.
     */
    suspend fun fetchLoadingAmountParameter(body: LoadingAmountRequest) : Result<List<LoadingAmount>?> {
        val response = service.getLoadingAmountParameter(body).awaitResponse()
        val amounts = response.body()?.data
        // Null or empty data from a successful call gives Success(null); a failed call is an error.
        return if (response.isSuccessful && amounts.isNullOrEmpty()) {
            Result.Success(null)
        }
        else if (!amounts.isNullOrEmpty()) {
            Result.Success(amounts)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The commission list follows the same three-way split as fetchLoadingAmountParameter, so an
     * empty list and a missing list both reach the caller as Success(null).
     */
    suspend fun fetchTopUpCommission() : Result<List<TopUpCommission>?> {
        val response = service.getTopUpCommission().awaitResponse()
        val commissions = response.body()?.data
        // Null or empty data from a successful call yields Success(null); a failed call is an error.
        return if (response.isSuccessful && commissions.isNullOrEmpty()) {
            Result.Success(null)
        }
        else if (!commissions.isNullOrEmpty()) {
            Result.Success(commissions)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The whole response body is returned, not its data field, and both the HTTP success flag and
     * a non-null body are required.
     */
    suspend fun fetchCommissionByBalance(body: CommissionByBalanceRequest) : Result<CommissionByBalanceResponse?> {
        val response = service.getCommissionByBalance(body).awaitResponse()
        return if (response.isSuccessful && response.body() != null) {
            Result.Success(response.body())
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The HTTP code is not checked, so any response whose data is null or empty, including a
     * failed call with a null body, gives Success(null).
     */
    suspend fun checkTopUpLimit(ticketUrl: String) : Result<TopUpLimit?> {
        val response = service.checkTopUpLimit(ticketUrl).awaitResponse()
        val limits = response.body()?.data
        return if (limits.isNullOrEmpty()) {
            Result.Success(null)
        }
        else if (limits.isNotEmpty()) {
            // Only the first limit is kept; for example data [a, b] yields Success(a).
            Result.Success(limits[0])
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * A null body gives an error whose Throwable has no message, so callers cannot show text from
     * it.
     */
    suspend fun fetchScreenIssueByUserId() : Result<List<ScreenIssueData>> {
        val response = service.getScreenIssueByUserId().awaitResponse()
        return if (response.body() == null) {
            Result.Error(Throwable())
        } else {
            // Success is judged by the statusCode field inside the body, and the return leaves the
            // function before the success expression below is evaluated.
            if (response.body() != null && response.body()?.statusCode != 200) {
                val errorBody: Any? = response.body()
                return Result.Error(
                    if (errorBody is BaseModel) {
                        Throwable(errorBody.message)
                    }
                    else {
                        Throwable(response.message())
                    }
                )
            }
            // A body with statusCode 200 but null data becomes an empty list rather than an error.
            Result.Success(response.body()?.data ?: emptyList())
        }
    }

    /**
     * This follows the same null-body and statusCode checks as fetchScreenIssueByUserId, but on
     * success the whole body is returned instead of its data.
     */
    suspend fun insertScreenIssue(body: ScreenIssueRequest) : Result<ScreenIssueInsertResponse> {
        val response = service.insertScreenIssue(body).awaitResponse()
        return if (response.body() == null) {
            Result.Error(Throwable())
        } else {
            if (response.body() != null && response.body()?.statusCode != 200) {
                val errorBody: Any? = response.body()
                return Result.Error(
                    if (errorBody is BaseModel) {
                        Throwable(errorBody.message)
                    }
                    else {
                        Throwable(response.message())
                    }
                )
            }
            // The body is known to be non-null here because the null case returned an error above.
            Result.Success(response.body()!!)
        }
    }

    /**
     * The whole address response is returned; the HTTP success flag and a non-null body are both
     * required.
     */
    suspend fun fetchUserAddressList(userId: String) : Result<AddressResponse?> {
        val response = service.getUserAddressList(userId).awaitResponse()
        return if (response.isSuccessful && response.body() != null) {
            Result.Success(response.body()!!)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * A failed HTTP call has a null body, so cards is null and the call ends in the error branch.
     */
    suspend fun fetchUserCardList() : Result<List<UserCard>?> {
        val response = service.getUserCardList().awaitResponse()
        val cards = response.body()?.data
        // Null data is an error, while an empty list is a success with emptyList(). A non-empty
        // list is sorted with UserCardComparator(1): by alias, then serial, ascending.
        return if (cards != null && cards.isEmpty())  {
            Result.Success(emptyList())
        }
        else if (!cards.isNullOrEmpty()) {
            Result.Success(cards.sortedWith(UserCardComparator(1)))
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Success depends only on the data being non-null, so an empty transaction list is a success
     * and the HTTP code is not read.
     */
    override suspend fun fetchFinancialTransactions(body: FinancialTransactionsRequest) : Result<List<FinancialTransaction>?> {
        val response = service.financialTransactions(body).awaitResponse()
        val transactions = response.body()?.data
        return if (transactions != null) {
            Result.Success(transactions)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The whole AddNewAddressResponse body is returned, and both the HTTP success flag and a
     * non-null body are required.
     */
    override suspend fun addUserAddress(body: AddAddressRequest): Result<AddNewAddressResponse?> {
        val response = service.addUserAddress(body).awaitResponse()
        return if (response.isSuccessful && response.body() != null) {
            Result.Success(response.body()!!)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    override suspend fun deleteUserAddress(userAddressId: String, userId: String):
            Result<AddNewAddressResponse?> {
        // The request is built with userAddressId first and userId second, matching the parameter
        // order of this function.
        val response = service.deleteUserAddress(
            DeleteAddressRequest(userAddressId, userId)
        ).awaitResponse()
        // A successful delete returns the same response type as addUserAddress, so callers read
        // both results the same way.
        return if (response.isSuccessful && response.body() != null) {
            Result.Success(response.body()!!)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    override suspend fun checkCardSubscription(body: CardSubscriptionRequest) : Result<CheckCardSubsResult> {
        val response = service.checkCardSubscription(
            body
        ).awaitResponse()
        // Success is decided by the statusCode field inside the body, not by the HTTP code. A body
        // with statusCode 200 and null data is an error.
        return if (response.body()?.statusCode == 200 && response.body()?.data != null) {
            // The body's message, or an empty string when it is null, is passed as the second
            // argument of Result.Success together with the data.
            Result.Success(
                response.body()!!.data!!,
                response.body()?.message ?: ""
            )
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Only the HTTP flag and a non-null body are checked, so a successful call whose data is null
     * gives Success(null).
     */
    override suspend fun checkBalanceNotifier(body: BalanceNotifierCheckRequest) :
            Result<BalanceNotifierInfo?> {
        val response = service.checkBalanceNotifier(body).awaitResponse()
        return if (response.isSuccessful && response.body() != null) {
            Result.Success(response.body()!!.data)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The first two branches together mean that any successful HTTP response is a success carrying
     * the data or null, and only a failed call ends in an error, whose body is null, so the status
     * message is used.
     */
    override suspend fun createRecurringPaymentOrder(body: CreatePaymentOrderRequest) :
            Result<CreatedPaymentOrder?> {
        val response = service.createRecurringPaymentOrder(body).awaitResponse()
        val order = response.body()?.data
        return if (response.isSuccessful && order == null) {
            Result.Success(null)
        }
        else if (response.isSuccessful && order != null) {
            Result.Success(order)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The branches are checked in a different order than in createRecurringPaymentOrder but give
     * the same result: HTTP success yields the order or null, and anything else is an error.
     */
    override suspend fun fetchRecurringPaymentOrder(userId: String) :
            Result<RecurringPaymentOrder?> {
        val response = service.getRecurringPaymentOrder(userId).awaitResponse()
        val order = response.body()?.data
        return if (response.isSuccessful && order != null) {
            Result.Success(order)
        }
        else if (response.isSuccessful) {
            Result.Success(null)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The outcome is the same as in createRecurringPaymentOrder: HTTP success alone decides, and
     * the data may be null.
     */
    override suspend fun updateRecurringPaymentOrder(body: UpdatePaymentOrderRequest) :
            Result<UpdatedPaymentOrder?> {
        val response = service.updateRecurringPaymentOrder(body).awaitResponse()
        val order = response.body()?.data
        return if (response.isSuccessful && order == null) {
            Result.Success(null)
        }
        else if (response.isSuccessful && order != null) {
            Result.Success(order)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Deleting uses the same rule, so a successful call with no data comes back as Success(null).
     */
    override suspend fun deleteRecurringPaymentOrder(body: DeletePaymentOrderRequest) :
            Result<DeletedPaymentOrder?> {
        val response = service.deleteRecurringPaymentOrder(body).awaitResponse()
        val order = response.body()?.data
        return if (response.isSuccessful && order == null) {
            Result.Success(null)
        }
        else if (response.isSuccessful && order != null) {
            Result.Success(order)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Three checks are required: the HTTP success flag, statusCode 200 in the body, and a non-null
     * body. A null body already fails the statusCode comparison because of the safe call.
     */
    override suspend fun initiateLowBalanceNotifier(body: LowBalanceNotifierRequest) :
            Result<LowBalanceNotifier> {
        val response = service.initiateLowBalanceNotifier(body).awaitResponse()
        if (response.isSuccessful && response.body()?.statusCode == 200 && response.body() != null) {
            return Result.Success(response.body()!!.data!!)
        }
        val errorBody: Any? = response.body()
        return Result.Error(
            if (errorBody is BaseModel) {
                Throwable(errorBody.message)
            }
            else {
                Throwable(response.message())
            }
        )
    }

    /**
     * Both the decision and the error come from the response helpers isSuccessfulWithBody and
     * formatError rather than the BaseModel fallback; a passing response can still carry null
     * data.
     */
    override suspend fun createCardApplication(body: CardApplicationRequest) :
            Result<CardApplicationResult?> {
        val response = service.createCardApplication(body).awaitResponse()
        return if (response.isSuccessfulWithBody()) {
            Result.Success(response.body()?.data)
        } else {
            Result.Error(
                response.formatError()
            )
        }
    }

    /**
     * The HTTP code is not read. A body with data gives Success of the whole body, and a body
     * without data gives an error carrying the body's own message, which may itself be null.
     */
    override suspend fun createTransaction(body: CreateTransactionRequest) :
            Result<CreateTransactionResponse?> {
        val response = service.createTransaction(body).awaitResponse()
        return if (response.body() != null) {
            if (response.body()?.data != null) {
                Result.Success(response.body())
            } else {
                Result.Error(
                    Throwable(response.body()?.message)
                )
            }
        }
        else {
            // This branch is reached only when the body is null, so the BaseModel check fails and
            // the HTTP status message is used.
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Guest transactions use the same rules as createTransaction and return the same response
     * type.
     */
    override suspend fun createTransactionGuest(body: GuestTransactionRequest) :
            Result<CreateTransactionResponse?> {
        val response = service.createTransactionGuest(body).awaitResponse()
        return if (response.body() != null) {
            if (response.body()?.data != null) {
                Result.Success(response.body())
            } else {
                Result.Error(
                    Throwable(response.body()?.message)
                )
            }
        }
        else {
            // As in createTransaction, the body is null here, so the Throwable gets the HTTP
            // status message.
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Only the first element of data is read, and the HTTP code is not checked, so a 2xx body with
     * a status is enough to succeed.
     */
    override suspend fun addNewCard(cardSerial: String, userId: String, reserve: Boolean):
            Result<CardStatus> {
        val response = service.addNewCard(
            AddCardRequest(cardSerial, userId, reserve)
        ).awaitResponse()
        // A null body, null or empty data or a null status reaches Result.Error.
        val action = response.body()?.data?.firstOrNull()?.status
        if (action != null) {
            // Unknown status strings fall back to CardStatus.OTHER; for example "ADDED" gives
            // ADDED, while any string not in the list gives OTHER.
            val res = when (action) {
                "REMOVED" -> CardStatus.REMOVED
                "ADDED" -> CardStatus.ADDED
                "INTERRUPTED" -> CardStatus.INTERRUPTED
                "UPDATED" -> CardStatus.UPDATED
                "NEED_CONFIRM" -> CardStatus.NEED_CONFIRM
                else -> CardStatus.OTHER
            }
            // The first element's message, or an empty string, goes with the mapped status as the
            // second argument of Result.Success.
            return Result.Success(
                res,
                response.body()?.data?.get(0)?.message ?: ""
            )
        }
        val errorBody: Any? = response.body()
        return Result.Error(
            if (errorBody is BaseModel) {
                Throwable(errorBody.message)
            }
            else {
                Throwable(response.message())
            }
        )
    }

    /**
     * Only code exactly 200 counts as success, so a 201 or 204 response ends in the error branch;
     * with 204 the body is null and the status message is used.
     */
    override suspend fun fetchCardInfo(cardSerial: String) :
            Result<CardInfo?> {
        val response = service.getCardInfo(
            CardInfoRequest(cardSerial)
        ).awaitResponse()
        val cards = response.body()?.data
        // Example: code 200 with data [] gives Success(null), and code 200 with [c1, c2] gives
        // Success(c1) from the next check.
        if (response.code() == 200 && cards.isNullOrEmpty()) {
            return Result.Success(null)
        }
        return if (response.code() == 200 && !cards.isNullOrEmpty()) {
            Result.Success(cards[0])
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * The HTTP code is not read; a non-null data field is the only success condition.
     */
    override suspend fun createReceiptTransaction(body: ReceiptTransactionRequest): Result<ReceiptTransaction?> {
        val response = service.createReceiptTransaction(body).awaitResponse()
        val receipt = response.body()?.data
        return if (receipt != null) {
            Result.Success(receipt)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * Any non-null body is returned whole, with no check of the HTTP code or of a status field
     * inside it.
     */
    override suspend fun fetchPaymentCodeDefinition(body: CodeDefinitionRequestModel):
            Result<CodeDefinitionResponse?> {
        val response = service.getPaymentCodeDefinition(body).awaitResponse()
        return if (response.body() != null) {
            Result.Success(response.body())
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * An empty or missing list of centres is an error, not an empty success, and formatError
     * supplies the Throwable.
     */
    suspend fun fetchCardApplicationCenters() : Result<List<CardApplicationCenter>?> {
        val response = service.getCardApplicationCenterQuery().awaitResponse()
        val centers = response.body()?.data
        if (response.isSuccessfulWithBody() && !centers.isNullOrEmpty()) {
            return Result.Success(centers)
        }
        return Result.Error(
            response.formatError()
        )
    }

    /**
     * Card types follow the same rule as the application centres: only a non-empty list passes,
     * and formatError builds the error.
     */
    suspend fun fetchCardApplicationCardTypes() : Result<List<CardApplicationCardType>?> {
        val response = service.getCardApplicationCardTypes()
            .awaitResponse()
        val cardTypes = response.body()?.data
        if (response.isSuccessfulWithBody() && !cardTypes.isNullOrEmpty()) {
            return Result.Success(cardTypes)
        }
        return Result.Error(
            response.formatError()
        )
    }

    suspend fun fetchCardApplicationQuery(request: CardApplicationQueryRequest) : Result<List<DataElement>?> {
        val response = service.getCardApplicationQuery(request)
            .awaitResponse()
        val applications = response.body()?.data
        // An empty result is reported as an error. A non-empty list is reversed (newest
        // first) before being returned.
        if (response.isSuccessfulWithBody() && !applications.isNullOrEmpty()) {
            return Result.Success(applications.reversed())
        }
        return Result.Error(
            response.formatError()
        )
    }

    /**
     * Delivery dates are returned only as a non-empty list; no dates at all reaches the caller as
     * an error.
     */
    suspend fun fetchCardApplicationDeliveryDate(request: DeliveryDateRequest) :
            Result<List<DeliveryDate>?> {
        val response = service.getCardApplicationDeliveryDate(request)
            .awaitResponse()
        val dates = response.body()?.data
        if (response.isSuccessfulWithBody() && !dates.isNullOrEmpty()) {
            return Result.Success(dates)
        }
        return Result.Error(
            response.formatError()
        )
    }

    /**
     * Delivery times use the same rule as delivery dates, so an empty list is reported through
     * formatError.
     */
    suspend fun fetchCardApplicationDeliveryDateTime(request: DeliveryDateTimeRequest) :
            Result<List<DeliveryTime>?> {
        val response = service.getCardApplicationDeliveryDateTime(request)
            .awaitResponse()
        val times = response.body()?.data
        if (response.isSuccessfulWithBody() && !times.isNullOrEmpty()) {
            return Result.Success(times)
        }
        return Result.Error(
            response.formatError()
        )
    }

    /**
     * As in checkTopUpLimit, the HTTP code is ignored, so a failed call, null data and an empty
     * list all give Success(null).
     */
    suspend fun fetchUserCardTransactions(userId: String) : Result<List<CardTransaction>?> {
        val response = service.getUserCardTransactions(
            UserCardTransactionsRequest(userId)
        ).awaitResponse()
        val transactions = response.body()?.data
        return if (transactions.isNullOrEmpty()) {
            Result.Success(null)
        }
        else if (transactions.isNotEmpty()) {
            Result.Success(transactions)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    suspend fun fetchDealers() : Result<List<Dealer>?> {
        val response = service.getDealers()
            .awaitResponse()
        val dealers = response.body()?.data
        // A missing or empty list is still passed on as a success
        if (response.isSuccessful && dealers.isNullOrEmpty()) {
            return Result.Success(dealers)
        }
        // This branch returns the same value as the one above, so every HTTP-successful response
        // succeeds with whatever data holds, and only a failed call reaches the error.
        if (response.isSuccessful && !dealers.isNullOrEmpty()) {
            return Result.Success(dealers)
        }
        val errorBody: Any? = response.body()
        return Result.Error(
            if (errorBody is BaseModel) {
                Throwable(errorBody.message)
            }
            else {
                Throwable(response.message())
            }
        )
    }

    /**
     * Unlike fetchDealers, an empty list of dealer types becomes Success(null) rather than being
     * passed on as it is.
     */
    suspend fun fetchDealerTypes() : Result<List<DealerType>?> {
        val response = service.getDealerTypes()
            .awaitResponse()
        val dealerTypes = response.body()?.data
        if (response.isSuccessful && dealerTypes.isNullOrEmpty()) {
            return Result.Success(null)
        }
        if (response.isSuccessful && !dealerTypes.isNullOrEmpty()) {
            return Result.Success(dealerTypes)
        }
        val errorBody: Any? = response.body()
        return Result.Error(
            if (errorBody is BaseModel) {
                Throwable(errorBody.message)
            }
            else {
                Throwable(response.message())
            }
        )
    }

    suspend fun fetchRouteSchedule(body: RouteScheduleRequest) :
            Result<List<RouteSchedule>?> {
        val response = service.getRouteSchedule(
            body
        ).awaitResponse()
        // Only code exactly 200 with non-null data succeeds, so an empty schedule list is still a
        // success.
        if (response.code() == 200 && response.body()?.data != null) {
            return Result.Success(response.body()?.data!!)
        }
        val errorBody: Any? = response.body()
        return Result.Error(
            if (errorBody is BaseModel) {
                Throwable(errorBody.message)
            }
            else {
                Throwable(response.message())
            }
        )
    }

    /**
     * Success carries the data whether it is true or false; the call only fails when the data
     * field is missing.
     */
    suspend fun verifyPassword(password: String) : Result<Boolean?> {
        val response = service.passwordVerification(
            PasswordVerificationRequest(password)
        ).awaitResponse()
        // A false value means the password was not accepted by the service, yet the result is
        // still a Success carrying false.
        return if (response.body()?.data != null) {
            Result.Success(response.body()?.data!!)
        }
        else {
            val errorBody: Any? = response.body()
            Result.Error(
                if (errorBody is BaseModel) {
                    Throwable(errorBody.message)
                }
                else {
                    Throwable(response.message())
                }
            )
        }
    }

    /**
     * This follows the same null-body and body statusCode checks as fetchScreenIssueByUserId, and
     * on success returns the whole body.
     */
    suspend fun sendFeedbackForm(body: FeedbackFormRequest) :
            Result<FeedbackFormResponse?> {
        val response = service.sendFeedbackForm(
            body
        ).awaitResponse()
        return if (response.body() == null) {
            // A null body gives an error with no message, unlike the statusCode branch below,
            // which carries text.
            Result.Error(Throwable())
        }
        else {
            if (response.body() != null && response.body()?.statusCode != 200) {
                val errorBody: Any? = response.body()
                return Result.Error(
                    if (errorBody is BaseModel) {
                        Throwable(errorBody.message)
                    }
                    else {
                        Throwable(response.message())
                    }
                )
            }
            Result.Success(response.body())
        }
    }

    suspend fun sendLostStuffNotification(body: LostStuffRequest) :
            Result<LostStuffResponse?> {
        val response = service.sendLostStuffNotification(
            body
        ).awaitResponse()
        // Both the HTTP success flag and statusCode 200 inside the body are needed before the
        // whole body is returned.
        if (response.isSuccessful && response.body()?.statusCode == 200 && response.body() != null) {
            return Result.Success(response.body())
        }
        val errorBody: Any? = response.body()
        return Result.Error(
            if (errorBody is BaseModel) {
                Throwable(errorBody.message)
            }
            else {
                Throwable(response.message())
            }
        )
    }

    /**
     * This uses the same body-statusCode rule as sendFeedbackForm, and the whole body is returned
     * on success.
     */
    suspend fun fetchUserPastContacts() : Result<PastContactsResponse?> {
        val response = service.getUserPastContacts()
            .awaitResponse()
        return if (response.body() == null) {
            Result.Error(Throwable())
        }
        else {
            if (response.body() != null && response.body()?.statusCode != 200) {
                val errorBody: Any? = response.body()
                return Result.Error(
                    if (errorBody is BaseModel) {
                        Throwable(errorBody.message)
                    }
                    else {
                        Throwable(response.message())
                    }
                )
            }
            // The body is non-null here because the null case already returned an error above.
            Result.Success(response.body()!!)
        }
    }

    suspend fun fetchOperators() : Result<List<OperatorsResult>?> {
        val response = service.getOperators().awaitResponse()
        val operators = response.body()?.data
        // No operator to pay through is an error.
        if (response.isSuccessfulWithBody() && !operators.isNullOrEmpty()) {
            return Result.Success(operators)
        }
        // Every other case, a failed call included, builds its Throwable through formatError
        // rather than the BaseModel fallback.
        return Result.Error(response.formatError())
    }

    /**
     * On success the order data is wrapped in StartTopUpOrderSuccess, so callers receive a
     * TopUpOrderEvent rather than the raw order.
     */
    suspend fun startTopUpOrder(body: StartTopUpOrderRequest) : Result<TopUpOrderEvent> {
        val response = service.startTopUpOrder(body).awaitResponse()
        val order = response.body()?.data
        // A response that passes isSuccessfulWithBody but has null data is still treated as an
        // error.
        if (response.isSuccessfulWithBody() && order != null) {
            return Result.Success(StartTopUpOrderSuccess(order))
        }
        return Result.Error(response.formatError())
    }
}
