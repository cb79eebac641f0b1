/*
 * Sends one of three forms from a screen laid over the current activity. The checked radio button
 * picks a screen issue report, a feedback form or a lost-item notice, and the fragment hands the
 * matching repository call to the view model. The view model runs the call on the io dispatcher
 * with the loading state set around it, then emits the outcome once. showResult turns that outcome
 * into a message or an error dialog, and open adds the fragment over the activity's content on the
 * back stack.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.baseapp.ui.common.feedback.past.PastFeedbackFormsActivity
import com.evsaro.baseapp.ui.common.pastreport.PastReportsActivity
import com.evsaro.coreapp.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends a screen issue report, a feedback form or a lost-item notice, one at a time. */
class ReportIssueViewModel(private val repository: CardServiceRepository, private val dispatchers: DispatcherProvider) :
    BaseViewModel() {
    val state = MutableStateFlow<ReportIssueState>(ReportIssueState.Hide)
    /**
     * Keeps no past outcomes for new collectors.
     */
    val result = MutableSharedFlow<Result<*>>()

    /**
     * The call is a repository extension lambda, so each form chooses its own request without the
     * view model knowing which form it is.
     */
    fun send(call: suspend CardServiceRepository.() -> Result<*>) = viewModelScope.launch {
        state.value = ReportIssueState.Loading
        // A thrown exception becomes an error result, so Hide is always set and an outcome always
        // emitted.
        val outcome = withContext(dispatchers.io()) { runCatching { repository.call() }.getOrElse { Result.Error(it) } }
        state.value = ReportIssueState.Hide
        result.emitEvent(outcome)
    }
}

/**
 * The report screen, laid over the screen it reports on (whose class name is the screen name).
 * Feedback and lost-item forms are sent from here too, and the user's past ones are opened here.
 */
class ReportIssueFragment : Fragment() {
    private var binding: FragmentReportIssueBinding? = null
    val viewModel: ReportIssueViewModel by viewModels { requireActivity().defaultViewModelProviderFactory }

    fun binding() = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentReportIssueBinding.inflate(inflater, container).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding()
        binding.backIconButton.setOnClickListener { parentFragmentManager.popBackStack() }
        binding.reportType.setOnCheckedChangeListener { _, id ->
            binding.subjectInput.isVisible = id != R.id.type_issue
            binding.dateInput.isVisible = id == R.id.type_lost
        }
        binding.sendButton.setOnClickListener {
            val subject = binding.subjectInput.text.toString()
            val description = binding.descriptionInput.text.toString()
            // With no button checked, the screen issue branch runs, which sends the host
            // activity's simple class name as the screen.
            when (binding.reportType.checkedRadioButtonId) {
                R.id.type_feedback -> viewModel.send { sendFeedbackForm(FeedbackFormRequest(subject, description)) }
                R.id.type_lost -> viewModel.send {
                    sendLostStuffNotification(LostStuffRequest(subject, binding.dateInput.text.toString(), description))
                }
                else -> viewModel.send { insertScreenIssue(ScreenIssueRequest(requireActivity().javaClass.simpleName, description)) }
            }
        }
        binding.pastReportsButton.setOnClickListener { startActivity(Intent(requireContext(), PastReportsActivity::class.java)) }
        binding.pastFeedbackButton.setOnClickListener { startActivity(Intent(requireContext(), PastFeedbackFormsActivity::class.java)) }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@ReportIssueFragment, 20)) }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.result.collect(::showResult) }
    }

    /** A sent form shows the server's thanks and closes the screen; a failure shows why and stays. */
    private fun showResult(result: Result<*>) {
        val activity = requireActivity() as BaseActivity
        when (result) {
            is ResultSuccess -> {
                // The message comes from the server only when the data is a BaseModel; otherwise
                // there is none.
                activity.showMessage(getString(R.string.success), (result.data as? BaseModel)?.message, false) { }
                // Popping the back stack removes this screen, since open added it with
                // addToBackStack.
                parentFragmentManager.popBackStack()
            }
            is ResultError -> activity.showErrorDialog(getString(R.string.error), result.exception.message)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        /** Progress on hides the form and the back button; off brings them back. */
        fun setProgress(fragment: ReportIssueFragment, inProgress: Boolean) {
            // Throws once the fragment's view is gone, as binding() does.
            val binding = fragment.binding()
            binding.progressBar.isVisible = inProgress
            binding.reportIssueViewContainer.isVisible = !inProgress
            binding.backIconButton.isVisible = !inProgress
        }

        /** Opens the report screen over activity: the entry point of the screens' report_button items. */
        fun open(activity: BaseActivity) {
            // The fragment is added over android.R.id.content rather than replacing it, so the
            // reported screen stays below; back or popBackStack removes it.
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ReportIssueFragment())
                .addToBackStack(null)
                .commit()
        }
    }
}
