/*
 * Gives every screen shared behaviour: view models built by AppViewModelFactory from the
 * Application, AlertDialog-based dialogs, a lazily added progress indicator, an after-create hook,
 * and NFC and visa helpers. Every dialog helper ends in showDialog(params, accept, cancel,
 * dismiss, cancelText), so a change there reaches all of them. The visa list expects the subclass
 * to implement VisaDetailsListener.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.baseapp.ui.common.balancetransactions.MifareResultActivity
import com.evsaro.baseapp.ui.dialog.CustomDialog.Builder.CustomDialogParams
import com.evsaro.coreapp.R

/**
 * The base of the app's screens: the view-model factory, the dialogs and the loading indicator.
 * screenId names the screen.
 */
open class BaseActivity(val screenId: Int = 0) : AppCompatActivity(), DefaultViewModelOwner, ConfigurationChangeRegistry {

    private var loadingView: ProgressBar? = null

    /**
     * A new factory is made on each read. It holds no state, so view models are cached by the
     * ViewModelStore, not here.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = AppViewModelFactory(application as Application)

    /** Shows a dialog with one OK button; onDismiss runs when it closes. */
    fun showErrorDialog(title: String, message: String?, onDismiss: (() -> Unit)? = null) =
        showDialog(CustomDialogParams(title, message, R.drawable.ic_error), { }, null, onDismiss)

    fun showError(title: String, message: String?) = showErrorDialog(title, message)

    fun showWarningDialog(
        title: String,
        message: String?,
        cancelButtonText: String,
        onClick: () -> Unit,
        onDismiss: () -> Unit,
    ) = showDialog(CustomDialogParams(title, message, R.drawable.ic_warning), onClick,
        if (cancelButtonText.isEmpty()) null else onDismiss, onDismiss, cancelButtonText)

    /** A success message; its listener runs when it closes. isLogout keeps it from being cancelled. */
    fun showMessage(title: String, message: String?, isLogout: Boolean, listener: () -> Unit) {
        // setCancelable is applied to the dialog already shown. With isLogout true, back and
        // outside taps don't close it, so the listener waits for OK.
        showDialog(CustomDialogParams(title, message, R.drawable.ic_success_circle), { }, null, listener)
            .setCancelable(!isLogout)
    }

    fun showMessageDialog(title: String, message: String?, isLogout: Boolean, listener: () -> Unit) =
        showMessage(title, message, isLogout, listener)

    /** A dialog that must be accepted: accept updates the app, cancel leaves it. */
    fun showForceUpdate(params: CustomDialogParams, acceptEvent: () -> Unit, cancelEvent: () -> Unit) {
        // The dialog can't be cancelled, so the user must pick accept or cancel.
        showDialog(params, acceptEvent, cancelEvent, null).setCancelable(false)
    }

    fun showDialog(
        params: CustomDialogParams,
        acceptEvent: () -> Unit,
        cancelEvent: (() -> Unit)?,
        onDismiss: (() -> Unit)? = null,
        cancelText: String = getString(android.R.string.cancel),
    ): AlertDialog {
        // onDismiss runs however the dialog closes: after a button, back, or an outside tap.
        val builder = AlertDialog.Builder(this)
            .setTitle(params.title)
            .setMessage(params.description)
            .setPositiveButton(params.acceptButtonName ?: getString(R.string.okay)) { _, _ -> acceptEvent() }
            .setOnDismissListener { onDismiss?.invoke() }
        // An icon of 0 means no icon, which is what showDialog(title, message) passes.
        if (params.titleIcon != 0) builder.setIcon(params.titleIcon)
        // A null cancelEvent leaves the dialog with one button.
        if (cancelEvent != null) builder.setNegativeButton(cancelText) { _, _ -> cancelEvent() }
        return builder.show()
    }

    fun showLoading() = setLoading(true)

    fun hideLoading() = setLoading(false)

    /** Shows or hides the screen's loading indicator. */
    fun setLoading(isLoading: Boolean) {
        // The indicator is created on the first call and reused; before that first call
        // isLoading() is false.
        val view = loadingView ?: ProgressBar(this).also { loadingView = it }
        // Only the first call adds the view, centred over the content, so repeated calls don't
        // stack indicators.
        if (view.parent == null) {
            addContentView(view, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
        view.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun isLoading(): Boolean = loadingView?.visibility == View.VISIBLE

    /** Runs once the screen is created, after onCreate. */
    open fun onAfterCreate() {}

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate comes after onCreate and onStart, so the hook sees a fully created screen.
        onAfterCreate()
    }

    /** Closes what the screen shows before another screen opens over it. */
    fun beforeNavigation() = hideLoading()

    /** The device's NFC adapter; null when it has none. */
    val nfcAdapter: NfcAdapter? get() = NfcAdapter.getDefaultAdapter(this)

    /** True when the device has NFC and it is switched off. */
    fun nfcDisabled(): Boolean = nfcAdapter?.isEnabled == false

    /**
     * An icon of 0 makes showDialog skip the icon.
     */
    fun showDialog(title: String, message: String?) = showDialog(title, message, 0)

    fun showDialog(title: String, message: String?, icon: Int) =
        showDialog(CustomDialogParams(title, message, icon), { }, null)

    /**
     * Opens the system NFC settings screen over this one, so the user can switch NFC on and come
     * back.
     */
    fun onNfcSettingsClick() = startActivity(Intent(Settings.ACTION_NFC_SETTINGS))

    /** The NFC dialog's cancel leaves the screen as it is: a card can still be searched by typing. */
    fun onNfcDialogCancel() {}

    fun onBackClicked() = finish()

    /**
     * reified lets T's class be used at run time, so one generic call opens a screen, for example
     * onMenuItemSelected<CardListActivity>().
     */
    inline fun <reified T : Activity> onMenuItemSelected() = openActivity(Intent(this, T::class.java))

    /** The addresses the card's visa is done through, when it can't be paid here. */
    fun onVisaEmailList(emails: List<String>) =
        showDialog(getString(R.string.attention), getString(R.string.visa_emails_message, emails.joinToString("\n")))

    /** Lists the card's visas; choosing one hands it to the screen (a VisaDetailsListener). */
    fun showAddVisaDialog(visas: List<VisaDetails>) {
        // Each row joins the institution and its formatted total, for example a name followed by
        // "150,00 ₺". Choosing a row casts this activity to VisaDetailsListener; a screen that
        // doesn't implement it gets a ClassCastException.
        AlertDialog.Builder(this)
            .setTitle(R.string.visa_select_title)
            .setItems(visas.map { "${it.institution} ${PriceFormatter.format(it.totalAmount)}" }.toTypedArray()) { _, i ->
                (this as VisaDetailsListener).onVisaSelected(visas[i])
            }
            .show()
    }

    /** Shows a card's transactions on their own screen. */
    fun onMifareResult(items: ArrayList<out java.io.Serializable>) =
        openActivity(Intent(this, MifareResultActivity::class.java).putExtra(MifareResultActivity.EXTRA_ITEMS, items))
}

/**
 * Works on any Activity, not only BaseActivity.
 */
fun Activity.openActivity(intent: Intent) = startActivity(intent)
