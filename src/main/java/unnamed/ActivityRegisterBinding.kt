/*
 * Resolves every view of the registration form once, at inflation. Each field is a TextInputLayout
 * paired with its inner TextInputEditText: the wrapper shows hints and errors, and the edit text
 * holds the typed text.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.evsaro.coreapp.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** View binding of res/layout/activity_register.xml. */
class ActivityRegisterBinding private constructor(val root: View) {
    /**
     * Every lookup runs in the constructor. An id absent from the layout fails with
     * NullPointerException, and a view of a mismatched class fails with ClassCastException.
     */
    val registerToolbar: MaterialToolbar = root.findViewById(R.id.register_toolbar)
    val nameInput: TextInputLayout = root.findViewById(R.id.name_input)
    val nameEditText: TextInputEditText = root.findViewById(R.id.name_edit_text)
    val surnameInput: TextInputLayout = root.findViewById(R.id.surname_input)
    val surnameEditText: TextInputEditText = root.findViewById(R.id.surname_edit_text)
    val emailInput: TextInputLayout = root.findViewById(R.id.email_input)
    val emailEditText: TextInputEditText = root.findViewById(R.id.email_edit_text)
    val phoneNumberInput: TextInputLayout = root.findViewById(R.id.phone_number_input)
    val phoneNumberInputEditText: TextInputEditText = root.findViewById(R.id.phone_number_input_edit_text)
    val passwordInput: TextInputLayout = root.findViewById(R.id.password_input)
    val passwordEditText: TextInputEditText = root.findViewById(R.id.password_edit_text)
    val rePasswordInput: TextInputLayout = root.findViewById(R.id.re_password_input)
    val rePasswordEditText: TextInputEditText = root.findViewById(R.id.re_password_edit_text)
    val kvkTextView: TextView = root.findViewById(R.id.kvk_text_view)
    /**
     * LoadingButton is a custom view, so the register_button element in the XML must be that class
     * or a subclass of it.
     */
    val registerButton: LoadingButton = root.findViewById(R.id.register_button)
    val loginTextViewKvk: TextView = root.findViewById(R.id.login_text_view_kvk)

    companion object {
        // No parent and no attaching, so the bare root is returned for the caller to install.
        fun inflate(inflater: LayoutInflater) =
            ActivityRegisterBinding(inflater.inflate(R.layout.activity_register, null, false))
    }
}
