/*
 * Shows each stored card as a two-line row of the platform's built-in layout, with the alias on
 * top and the masked number below, and reports a tapped card to the caller.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The stored payment cards, alias over masked number; a tapped row goes to listener. */
class StoredCardsAdapter(
    private val items: List<StoredCard>,
    private val listener: (StoredCard) -> Unit,
) : RecyclerView.Adapter<StoredCardsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text1 and text2 are the ids inside simple_list_item_2; these lookups depend on that
         * layout.
         */
        val title: TextView = view.findViewById(android.R.id.text1)
        val number: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val card = items[position]
        holder.title.text = card.alias
        holder.number.text = card.maskedPan
        // The listener is set at each bind, so a recycled row reports the card it shows now, not
        // one it showed earlier.
        holder.itemView.setOnClickListener { listener(card) }
    }
}
