/*
 * Runs the report form, the past-reports list and the past-feedback list with Robolectric against
 * a single local server that is shared by the whole class. Each test opens a host screen, opens
 * ReportIssueFragment over it through the helper send, polls with waitFor until the server's reply
 * shows as a dialog, then builds a fresh list screen to read the stored rows. A profile is saved
 * before each test, and WorkManager is reset after it.
 */
package unnamed

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment
import com.evsaro.baseapp.ui.common.feedback.past.PastFeedbackFormsActivity
import com.evsaro.baseapp.ui.common.pastreport.PastReportsActivity
import com.evsaro.coreapp.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer

/** The report form, past reports and past feedback screens on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {
    /**
     * Every test starts signed in as user 1. aFailedLoadShowsNotFound... overrides this with a
     * null profile.
     */
    @Before
    fun signIn() = (RuntimeEnvironment.getApplication() as com.evsaro.baseapp.Application).preferences
        .saveProfile(ProfileData(userId = 1, token = "seed-token-ada"))

    companion object {
        // One server for the class (the Application reads its address when created): each test
        // works on its own kind of record, so their order doesn't matter.
        private lateinit var server: ApiStandInServer

        // JUnit 4 requires @BeforeClass methods to be static, hence @JvmStatic inside the
        // companion.
        @JvmStatic @BeforeClass
        fun start() {
            server = startStandInServer()
        }

        @JvmStatic @AfterClass
        fun stop() = server.stop()
    }

    // The Application initializes WorkManager, a process-wide singleton, once per test.
    @After
    fun resetWorkManager() = WorkManagerImpl.setDelegate(null)

    /**
     * Gives up after 250 passes of 20 ms plus idle time. The looper is idled before each check, so
     * work that is already queued can satisfy the condition without a sleep.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun dialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Lays the list out at 1000 by 2000 px so the child views exist, then reads each row's
     * entry_title. Only rows that fit in that height are returned.
     */
    private fun RecyclerView.rows(): List<String> {
        measure(0, 0); layout(0, 0, 1000, 2000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.entry_title).text.toString() }
    }

    /**
     * Picks the report type radio button, fills the subject and description, then taps send.
     */
    private fun ReportIssueFragment.send(type: Int, subject: String, description: String) {
        val b = binding()
        b.reportType.check(type)
        b.subjectInput.setText(subject)
        b.descriptionInput.setText(description)
        b.sendButton.performClick()
    }

    @Test
    fun aReportIsSentFromTheHostScreenAndListed() {
        val host = Robolectric.buildActivity(PastReportsActivity::class.java).setup().get()
        // With no reports yet, the host shows its error text once loading ends.
        waitFor { host.binding.errorText.visibility == View.VISIBLE }
        ReportIssueFragment.open(host)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<ReportIssueFragment>().single()
        // An issue may be sent with an empty subject. The progress bar shows as soon as send is
        // tapped.
        fragment.send(R.id.type_issue, "", "Map is blank")
        assertEquals(View.VISIBLE, fragment.binding().progressBar.visibility)
        waitFor { dialogText() == "Issue recorded" }
        // A successful send removes the form fragment from the host.
        assertTrue(host.supportFragmentManager.fragments.none { it is ReportIssueFragment })
        val reports = Robolectric.buildActivity(PastReportsActivity::class.java).setup().get()
        waitFor { reports.binding.pastReportsRecycler.adapter != null }
        assertEquals(View.GONE, reports.binding.errorText.visibility)
        // A report's row title is the name of the screen it was sent from.
        assertEquals(listOf("PastReportsActivity"), reports.binding.pastReportsRecycler.rows())
    }

    @Test
    fun feedbackAndLostItemAreSentAndListedAndAFailureStaysOnTheForm() {
        val host = Robolectric.buildActivity(PastFeedbackFormsActivity::class.java).setup().get()
        waitFor { host.binding.recycler.adapter != null }
        assertEquals(0, host.binding.recycler.adapter!!.itemCount)
        ReportIssueFragment.open(host)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<ReportIssueFragment>().single()
        // Feedback without a subject fails. After the failure dialog is dismissed the form is
        // still visible, so it can be sent again.
        fragment.send(R.id.type_feedback, "", "Buses are late")
        waitFor { dialogText() != null }
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(View.VISIBLE, fragment.binding().reportIssueViewContainer.visibility)
        fragment.send(R.id.type_feedback, "Line 10", "Buses are late")
        waitFor { dialogText() == "Thank you, we received it" }
        ShadowDialog.getLatestDialog().dismiss()
        ReportIssueFragment.open(host)
        shadowOf(Looper.getMainLooper()).idle()
        host.supportFragmentManager.fragments.filterIsInstance<ReportIssueFragment>().single().apply {
            // A lost item is sent with a date and a line number.
            binding().dateInput.setText("2025-02-01")
            send(R.id.type_lost, "22", "Blue umbrella")
        }
        waitFor { dialogText() == "Thank you, we received it" }
        val list = Robolectric.buildActivity(PastFeedbackFormsActivity::class.java).setup().get()
        waitFor { list.binding.recycler.adapter != null }
        // The feedback row shows its subject, and the lost-item row shows its line and date.
        assertEquals(listOf("Line 10", "Line 22, 2025-02-01"), list.binding.recycler.rows())
    }

    @Test
    fun aFailedLoadShowsNotFoundAndItsDismissClosesTheScreen() {
        (RuntimeEnvironment.getApplication() as com.evsaro.baseapp.Application).preferences.saveProfile(null)
        val activity = Robolectric.buildActivity(PastFeedbackFormsActivity::class.java).setup().get()
        waitFor { dialogText() != null }
        assertEquals(activity.getString(R.string.past_feedback_form_not_found), dialogText())
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
