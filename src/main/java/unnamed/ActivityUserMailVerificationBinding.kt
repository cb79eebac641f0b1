/*
 * Holds the toolbar, mail input and change-action view of the mail verification screen, each found
 * once when the binding is inflated.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evsaro.coreapp.R
import com.google.android.material.appbar.MaterialToolbar

/** View binding of res/layout/activity_user_mail_verification.xml. */
class ActivityUserMailVerificationBinding private constructor(val root: View) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val mailInput: EditText = root.findViewById(R.id.mail_input)
    val changeMailActionButtonTextView: TextView = root.findViewById(R.id.change_mail_action_button_text_view)

    companion object {
        // No parent is passed, so root comes back unattached and its own layout params are left
        // unset.
        fun inflate(inflater: LayoutInflater) =
            ActivityUserMailVerificationBinding(inflater.inflate(R.layout.activity_user_mail_verification, null, false))
    }
}
