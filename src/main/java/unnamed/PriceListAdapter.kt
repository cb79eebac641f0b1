/*
 * Shows a list of PriceItem rows, each with a capitalised title and formatted price, and reports a
 * tap on a row through onClick. onCreateViewHolder inflates one row and requires all its views
 * before wrapping them in a PriceViewHolder; bindViewHolder then fills that holder from items at
 * the given position.
 */
package unnamed

import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R
import com.google.android.material.textview.MaterialTextView

class PriceListAdapter(
    val items: ArrayList<PriceItem>,
    private val onClick: (PriceItem) -> Unit,
) : BaseStepAdapter() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: RecyclerView,
        viewType: Int,
    ): RecyclerViewHolder {
        // Every view of the row is looked up by ID below; the first one missing aborts with its
        // resource name.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_price, parent, false)
        // Every view of the row is required; the first missing one aborts with its resource name.
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
        val container = ViewBindingUtils.findChildViewById(R.id.container, view) as ConstraintLayout?
            ?: throw missingView(R.id.container)
        val itemDivider = ViewBindingUtils.findChildViewById(R.id.item_divider, view) as MaterialTextView?
            ?: throw missingView(R.id.item_divider)
        val itemIcon = ViewBindingUtils.findChildViewById(R.id.item_icon, view) as AppCompatImageView?
            ?: throw missingView(R.id.item_icon)
        val itemPrice = ViewBindingUtils.findChildViewById(R.id.item_price, view) as MaterialTextView?
            ?: throw missingView(R.id.item_price)
        val itemTitle = ViewBindingUtils.findChildViewById(R.id.item_title, view) as MaterialTextView?
            ?: throw missingView(R.id.item_title)
        // The row's root must be a LinearLayoutCompat, or this cast throws.
        return PriceViewHolder(
            PriceItemBinding(
                view as LinearLayoutCompat,
                container,
                itemDivider,
                itemIcon,
                itemPrice,
                itemTitle,
            ),
        )
    }

    override fun bindViewHolder(
        holder: RecyclerViewHolder,
        position: Int,
    ) {
        val priceHolder = holder as PriceViewHolder
        // Binds nothing when the list is empty, leaving the row's previous text and click listener
        // in place.
        if (items.isNotEmpty()) {
            val item = items[position]
            // Lowercases the whole title, then uppercases only its first character, e.g. "FAST
            // CHARGE" becomes "Fast charge".
            priceHolder.binding.itemTitle.text =
                item.title.lowercase().replaceFirstChar { it.uppercase() }
            val price = item.price
            // A null price shows as empty text; any other value is shown in the form
            // PriceFormatter returns.
            priceHolder.binding.itemPrice.text =
                if (price == null) String() else PriceFormatter.format(price)
            // The lambda captures this item, so a recycled row gets a listener for its new item on
            // each bind.
            priceHolder.itemView.setOnClickListener { onClick(item) }
        }
    }
}
