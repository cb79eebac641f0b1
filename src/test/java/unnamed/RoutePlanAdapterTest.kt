/*
 * Binds RoutePlanAdapter over a four-leg route and checks the row view types, each leg's
 * description text, the clickable stop names and the coloured line number. It also checks that
 * tapping a stop name starts a map intent. Rows are created and bound by hand against a themed
 * RecyclerView, with no layout pass.
 */
package unnamed

import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutePlanAdapterTest {
    private val kadikoy = GeoPoint(40.99, 29.02)
    /**
     * The legs are a walk to a stop, a bus ride, a tram ride whose boarding stop has no point, and
     * a final walk with no end point.
     */
    private val legs = arrayListOf(
        RouteLeg("WALK", 0, 150, null, null, LegEndpoint("Kadıköy", kadikoy)),
        RouteLeg("BUS", 0, 480, "10", StopPoint("Kadıköy", kadikoy), LegEndpoint("Acıbadem", GeoPoint(41.0, 29.04))),
        RouteLeg("TRAM", 0, 59, "T3", StopPoint("Caddebostan"), LegEndpoint("Moda", GeoPoint(40.98, 29.03))),
        RouteLeg("WALK", 0, 60, null, StopPoint("Moda", GeoPoint(40.98, 29.03)), null)
    )

    @Test
    fun rowsShowTheLegsWithTheirLinks() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        val adapter = RoutePlanAdapter(legs, OnStepClickListener(host, 1))
        // The themed context lets rows inflated into this parent resolve the app theme's
        // attributes.
        val parent = RecyclerView(ContextThemeWrapper(activity, R.style.AppTheme)).apply { layoutManager = LinearLayoutManager(context) }
        // Four legs give six rows: the first and last rows have their own types, and positions 1
        // to 4 hold the legs. Both walks share type 2, the bus has type 3 and the tram type 4.
        assertEquals(listOf(0, 2, 3, 4, 2, 1), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        val texts = (1..4).map { position ->
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.description).text as Spanned
        }
        assertEquals(listOf("Walk to Kadıköy", "Kadıköy: get on line 10, get off at Acıbadem",
            "Take line T3, get off at Moda", "Walk from Moda to the selected point"), texts.map { it.toString() })
        // Collects the text covered by each LegLinkSpan, that is, the stop names that can be
        // tapped.
        fun links(text: Spanned) = text.getSpans(0, text.length, LegLinkSpan::class.java).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
        assertEquals(listOf("Kadıköy"), links(texts[0]))
        // The bus row links both its boarding stop and its destination. Span order is not fixed,
        // so the names are compared as a set.
        assertEquals(setOf("Kadıköy", "Acıbadem"), links(texts[1]).toSet())
        assertEquals(listOf("Moda"), links(texts[2]))
        assertEquals(listOf("Moda"), links(texts[3]))
        // Only the tram's line number carries a ForegroundColorSpan.
        val colour = texts[2].getSpans(0, texts[2].length, ForegroundColorSpan::class.java).single()
        assertEquals("T3", texts[2].substring(texts[2].getSpanStart(colour), texts[2].getSpanEnd(colour)))
        // A stop name opens the stop in a map app.
        texts[0].getSpans(0, texts[0].length, LegLinkSpan::class.java).single().onClick(parent)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The geo URI repeats the coordinates as a query and adds the stop name, percent-encoded,
        // as the label.
        assertEquals("geo:40.99,29.02?q=40.99,29.02(Kad%C4%B1k%C3%B6y)", opened.data.toString())
    }
}
