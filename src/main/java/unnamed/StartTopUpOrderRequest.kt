/*
 * Carries the fields sent to start a top-up order, each property bound to a fixed JSON key for
 * Gson.
 */
package unnamed

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class StartTopUpOrderRequest(
    @Expose
    @SerializedName("userId")
    val userId: String,
    @Expose
    @SerializedName("mifareId")
    val mifareId: String,
    @Expose
    @SerializedName("amount")
    val amount: Double,
    @Expose
    @SerializedName("comission")
    val commission: Double,
    @Expose
    @SerializedName("sessionId")
    val sessionId: Int,
    @Expose
    @SerializedName("clientType")
    val clientType: Int,
    @Expose
    @SerializedName("maskedCardNumber")
    val maskedCardNumber: String,
    @Expose
    @SerializedName("mpMacroMerchantId")
    val mpMacroMerchantId: String,
)
