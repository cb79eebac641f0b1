/*
 * Hand-written view bindings for the map point picker, the map marker label and the trip planner.
 * Each looks its views up by id once, when built, so every id must exist in the inflated layout.
 * The map and marker layouts are inflated without a parent, which drops their root's layout
 * parameters. The planner is inflated against its parent without being attached.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class ActivitySelectPointOnMapBinding(val root: LinearLayout) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val map: FragmentContainerView = root.findViewById(R.id.map)
    val saveButton: MaterialButton = root.findViewById(R.id.save_button)

    companion object {
        // The layout's root must be a LinearLayout for the cast to hold.
        fun inflate(inflater: LayoutInflater) =
            ActivitySelectPointOnMapBinding(inflater.inflate(R.layout.activity_select_point_on_map, null) as LinearLayout)
    }
}

class MarkerLabelBinding(val root: MaterialTextView) {
    /**
     * The layout is a single text view, so the label is the root itself.
     */
    val labelText: MaterialTextView = root

    companion object {
        fun inflate(inflater: LayoutInflater) = MarkerLabelBinding(inflater.inflate(R.layout.view_marker_label, null) as MaterialTextView)
    }
}

class FragmentTripPlannerBinding(val root: View) {
    val fromButton: MaterialButton = root.findViewById(R.id.from_button)
    val toButton: MaterialButton = root.findViewById(R.id.to_button)
    val searchInput: EditText = root.findViewById(R.id.search_input)
    val searchProgress: ProgressBar = root.findViewById(R.id.search_progress)
    val pointsRecycler: RecyclerView = root.findViewById(R.id.points_recycler)
    val addressRecycler: RecyclerView = root.findViewById(R.id.address_recycler)
    val recycler: RecyclerView = root.findViewById(R.id.recycler)
    val planRecycler: RecyclerView = root.findViewById(R.id.plan_recycler)

    companion object {
        // attachToRoot is false, so the caller adds the root, as a fragment's onCreateView does by
        // returning it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            FragmentTripPlannerBinding(inflater.inflate(R.layout.fragment_trip_planner, parent, false))
    }
}
