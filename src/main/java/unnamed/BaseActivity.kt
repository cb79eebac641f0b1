package unnamed

import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.evsaro.baseapp.ui.dialog.CustomDialog.Builder.CustomDialogParams
import com.evsaro.coreapp.R

/**
 * The base of the app's screens: the view-model factory, the dialogs and the loading indicator.
 * screenId names the screen.
 */
open class BaseActivity(val screenId: Int = 0) : AppCompatActivity(), DefaultViewModelOwner, ConfigurationChangeRegistry {

    private var loadingDialog: AlertDialog? = null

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
        showDialog(CustomDialogParams(title, message, R.drawable.ic_success_circle), { }, null, listener)
            .setCancelable(!isLogout)
    }

    fun showMessageDialog(title: String, message: String?, isLogout: Boolean, listener: () -> Unit) =
        showMessage(title, message, isLogout, listener)

    /** A dialog that must be accepted: accept updates the app, cancel leaves it. */
    fun showForceUpdate(params: CustomDialogParams, acceptEvent: () -> Unit, cancelEvent: () -> Unit) {
        showDialog(params, acceptEvent, cancelEvent, null).setCancelable(false)
    }

    fun showDialog(
        params: CustomDialogParams,
        acceptEvent: () -> Unit,
        cancelEvent: (() -> Unit)?,
        onDismiss: (() -> Unit)? = null,
        cancelText: String = getString(android.R.string.cancel),
    ): AlertDialog {
        val builder = AlertDialog.Builder(this)
            .setTitle(params.title)
            .setMessage(params.description)
            .setPositiveButton(params.acceptButtonName ?: getString(R.string.okay)) { _, _ -> acceptEvent() }
            .setOnDismissListener { onDismiss?.invoke() }
        if (params.titleIcon != 0) builder.setIcon(params.titleIcon)
        if (cancelEvent != null) builder.setNegativeButton(cancelText) { _, _ -> cancelEvent() }
        return builder.show()
    }

    fun showLoading() = setLoading(true)

    fun hideLoading() = setLoading(false)

    /** Shows or hides the screen's loading indicator. */
    fun setLoading(isLoading: Boolean) {
        if (isLoading && loadingDialog == null) {
            loadingDialog = AlertDialog.Builder(this).setView(ProgressBar(this)).setCancelable(false).show()
        } else if (!isLoading) {
            loadingDialog?.dismiss()
            loadingDialog = null
        }
    }

    fun isLoading(): Boolean = loadingDialog != null
}
