/*
 * Runs the trip planner screen. Taps on the from and to buttons tell the view model which slot
 * comes next, and typing in the focused search field starts a search. A chosen stop or saved
 * address goes back through onAddressSelected. Every view model stream is collected in the view's
 * lifecycle scope and written into the binding. Adding an address goes through the map screen and
 * reloads the list on return. Itineraries arrive through UiEventCollector, and TripPlannerListener
 * passes a tapped one to showRoutePlan.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.baseapp.data.models.tripplanner.Itinerary
import com.evsaro.baseapp.ui.common.planner.TripPlannerViewModel
import com.evsaro.baseapp.ui.common.planner.selectpoint.SelectPointOnMapActivity
import com.evsaro.coreapp.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The trip planner: choose the from and to points (searched stops or saved addresses), see the
 * itineraries between them (UiEventCollector kind 16) and the legs of the one tapped.
 */
class TripPlannerFragment : Fragment(), AddressListListener {

    var binding: FragmentTripPlannerBinding? = null
    val viewModel: TripPlannerViewModel by viewModels { AppViewModelFactory(requireActivity().application as Application) }

    /** An address saved on the map screen (result 323) reloads the list. */
    private val selectPoint = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result code, a cancel included, leaves the address list as it is.
        if (it.resultCode == 323) viewModel.loadAddresses()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val b = FragmentTripPlannerBinding.inflate(inflater, container)
        binding = b
        // Each list gets its own vertical layout manager, because one manager cannot serve two
        // RecyclerViews.
        listOf(b.pointsRecycler, b.addressRecycler, b.planRecycler).forEach { it.layoutManager = LinearLayoutManager(context) }
        b.fromButton.setOnClickListener { viewModel.setPointType(PointType.FROM) }
        b.toButton.setOnClickListener { viewModel.setPointType(PointType.TO) }
        // The focus check keeps text written by code into an unfocused field, as pointEvents does,
        // from starting a search; typing needs focus, so it always searches.
        b.searchInput.doAfterTextChanged { if (b.searchInput.hasFocus()) viewModel.search(it.toString()) }
        return b.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        val b = binding!!
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch { viewModel.itineraries.collect(UiEventCollector(this@TripPlannerFragment, 16)) }
        scope.launch {
            // Each emission builds a new adapter, so the rows show exactly the latest list of
            // points.
            viewModel.tripsEvents.collect { points ->
                b.pointsRecycler.adapter = TextRowAdapter(points, { it.name.orEmpty() }) { viewModel.onAddressSelected(it) }
            }
        }
        scope.launch { viewModel.searching.collect { b.searchProgress.visibility = if (it) View.VISIBLE else View.GONE } }
        scope.launch { viewModel.pointEvents.collect { b.searchInput.setText(it?.name) } }
        scope.launch { viewModel.fromPoint.collect { b.fromButton.text = it?.name ?: getString(R.string.trip_from) } }
        scope.launch { viewModel.toPoint.collect { b.toButton.text = it?.name ?: getString(R.string.trip_to) } }
        scope.launch {
            // A null list is skipped and the old rows stay. A non-null list is copied into a new
            // ArrayList for the adapter.
            viewModel.addresses.collect { if (it != null) b.addressRecycler.adapter = AddressListAdapter(ArrayList(it), this@TripPlannerFragment) }
        }
        scope.launch {
            // A failed route (errorEvents) or points load (tripsSignal's PointsLoadFailed) shows the error dialog.
            merge(viewModel.errorEvents, viewModel.tripsSignal).collect {
                (requireActivity() as BaseActivity).showErrorDialog(getString(R.string.error), (it as? Throwable)?.message ?: getString(R.string.unknown_error))
            }
        }
        // Requested on every view creation, so the saved addresses are fresh whenever the screen
        // comes back.
        viewModel.loadAddresses()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** Shows the legs of the tapped itinerary; a stop name in them opens in a map app. */
    fun showRoutePlan(itinerary: Itinerary) {
        // binding!! needs the view to exist; a call after onDestroyView throws.
        binding!!.planRecycler.adapter = RoutePlanAdapter(itinerary.legs, OnStepClickListener(this, 1))
    }

    override fun onAddAddress(type: UserAddressType) {
        // The type travels as the "addressType" extra, so the map screen knows which kind of
        // address it is saving.
        selectPoint.launch(Intent(requireContext(), SelectPointOnMapActivity::class.java).putExtra("addressType", type))
    }

    /**
     * A saved address is turned into a TripPoint, so it fills the from or to slot the same way a
     * searched point does.
     */
    override fun onAddressClick(address: SavedAddress) =
        viewModel.onAddressSelected(TripPoint(address.id, address.title, address.latitude, address.longitude))

    override fun onDeleteAddress(address: SavedAddress) = viewModel.deleteAddress(address)
}

/** A tapped itinerary shows its legs in the fragment. */
class TripPlannerListener(private val fragment: TripPlannerFragment) : (Itinerary) -> Unit {
    override fun invoke(itinerary: Itinerary) = fragment.showRoutePlan(itinerary)
}

/** Rows of one text each (item_itinerary); a tap hands the row's item to onClick. */
open class TextRowAdapter<T>(
    private val items: List<T>,
    private val text: (T) -> String,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_itinerary, parent, false)) {}

    /**
     * The root of item_itinerary must itself be a TextView, or the cast in the next line throws.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as android.widget.TextView).text = text(items[position])
        // The click reads items at the position bound here, at the moment of the tap.
        holder.itemView.setOnClickListener { onClick(items[position]) }
    }
}

/** The itineraries: times, duration and the modes of the legs. */
class ItineraryAdapter(items: ArrayList<Itinerary>, listener: TripPlannerListener) :
    TextRowAdapter<Itinerary>(items, { it.summary() }, listener)

private fun Itinerary.summary(): String {
    // A 24-hour clock in the Turkish locale, shown in the device's default time zone.
    val clock = SimpleDateFormat("HH:mm", Locale.forLanguageTag("tr"))
    val modes = legs.joinToString(" › ") { listOfNotNull(it.mode, it.lineName).joinToString(" ") }
    // Start and end times are epoch milliseconds. The duration is cut down to whole minutes, so
    // 2099 s reads as 34 min, giving for example "08:05 – 08:40 · 34 min · WALK › BUS 42".
    return "${clock.format(Date(startTime))} – ${clock.format(Date(endTime))} · ${TimeUnit.SECONDS.toMinutes(durationSeconds)} min · $modes"
}
