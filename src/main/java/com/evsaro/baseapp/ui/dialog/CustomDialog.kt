/*
 * Holds the values a custom dialog is built from: a title, an optional description, a title icon
 * and its tint, and optional button texts. Every field except the title and description has a
 * default.
 */
package com.evsaro.baseapp.ui.dialog

/** The app's custom dialog: its parameters, which BaseActivity shows. */
class CustomDialog {
    class Builder {
        data class CustomDialogParams(
            val title: String,
            val description: String?,
            val titleIcon: Int = 0,
            val titleIconTint: Int = 0,
            val acceptButtonName: String? = null,
            val cancelButtonText: String? = null,
        )
    }
}
