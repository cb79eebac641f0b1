/*
 * Shows the SMS code and new-password form and hands both texts to the host activity's view model
 * on submit. It then follows that view model's state with a UiEventCollector of kind 9 for as long
 * as the view lives.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evsaro.baseapp.ui.common.forgotpassword.ForgotPasswordActivity
import kotlinx.coroutines.launch

/** The SMS code and the new password, sent through ForgotPasswordActivity's view model. */
class ResetPasswordFragment : Fragment() {

    /**
     * Set to null in onDestroyView, so the fragment holds no views between view teardown and the
     * next onCreateView.
     */
    var binding: FragmentResetPasswordBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentResetPasswordBinding.inflate(inflater, container, false)
        this.binding = binding
        // The host must be ForgotPasswordActivity; with any other host this cast throws.
        val viewModel = (requireActivity() as ForgotPasswordActivity).viewModel
        binding.submitButton.setOnClickListener {
            // Both fields are read when the button is tapped, so the text typed last is what gets
            // sent.
            viewModel.reset(binding.codeInput.text.toString(), binding.passwordInput.text.toString())
        }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@ResetPasswordFragment, 9)) }
        return binding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}
