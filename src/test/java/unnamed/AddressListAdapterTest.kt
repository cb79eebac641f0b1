/*
 * Builds AddressListAdapter over lists of SavedAddress and creates and binds every row outside any
 * layout, through rows. Each row is returned with its view type, so the tests can check the order
 * of types and click rows. The listener records each callback as a string in events, and the
 * clicks are checked against that list. The parent RecyclerView only supplies a themed context and
 * a layout manager for createViewHolder.
 */
package unnamed

import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AddressListAdapterTest {
    /**
     * The list is shared by all the assertions in the test, so later checks read either the whole
     * list or only its last entry.
     */
    private val events = mutableListOf<String>()
    private val listener = object : AddressListListener {
        override fun onAddAddress(type: UserAddressType) { events += "add $type" }
        override fun onAddressClick(address: SavedAddress) { events += "open ${address.title}" }
        override fun onDeleteAddress(address: SavedAddress) { events += "delete ${address.title}" }
    }
    /**
     * The app theme is applied so that the row layouts can inflate outside an activity.
     */
    private val parent = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        .apply { layoutManager = LinearLayoutManager(context) }

    /**
     * This creates a fresh adapter, then creates and binds one holder per position in order,
     * pairing each with getItemViewType for that position.
     */
    private fun rows(vararg addresses: SavedAddress): List<Pair<Int, RecyclerView.ViewHolder>> {
        val adapter = AddressListAdapter(arrayListOf(*addresses), listener)
        return (0 until adapter.itemCount).map { position ->
            val type = adapter.getItemViewType(position)
            type to adapter.createViewHolder(parent, type).also { adapter.bindViewHolder(it, position) }
        }
    }

    /**
     * The title is passed twice and a street line is made from it; the tests read only the title
     * and the type.
     */
    private fun address(type: String, title: String) = SavedAddress(title, type, title, "$title street")

    @Test
    fun rowsForTheSavedAddresses() {
        val homeOnly = rows(address("Home", "Home"))
        // With only Home saved, the rows are of types 1, 2 and 4. Clicking the second and third
        // rows asks to add WORK and OTHER, and the first row's delete button deletes Home.
        assertEquals(listOf(1, 2, 4), homeOnly.map { it.first })
        homeOnly[1].second.itemView.performClick()
        homeOnly[2].second.itemView.performClick()
        homeOnly[0].second.itemView.findViewById<android.view.View>(R.id.delete_button).performClick()
        assertEquals(listOf("add WORK", "add OTHER", "delete Home"), events)

        val withOthers = rows(address("Other", "Gym"), address("Home", "Home"), address("Other", "School"))
        // Other addresses appear as type 5 rows in saved order, after types 1 and 2 and before
        // type 4.
        assertEquals(listOf(1, 2, 5, 5, 4), withOthers.map { it.first })
        assertEquals(listOf("Gym", "School"), withOthers.subList(2, 4).map { it.second.itemView.findViewById<TextView>(R.id.item_label).text.toString() })
        // A row bound again, as after a scroll back, shows its own address.
        val adapter = AddressListAdapter(arrayListOf(address("Other", "Gym"), address("Other", "School")), listener)
        // Binding positions 3, 2 and then 3 on one holder must leave it showing position 3's
        // address, so each bind replaces the text of the last one.
        val again = adapter.createViewHolder(parent, 5).also { holder -> listOf(3, 2, 3).forEach { adapter.bindViewHolder(holder, it) } }
        assertEquals("School", again.itemView.findViewById<TextView>(R.id.item_label).text.toString())

        val threeOthers = rows(address("Other", "A"), address("Other", "B"), address("Other", "C"))
        // With no Home saved the first row is type 0, and clicking it asks to add HOME.
        assertEquals(listOf(0, 2, 5, 5, 5), threeOthers.map { it.first })
        threeOthers[0].second.itemView.performClick()
        assertEquals("add HOME", events.last())
    }
}
