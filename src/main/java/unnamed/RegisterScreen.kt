/*
 * Wires the registration screen. The submit button gathers the inputs into a request for the view
 * model, which answers with a RegisterResult through its effects flow. Meanwhile a state collector
 * shows loading and hands those results on. The remaining listeners close the screen, refresh
 * input errors and open text links in a browser.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.evsaro.baseapp.ui.common.register.RegisterActivity
import com.evsaro.coreapp.R
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a registration gives the screen. */
sealed interface RegisterResult

object RegisterSuccess : RegisterResult

/** The server refused the registration; message says why. */
class RegisterError(val message: String) : RegisterResult

/** The registration was refused before any call: title heads the dialog, message says why. */
class RegisterDialogResult(val title: String, val message: String) : RegisterResult

/** The register button: sends the inputs to the view model, which checks and registers them. */
class SubmitClickListener(
    kind: Int,
    val activity: RegisterActivity,
    val binding: ActivityRegisterBinding,
    val isVirtualCard: Boolean,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        binding.registerButton.setLoading(true)
        // Name, surname, mail and phone are trimmed, and an empty phone becomes null; the password
        // is taken as typed.
        val request = RegisterRequest(
            binding.nameEditText.text.toString().trim(),
            binding.surnameEditText.text.toString().trim(),
            binding.emailEditText.text.toString().trim(),
            binding.phoneNumberInputEditText.text.toString().trim().ifEmpty { null },
            binding.passwordEditText.text.toString(),
        )
        // The repeated password is sent untrimmed beside the request, not inside it.
        activity.viewModel.register(request, binding.rePasswordEditText.text.toString(), isVirtualCard)
    }
}

/** Shows the view model's loading, and its results through UiEventCollector kind 19. */
class RegisterStateCollector(val activity: RegisterActivity, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This collection runs in its own child coroutine because collect suspends until its flow
        // ends, which would otherwise keep the effects below from being collected.
        scope.launch { activity.viewModel.loadingFlow.collect { activity.setLoading(it.isLoading) } }
        activity.viewModel.effects.collect(UiEventCollector(activity, 19))
    }
}

/** 1: the success dialog closed, back to the sign-in screen. */
class RegisterActions(val activity: RegisterActivity, kind: Int) : () -> Unit {
    override fun invoke() = activity.finish()
}

/**
 * The refusal dialog closed: the inputs show their errors. As the toolbar's listener it gets the
 * report_button item, whose report screen is another screen's part.
 */
class RegisterListener(val activity: RegisterActivity) : () -> Unit, Toolbar.OnMenuItemClickListener {
    override fun invoke() = activity.refreshInputs()

    /**
     * Returning false reports every item click as not handled here.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean = false
}

/** 0: the toolbar's back arrow; 1: the sign-in link. Both return to the sign-in screen. */
class RegisterClickListener(val activity: RegisterActivity, kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) = activity.finish()
}

/** The phone input's error follows its focus too. */
class PhoneFocusListener(val activity: RegisterActivity) : View.OnFocusChangeListener {
    /**
     * Runs both when the input gains focus and when it loses it.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) = activity.binding.phoneNumberInput.refreshErrorState()
}

/** Opens a link of the KVKK text (0: the remote-config address, 1: the bundled one) in the browser. */
class LinkClickHandler(val activity: RegisterActivity, kind: Int) : (String) -> Unit {
    /**
     * The url is opened with a view intent, so the device picks the app that handles it.
     */
    override fun invoke(url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

class TextLink(val url: String, val onClick: (String) -> Unit)

/** The text with all of it a link. */
fun buildLinkedText(text: CharSequence, link: TextLink): CharSequence? {
    /**
     * The span runs from 0 to the text's length, so a tap anywhere on it passes the one url to
     * onClick.
     */
    val linked = SpannableString(text)
    linked.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = link.onClick(link.url)
    }, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return linked
}

/** Shows the input's error while it is empty. */
fun TextInputLayout.refreshErrorState() {
    // Whitespace-only text counts as empty, and a filled input clears the error by setting null.
    error = if (editText?.text.isNullOrBlank()) context.getString(R.string.register_field_required) else null
}
