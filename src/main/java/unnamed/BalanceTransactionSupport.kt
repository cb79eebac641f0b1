/*
 * Gathers helpers of the balance screen: reading a card's id from an NFC intent, formatting
 * prices, filtering typed card ids, and the screen's view bindings. The parser's hex id and the
 * filtered typed id both come out as upper-case strings without separators, so a card id has the
 * same form whether it is read or typed.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.text.InputFilter
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.baseapp.ui.asiscomponents.CardInfoDetailButton
import com.evsaro.baseapp.ui.asiscomponents.PhysicalCardDefault
import com.evsaro.baseapp.ui.virtual.addcard.AddPhysicalCardActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.reflect.KClass

/** A screen that a chosen visa is handed to. */
interface VisaDetailsListener {
    fun onVisaSelected(visaDetails: VisaDetails)
}

/** Reads an NFC discovery intent: readable when it is one, with the tag's id as hex. */
class NfcIntentParser(intent: Intent) {
    /**
     * A null action or any other action, such as a plain launch intent, gives false.
     */
    val isTagReadable = intent.action in listOf(
        NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_NDEF_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED,
    )

    /**
     * Each byte becomes two upper-case hex digits, with negative bytes taken as unsigned: bytes
     * 0x04, 0xA1, 0x3F give "04A13F". The value is null when the intent has no id extra.
     */
    val mifareId: String? = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)?.joinToString("") { "%02X".format(it) }
}

/** The app's prices: two decimals, Turkish separators, in lira. */
object PriceFormatter {
    /**
     * Turkish symbols make the grouping sign a dot and the decimal sign a comma, so 1234.5 formats
     * as "1.234,50".
     */
    val decimalFormat = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale("tr", "TR")))

    fun format(price: Double): String = decimalFormat.format(price) + " ₺"
}

/** A card id typed into a search field: upper case, without the price format's separators. */
fun filters(format: DecimalFormat): Array<InputFilter> {
    // The separators are taken from the given format, so the filter follows whatever separators it
    // uses; with PriceFormatter's format they are '.' and ','.
    val separators = format.decimalFormatSymbols.run { setOf(groupingSeparator, decimalSeparator) }
    // AllCaps runs first, then the second filter keeps only the inserted range minus separators
    // and whitespace: pasting "ab.12 3" yields "AB123".
    return arrayOf(InputFilter.AllCaps(), InputFilter { source, start, end, _, _, _ ->
        source.subSequence(start, end).filterNot { it in separators || it.isWhitespace() }
    })
}

/**
 * Returns the add-physical-card screen's class, for building an intent to it.
 */
fun addPhysicalCardActivityClass(): KClass<out Activity> = AddPhysicalCardActivity::class

/** The balance screen's views, as BalanceTransactionActivity finds them. */
class ActivityBalanceTransactionBinding(
    val root: ConstraintLayout,
    val buttonAddBalance: MaterialButton,
    val buttonAddToMyCard: MaterialButton,
    val buttonRow1: LinearLayoutCompat,
    val buttonRow2: LinearLayoutCompat,
    val buttonSubsLoad: MaterialButton,
    val buttonToNearTopup: MaterialButton,
    val buttonVisa: MaterialButton,
    val cardInfoDetailButton: CardInfoDetailButton,
    val cardSearchView: SearchView,
    val gifView: AppCompatImageView,
    val historyList: RecyclerView,
    val nfcReadInfoContainer: LinearLayoutCompat,
    val physicalCardDetailed: PhysicalCardDefault,
    val querySearchButton: MaterialButton,
    val titleBalanceTransaction: MaterialTextView,
    val toolbar: MaterialToolbar,
)
