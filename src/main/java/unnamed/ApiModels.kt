/*
 * Holds the request and reply shapes exchanged with the API. A reply either extends BaseModel
 * directly, keeping its fields beside message and statusCode, or extends ApiResponse, whose data
 * field carries one object or a list. Several empty subclasses fix ApiResponse's type argument.
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * reflective deserializers can use. Type aliases give one class several names, so the created,
 * updated and deleted payment orders are all RecurringPaymentOrder.
 */
package unnamed

/** The fields every reply of the API carries; errors carry only these. */
open class BaseModel {
    /**
     * Both fields are mutable so a deserializer can fill them; statusCode stays 0 when nothing
     * sets it.
     */
    var message: String? = null
    var statusCode: Int = 0

    /**
     * message() and errorMessage() read the same field, so an error's text and a success message
     * come from one place.
     */
    fun message(): String? = message

    fun statusCode(): Int = statusCode

    fun errorMessage(): String? = message
}

/** A reply whose payload is in data. */
open class ApiResponse<T> : BaseModel() {
    /**
     * Null unless filled, so callers must handle a reply that carries no payload.
     */
    var data: T? = null

    fun data(): T? = data
}

/**
 * validityMinutes is a whole number of minutes, while price is a Double and so carries binary
 * floating-point rounding.
 */
data class QrTicketType(val id: Int = 0, val name: String? = null, val price: Double = 0.0, val validityMinutes: Int = 0)

data class UserQrTicket(
    val id: String? = null,
    val ticketTypeId: Int = 0,
    val qrCode: String? = null,
    val expireDate: String? = null,
    val used: Boolean = false
)

data class LoadingAmountRequest(val cardType: String? = null)

/**
 * An alias, not a new class: both names are the same type and can be used interchangeably.
 */
typealias LoadingAmountParameterRequest = LoadingAmountRequest

data class LoadingAmount(val cardType: String? = null, val amount: Double = 0.0)

data class TopUpCommission(val minAmount: Double = 0.0, val maxAmount: Double = 0.0, val rate: Double = 0.0)

data class CommissionByBalanceRequest(val amount: Double = 0.0)

/**
 * A plain class rather than a data class, so equals and hashCode are identity-based; its fields
 * sit beside the inherited message and statusCode.
 */
class CommissionByBalanceResponse(
    val amount: Double = 0.0,
    val commission: Double = 0.0,
    val total: Double = 0.0
) : BaseModel()

data class TopUpLimit(
    val cardSerial: String? = null,
    val balance: Double = 0.0,
    val maxBalance: Double = 0.0,
    val remaining: Double = 0.0
)

data class ScreenIssueRequest(val screenName: String? = null, val description: String? = null)

data class ScreenIssueData(
    val id: Int = 0,
    val screenName: String? = null,
    val description: String? = null,
    val status: String? = null,
    val createdDate: String? = null
)

/**
 * An empty subclass like this fixes the type argument in its generic superclass, which reflection
 * can read, so the payload type survives erasure.
 */
class ScreenIssueInsertResponse : ApiResponse<ScreenIssueData>()

/**
 * type is a string here, while AddAddressRequest sends addressType as an Int, so the two sides use
 * different encodings.
 */
data class SavedAddress(
    val id: String? = null,
    val type: String? = null,
    val title: String? = null,
    val description: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)

class AddressResponse : ApiResponse<List<SavedAddress>>()

/** A new address; the type is a UserAddressType code (Home, Workplace, Other). */
data class AddAddressRequest(
    val address: String? = null,
    val title: String? = null,
    val addressType: Int = 0,
    val channel: Int = 0,
    val country: String? = null,
    val district: String? = null,
    val city: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val neighborhood: String? = null,
    val buildingNo: String? = null,
    val description: String? = null,
    val postalCode: String? = null,
    val province: String? = null,
    val street: String? = null
)

/** The address added or deleted. */
class AddNewAddressResponse(val payload: SavedAddress? = null) : BaseModel()

data class DeleteAddressRequest(val userAddressId: String? = null, val userId: String? = null)

data class UserCard(
    val cardSerial: String? = null,
    val mifareId: String? = null,
    val alias: String? = null,
    val cardType: String? = null,
    val balance: Double = 0.0,
    val status: String? = null
)

/** Orders cards by alias, then serial: ascending for a positive order, descending for a negative one. */
class UserCardComparator(private val order: Int) : Comparator<UserCard> {
    // compareValuesBy compares alias first and reaches cardSerial only on a tie; nulls sort before
    // any value. Multiplying by order flips the sign. Aliases "A" and "B" give a negative result,
    // so "A" comes first with order 1 and "B" with -1, while order 0 makes all cards equal.
    override fun compare(a: UserCard, b: UserCard): Int =
        order * compareValuesBy(a, b, { it.alias }, { it.cardSerial })
}

data class FinancialTransactionsRequest(val cardSerial: String? = null)

data class FinancialTransaction(
    val transactionId: String? = null,
    val cardSerial: String? = null,
    val amount: Double = 0.0,
    val commission: Double = 0.0,
    val status: String? = null,
    val date: String? = null
)

data class CardSubscriptionRequest(val cardSerial: String? = null)

data class BalanceNotifierCheckRequest(val cardSerial: String? = null)

data class BalanceNotifierInfo(val cardSerial: String? = null, val threshold: Double = 0.0, val active: Boolean = false)

typealias LowBalanceNotifier = BalanceNotifierInfo

/**
 * active defaults to true here but to false in BalanceNotifierInfo, so a request built without it
 * sends true.
 */
data class LowBalanceNotifierRequest(val cardSerial: String? = null, val threshold: Double = 0.0, val active: Boolean = true)

