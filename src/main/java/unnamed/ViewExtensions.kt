/*
 * Show and hide switch a view between VISIBLE and GONE, so a hidden view also frees its layout
 * space; visible, gone and hideText only forward to them.
 */
package unnamed

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.visible() = show()

fun View.gone() = hide()

fun TextView.hideText() = hide()

/** A progress bar shows while loading; any other view is disabled while loading. */
fun View.setLoading(isLoading: Boolean) {
    if (this is ProgressBar) visibility = if (isLoading) View.VISIBLE else View.GONE else isEnabled = !isLoading
}
