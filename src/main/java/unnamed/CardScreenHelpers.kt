/*
 * Extension helpers for the card screens: typed access to the host BaseActivity, shortcut dialogs
 * that all end in BaseActivity.showDialog, actions deferred past layout, fragment transactions,
 * and QR code bitmaps.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.evsaro.baseapp.ui.dialog.CustomDialog.Builder.CustomDialogParams
import com.evsaro.coreapp.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The fragment's host as the app's BaseActivity. */
fun Fragment.requireBaseActivity(): BaseActivity = requireActivity() as BaseActivity

/**
 * Shows a warning icon, an OK that does nothing and no cancel button.
 */
fun BaseActivity.showInfo(title: String, message: String?) =
    showDialog(CustomDialogParams(title, message, R.drawable.ic_warning), {}, null)

/**
 * The same as showErrorDialog, but onDismiss is required.
 */
fun BaseActivity.showErrorAlert(title: String, message: String?, onDismiss: () -> Unit) =
    showErrorDialog(title, message, onDismiss)

/** A question: onAccept runs on OK, cancel just closes it. */
fun BaseActivity.showConfirm(title: String, message: String?, onAccept: () -> Unit) =
    showDialog(CustomDialogParams(title, message, R.drawable.ic_warning), onAccept, {})

/** One button, labelled by the params' cancelButtonText; acceptEvent runs when it is pressed. */
fun BaseActivity.showDialog(params: CustomDialogParams, acceptEvent: () -> Unit) =
    showDialog(params.copy(acceptButtonName = params.cancelButtonText ?: params.acceptButtonName), acceptEvent, null)

/** Runs action after the view's pending layout, in the order the calls were made. */
fun View.onLayout(action: (View) -> Unit) {
    // If the view isn't attached yet, post holds the action until it is.
    post { action(this) }
}

fun View.reveal() = show()

/** A transaction that adds fragment over containerId, undone by back. */
fun prepareFragmentTransaction(activity: FragmentActivity, containerId: Int, fragment: Fragment): FragmentTransaction =
    activity.supportFragmentManager.beginTransaction().add(containerId, fragment).addToBackStack(null)

/** text as a black-on-white QR code of width x height pixels; throws WriterException. */
fun createQrBitmap(text: String, width: Int, height: Int): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
    // Pixels are laid out row by row: index it is column it % width and row it / width, so with
    // width 3, index 7 is column 1, row 2.
    val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
    // The stride equals width, matching the row-by-row order of the array.
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
