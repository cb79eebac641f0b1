/*
 * Holds the closed sets of states for the past-reports list and for the report form, so a `when`
 * over either must handle every case. PastFeedbackListener is a dialog callback that acts only for
 * kind 2.
 */
package unnamed

/** The past reports list: loading, the user's reports, or none. */
sealed class PastReportsState {
    object Loading : PastReportsState()

    data class Loaded(val items: List<ScreenIssueData>) : PastReportsState()

    object Empty : PastReportsState()
}

/** The report form: Loading while a report is sent; Hide and Show take the progress away or show it. */
sealed class ReportIssueState {
    object Loading : ReportIssueState()

    object Hide : ReportIssueState()

    object Show : ReportIssueState()
}

/** The past feedback screen's actions; 2 closes the screen when its not-found dialog is dismissed. */
class PastFeedbackListener(private val activity: BaseActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Any kind other than 2 makes the call do nothing.
        if (kind == 2) activity.finish()
    }
}
