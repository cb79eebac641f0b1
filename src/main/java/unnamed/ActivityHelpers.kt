/*
 * Activity helpers: errorDialog forwards to the base activity's dialog, setupToolbar puts a back
 * arrow on a given toolbar and sends its taps to a callback, and BackPressedCallback wraps a
 * lambda as a handler.
 */
package unnamed

import android.app.Activity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evsaro.coreapp.R

/** An error dialog whose onDismiss runs when it closes. */
fun BaseActivity.errorDialog(title: String, message: String?, onDismiss: () -> Unit) =
    showErrorDialog(title, message, onDismiss)

/** Gives the screen's own toolbar the back arrow; onBack runs when it is tapped. */
fun Activity.setupToolbar(toolbar: Toolbar, onBack: () -> Unit) {
    toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_arrow_back_24)
    toolbar.setNavigationOnClickListener { onBack() }
}

/** A back-press handler that runs action. */
class BackPressedCallback(private val action: () -> Unit, kind: Int) : OnBackPressedCallback(true) {
    /**
     * Built enabled, so once it is registered it takes every back press until it is disabled or
     * removed.
     */
    override fun handleOnBackPressed() = action()
}
