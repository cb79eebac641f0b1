/*
 * Shows a dialog that asks for a one-time code. open stores the texts and listener, then shows the
 * dialog. onCreateView binds the views, collects the view model's state and, on first creation
 * only, asks for the code to be sent. Submitting verifies the code, then dismisses the dialog and
 * runs the listener. CodeTimer feeds the remaining seconds to the view model, and all view
 * references are dropped in onDestroyView.
 */
package unnamed

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Asks for the code sent by SMS to the stored user's phone; listener runs once the code is
 * confirmed. The code is valid for CODE_SECONDS.
 */
class OtpFragment : DialogFragment() {

    var binding: FragmentOtpBinding? = null

    var timer: CodeTimer? = null

    var remaining = 0

    private var title = ""
    private var message = ""
    private var listener: (() -> Unit)? = null

    /**
     * The activity's default factory builds this view model, while viewModels still ties it to
     * this fragment.
     */
    val viewModel: OtpViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    fun open(manager: FragmentManager, title: String, message: String, listener: () -> Unit) {
        this.title = title
        this.message = message
        this.listener = listener
        show(manager, "otp")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentOtpBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.titleText.text = title
        binding.messageText.text = message
        binding.submitButton.setOnClickListener {
            lifecycleScope.launch {
                if (viewModel.verify(binding.otpInput.text.toString())) {
                    dismiss()
                    // The dialog is dismissed before the listener runs, so the listener acts with
                    // the dialog already closing.
                    listener?.invoke()
                }
            }
        }
        timer = CodeTimer()
        viewLifecycleOwner.lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@OtpFragment, 11)) }
        // Skipped when the dialog is recreated, so a rotation does not send another code.
        if (savedInstanceState == null) viewModel.sendCode()
        return binding.root
    }

    fun setLoading(isLoading: Boolean) {
        binding?.submitButton?.setLoading(isLoading)
    }

    override fun onDestroyView() {
        timer?.cancel()
        timer = null
        binding = null
        super.onDestroyView()
    }

    /** Counts the code's validity down a second at a time; the view model hears each tick. */
    inner class CodeTimer : CountDownTimer(CODE_SECONDS * 1000L, 1000) {
        fun start(restart: Boolean) {
            // With restart, the running countdown is cancelled first, so the timer begins again
            // from CODE_SECONDS.
            if (restart) cancel()
            start()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Whole seconds left, rounded down, so 119500 ms reports 119.
            viewModel.tick((millisUntilFinished / 1000).toInt())
        }

        override fun onFinish() {
            viewModel.tick(0)
        }
    }

    companion object {
        const val CODE_SECONDS = 120
    }
}