data class CreatePaymentOrderRequest(
    val cardSerial: String? = null,
    val storedCardId: String? = null,
    val amount: Double = 0.0,
    val dayOfMonth: Int = 0
)

data class UpdatePaymentOrderRequest(
    val orderId: String? = null,
    val storedCardId: String? = null,
    val amount: Double = 0.0,
    val dayOfMonth: Int = 0
)

data class DeletePaymentOrderRequest(val orderId: String? = null)

data class RecurringPaymentOrder(
    val orderId: String? = null,
    val userId: String? = null,
    val cardSerial: String? = null,
    val storedCardId: String? = null,
    val amount: Double = 0.0,
    val dayOfMonth: Int = 0
)

/**
 * These three aliases all name RecurringPaymentOrder, so the create, update and delete replies
 * share one shape.
 */
typealias CreatedPaymentOrder = RecurringPaymentOrder

typealias UpdatedPaymentOrder = RecurringPaymentOrder

typealias DeletedPaymentOrder = RecurringPaymentOrder

data class CardApplicationRequest(
    val identityNo: String? = null,
    val fullName: String? = null,
    val cardTypeId: Int = 0,
    val centerId: Int = 0,
    val deliveryDate: String? = null,
    val deliveryTime: String? = null
)

/** One card application as the query lists it. */
data class DataElement(
    val applicationId: String? = null,
    val identityNo: String? = null,
    val cardTypeId: Int = 0,
    val centerId: Int = 0,
    val deliveryDate: String? = null,
    val deliveryTime: String? = null,
    val status: String? = null
)

/**
 * CardApplicationResult is DataElement itself, so creating an application and querying
 * applications return the same type.
 */
typealias CardApplicationResult = DataElement

data class CardApplicationQueryRequest(val identityNo: String? = null)

data class CardApplicationCenter(val id: Int = 0, val name: String? = null, val address: String? = null)

data class CardApplicationCardType(val id: Int = 0, val name: String? = null, val price: Double = 0.0)

data class DeliveryDateRequest(val centerId: Int = 0)

data class DeliveryDate(val date: String? = null)

data class DeliveryDateTimeRequest(val centerId: Int = 0, val date: String? = null)

data class DeliveryTime(val time: String? = null)

data class CreateTransactionRequest(val cardSerial: String? = null, val amount: Double = 0.0, val storedCardId: String? = null)

data class GuestTransactionRequest(val cardSerial: String? = null, val amount: Double = 0.0, val email: String? = null)

data class AddCardRequest(val cardSerial: String? = null, val userId: String? = null, val reserve: Boolean = false)

/** What adding a card did: status is REMOVED, ADDED, INTERRUPTED, UPDATED or NEED_CONFIRM. */
data class AddCardResult(val status: String? = null, val message: String? = null)

/**
 * valueOf matches names exactly and throws IllegalArgumentException for anything not listed,
 * including lowercase spellings of these names.
 */
enum class CardStatus { REMOVED, ADDED, INTERRUPTED, UPDATED, NEED_CONFIRM, MAX_REACHED, NOT_ADDED, UNKNOWN, OTHER }

data class CardInfoRequest(val cardSerial: String? = null)

/**
 * Serializable so it can travel in an Intent or Bundle. Its fields are strings and doubles, which
 * serialize too, while CardInfo, which holds a list of these, is not Serializable.
 */
data class CardTransaction(
    val id: String? = null,
    val cardSerial: String? = null,
    val amount: Double = 0.0,
    val type: String? = null,
    val date: String? = null
) : java.io.Serializable

data class CardInfo(
    val cardSerial: String? = null,
    val mifareId: String? = null,
    val cardType: String? = null,
    val balance: Double = 0.0,
    val status: String? = null,
    val transactions: List<CardTransaction>? = null
)

data class ReceiptTransactionRequest(val transactionId: String? = null, val email: String? = null)

data class ReceiptTransaction(
    val receiptNo: String? = null,
    val transactionId: String? = null,
    val amount: Double = 0.0,
    val email: String? = null,
    val date: String? = null
)

/** A payment code for a card, to be paid at a dealer. */
class CodeDefinitionResponse(
    val code: String? = null,
    val cardSerial: String? = null,
    val amount: Double = 0.0,
    val expireDate: String? = null
) : BaseModel()

data class UserCardTransactionsRequest(val userId: String? = null)

data class Dealer(
    val id: Int = 0,
    val name: String? = null,
    val typeId: Int = 0,
    val address: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)

data class DealerType(val id: Int = 0, val name: String? = null)

data class RouteScheduleRequest(val lineNo: String? = null, val dayType: String? = null)

data class RouteSchedule(
    val lineNo: String? = null,
    val dayType: String? = null,
    val direction: String? = null,
    val departures: List<String>? = null
)

data class PasswordVerificationRequest(val password: String? = null)

data class FeedbackFormRequest(val subject: String? = null, val message: String? = null)

data class LostStuffRequest(val lineNo: String? = null, val date: String? = null, val description: String? = null)

/** A feedback form or lost-stuff notice the user sent. */
data class PastContact(
    val id: String? = null,
    val type: String? = null,
    val subject: String? = null,
    val message: String? = null,
    val status: String? = null,
    val createdDate: String? = null
)

/**
 * FeedbackFormResponse and LostStuffResponse are distinct classes with the same PastContact
 * payload, the type that PastContactsResponse lists.
 */
class FeedbackFormResponse : ApiResponse<PastContact>()

class LostStuffResponse : ApiResponse<PastContact>()

class PastContactsResponse : ApiResponse<List<PastContact>>()
