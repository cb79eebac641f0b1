/*
 * Hand-written bindings for the past feedback forms list, the past reports list and the report
 * form; each finds its views by id once, when built. The two list screens are inflated without a
 * parent. The report form is inflated against its parent without being attached, so the fragment
 * adds its root.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R

class ActivityPastFeedbackFormsBinding(val root: View, val recycler: RecyclerView) {
    companion object {
        /**
         * Without a parent, the root's own layout attributes are dropped.
         */
        fun inflate(inflater: LayoutInflater) = inflater.inflate(R.layout.activity_past_feedback_forms, null)
            .let { ActivityPastFeedbackFormsBinding(it, it.findViewById(R.id.recycler)) }
    }
}

class ActivityPastReportsBinding(val root: View, val errorText: TextView, val pastReportsRecycler: RecyclerView) {
    companion object {
        fun inflate(inflater: LayoutInflater) = inflater.inflate(R.layout.activity_past_reports, null)
            .let { ActivityPastReportsBinding(it, it.findViewById(R.id.error_text), it.findViewById(R.id.past_reports_recycler)) }
    }
}

class FragmentReportIssueBinding(val root: View) {
    /**
     * This container holds the form, so setProgress can hide it as a whole while a send is in
     * progress.
     */
    val reportIssueViewContainer: View = root.findViewById(R.id.report_issue_view_container)
    val backIconButton: View = root.findViewById(R.id.back_icon_button)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    /**
     * Its checked radio button selects which form is sent.
     */
    val reportType: RadioGroup = root.findViewById(R.id.report_type)
    val subjectInput: EditText = root.findViewById(R.id.subject_input)
    val dateInput: EditText = root.findViewById(R.id.date_input)
    val descriptionInput: EditText = root.findViewById(R.id.description_input)
    val sendButton: Button = root.findViewById(R.id.send_button)
    val pastReportsButton: Button = root.findViewById(R.id.past_reports_button)
    val pastFeedbackButton: Button = root.findViewById(R.id.past_feedback_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: android.view.ViewGroup?) =
            FragmentReportIssueBinding(inflater.inflate(R.layout.fragment_report_issue, parent, false))
    }
}
