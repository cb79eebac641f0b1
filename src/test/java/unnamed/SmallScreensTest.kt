/*
 * Robolectric tests that build real app screens and views and check what the user sees or what
 * gets stored. Each test sets up its own activity or views. They share the Application from
 * RuntimeEnvironment, and read its preferences, locale and database. The migration test first
 * writes app.db through openAt and only then opens the app's own database over that same file, so
 * those two steps must keep their order.
 */
package unnamed

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.emoji2.text.EmojiCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evsaro.baseapp.ui.virtual.main.MainActivity
import com.evsaro.coreapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmallScreensTest {
    /**
     * A getter rather than a stored value, so every use returns the Application that Robolectric
     * set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun languageChosenInMainIsStoredAndBecomesTheAppsLocale() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.tapEntry(activity.getString(R.string.main_language))
        // Lets the dialog's fragment transaction run, so the fragment and its binding exist before
        // the lookup below.
        shadowOf(Looper.getMainLooper()).idle()
        // The language dialog is registered under this tag; the cast and !! fail the test if it is
        // missing or its view was never created.
        val binding = (activity.supportFragmentManager.findFragmentByTag("LoginRequireDialog") as LanguageSelectDialog).binding!!
        // On first open English is selected, and its row shows the current-selected label.
        assertTrue(binding.radioEnglish.isChecked)
        assertEquals(activity.getString(R.string.current_selected_language), binding.textEnglish.text.toString())
        // Choosing French unchecks English, so the rows act as a single choice.
        binding.layoutFrench.performClick()
        assertFalse(binding.radioEnglish.isChecked)
        // Saving commits the choice: the code "fr" goes to the app's preferences and to
        // AppCompat's application locales.
        binding.saveChanges.performClick()
        assertEquals("fr", (app as com.evsaro.baseapp.Application).preferences.languageCode())
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun plannerSearchWithTheServerDownSaysSo() {
        // Started and stopped before the activity exists, so the search below runs with that
        // server already down.
        startStandInServer().stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.tapEntry(activity.getString(R.string.main_trip_planner))
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.findViewById<EditText>(R.id.search_input)
        search.requestFocus()
        search.setText("Moda")
        // The failed request must show up as the generic unknown-error text; waitUntil keeps
        // polling until that message is shown.
        waitUntil { shownMessage() == activity.getString(R.string.unknown_error) }
    }

    @Test
    fun fabBehaviorKeepsAnExplicitGravityAndLetsTheCoordinatorLayOutItsChildren() {
        // The AppCompat activity only supplies a themed context for the CoordinatorLayout.
        val parent = CoordinatorLayout(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        // Two 50x50 buttons with FloatingActionButton.Behavior: one has an explicit top-start
        // gravity, the other has none.
        val fabs = listOf(Gravity.TOP or Gravity.START, Gravity.NO_GRAVITY).map { gravity ->
            FloatingActionButton(parent.context).also { fab ->
                parent.addView(fab, CoordinatorLayout.LayoutParams(50, 50).also { it.gravity = gravity; it.behavior = FloatingActionButton.Behavior() })
            }
        }
        // The explicit gravity is kept, while NO_GRAVITY reads back as BOTTOM once the behavior is
        // attached.
        assertEquals(listOf(Gravity.TOP or Gravity.START, Gravity.BOTTOM), fabs.map { (it.layoutParams as CoordinatorLayout.LayoutParams).gravity })
        // Measured and laid out at exactly 200x300, so the expected edges are 0 for the top button
        // and 300 for the bottom one.
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 200, 300)
        assertEquals(listOf(0, 300), listOf(fabs[0].top, fabs[1].bottom))
        // The behavior accepts a FloatingActionButton child and refuses a plain View.
        assertTrue(FloatingActionButton.Behavior().acceptsChild(fabs[0]))
        assertFalse(FloatingActionButton.Behavior().acceptsChild(View(parent.context)))
    }

    /**
     * Opens app.db with the framework helper at the given version. create runs only when the file
     * has no schema yet, and the empty onUpgrade leaves an older file's tables as they are. The
     * migration test relies on the app's own database later opening this same file.
     */
    private fun openAt(version: Int, create: (SupportSQLiteDatabase) -> Unit): SupportSQLiteDatabase =
        FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(app).name("app.db").callback(object : SupportSQLiteOpenHelper.Callback(version) {
                override fun onCreate(db: SupportSQLiteDatabase) = create(db)
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()
        ).writableDatabase

    @Test
    fun migrationsCopyRowsWithNewIdsAndDataType() {
        // A version 23 schema with one row per table, at ids 40, 90 and 55, so any renumbering is
        // visible after the migration.
        val db = openAt(23) {
            it.execSQL("CREATE TABLE stations (id INTEGER NOT NULL PRIMARY KEY, stationId INTEGER NOT NULL, description TEXT, stationType INTEGER, altitude TEXT, isActive INTEGER, latitude TEXT, longitude TEXT, distance REAL, selected INTEGER NOT NULL, cityNo INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE route (id INTEGER NOT NULL PRIMARY KEY, code TEXT NOT NULL, description TEXT, routeNo INTEGER, routeCodeDescription TEXT, transportType TEXT, transportTypeName TEXT, directionType TEXT, cityNo INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE StartPopup (id INTEGER NOT NULL PRIMARY KEY, popupId INTEGER, title TEXT, message TEXT, url TEXT, imageUrl TEXT, urlButtonText TEXT, isShowAgain INTEGER NOT NULL)")
            it.execSQL("INSERT INTO stations (id, stationId, description, selected, cityNo) VALUES (40, 7, 'Centre', 0, 1)")
            it.execSQL("INSERT INTO route (id, code, cityNo) VALUES (90, 'R1', 1)")
            it.execSQL("INSERT INTO StartPopup (id, popupId, title, isShowAgain) VALUES (55, 9, 'Hi', 1)")
        }
        // Run by hand on this handle. The checks below expect ids renumbered from 1, stationId and
        // code kept, and a dataType column filled per table; for example, station row 40 becomes
        // id 1 with type STATION.
        DatabaseMigration(0).migrate(db)
        db.query("SELECT id, stationId, dataType FROM stations").use {
            assertTrue(it.moveToFirst()); assertEquals(1, it.getInt(0)); assertEquals(7, it.getInt(1)); assertEquals("STATION", it.getString(2))
        }
        db.query("SELECT id, code, dataType FROM route").use {
            assertTrue(it.moveToFirst()); assertEquals(1, it.getInt(0)); assertEquals("R1", it.getString(1)); assertEquals("ROUTE", it.getString(2))
        }
        // Closed before the app's database opens the same file below.
        db.close()

        // The app's own database takes the 23 -> 24 step when it opens.
        val database = (app as com.evsaro.baseapp.Application).database.openHelper.writableDatabase
        // The popup row from version 23 comes back with id 55 renumbered to 1, popupId 9 read as
        // the text "0", popupType null and its title kept.
        database.query("SELECT id, popupId, popupType, title FROM StartPopup").use {
            assertTrue(it.moveToFirst()); assertEquals(1, it.getInt(0)); assertEquals("0", it.getString(1))
            assertNull(it.getString(2)); assertEquals("Hi", it.getString(3))
        }
    }

    @Test
    fun pageArrowsMoveThePagerOnlyWhileUserInputIsOn() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val pager = ViewPager2(activity)
        // Three full-size pages, so moving forward from page 0 has room.
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                FrameLayout(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 3
        }
        // Set as the content view so the pager is laid out and can change pages.
        activity.setContentView(pager)
        val delegate = PagerAccessibilityDelegate(pager)
        // Action 0 moves forward and reports the action as handled: page 0 becomes page 1.
        assertTrue(PageArrowAction(delegate, 0).perform(pager, null))
        assertEquals(1, pager.currentItem)
        // Action 1 moves back, from page 1 to page 0.
        PageArrowAction(delegate, 1).perform(pager, null)
        assertEquals(0, pager.currentItem)
        // With user input off, the action still reports handled but leaves the page at 0.
        pager.isUserInputEnabled = false
        assertTrue(PageArrowAction(delegate, 0).perform(pager, null))
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun emojiFilterWaitsWhileEmojiLoadsAndPassesWhenItFailed() {
        var loader: EmojiCompat.MetadataRepoLoaderCallback? = null
        // The loader only captures its callback, so EmojiCompat stays in the loading state until
        // the test ends the load itself.
        EmojiCompat.reset(object : EmojiCompat.Config(EmojiCompat.MetadataRepoLoader { loader = it }) {})
        val view = EditText(app)
        val filter = EmojiInputFilter(view)
        val text = "abc"
        // While loading, the filter returns the same CharSequence instance unchanged and keeps a
        // callback for when loading ends.
        assertSame(text, filter.filter(text, 0, 3, android.text.SpannedString(""), 0, 0))
        assertNotNull(filter.callback)
        // The load fails; idling the main looper delivers that result to EmojiCompat's listeners
        // before the state check.
        loader!!.onFailed(RuntimeException("no font"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EmojiCompat.LOAD_STATE_FAILED, EmojiCompat.get().loadState)
        // After a failed load, input still passes through as the same instance instead of being
        // held back.
        assertSame(text, filter.filter(text, 0, 3, android.text.SpannedString(""), 0, 0))
    }
}
