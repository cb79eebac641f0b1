/*
 * Shows a one-button alert whose title, message and close action are stored by showWith just
 * before show. onClose runs on every dismissal, whether from the OK button or any other way.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evsaro.coreapp.R

/** A message with an OK button; onClose runs when it closes. */
class MessageDialog : DialogFragment() {
    private var title = ""
    private var message = ""
    private var onClose: () -> Unit = {}

    fun showWith(manager: FragmentManager, title: String, message: String, onClose: () -> Unit) {
        this.title = title
        this.message = message
        this.onClose = onClose
        show(manager, "MessageDialog")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.okay, null).create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClose()
    }
}
