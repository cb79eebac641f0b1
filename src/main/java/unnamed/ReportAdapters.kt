/*
 * Lists past reports and past contact forms with one shared row holder showing a title, a text and
 * a status line. Report rows pass the tapped report to a callback. Contact rows reformat their
 * creation date for the chosen language and have no tap action.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** One row of a past list: a title, its text, and a status line. */
class PastEntryHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_past_entry, parent, false)) {
    fun bind(title: String?, text: String?, status: String) {
        // Each bind looks the views up again; rows keep no references to them.
        itemView.findViewById<TextView>(R.id.entry_title).text = title
        itemView.findViewById<TextView>(R.id.entry_text).text = text
        itemView.findViewById<TextView>(R.id.entry_status).text = status
    }
}

/** The user's screen issue reports; a tap hands the report to onClick. */
class PastReportsAdapter(private val items: List<ScreenIssueData>, private val onClick: (ScreenIssueData) -> Unit) :
    RecyclerView.Adapter<PastEntryHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PastEntryHolder(parent)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PastEntryHolder, position: Int) {
        val item = items[position]
        holder.bind(item.screenName, item.description, "${item.status} · ${item.createdDate}")
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

/** The user's past feedback forms and lost-item notices (PastContact), dates written for language. */
class FeedbackFormsAdapter(private val items: List<*>, private val language: AppLanguage) :
    RecyclerView.Adapter<PastEntryHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PastEntryHolder(parent)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PastEntryHolder, position: Int) {
        // Items are read as PastContact, so the list must hold only those.
        val item = items[position] as PastContact
        // A missing date, or one not in the yyyy-MM-dd'T'HH:mm:ss pattern, fails inside
        // runCatching and shows the raw text, or nothing when the date is missing.
        val date = runCatching {
            // The date is written at medium length and the time short, in the language's locale.
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag(language.code))
                .format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(item.createdDate!!)!!)
        }.getOrDefault(item.createdDate.orEmpty())
        holder.bind(item.subject, item.message, "${item.status} · $date")
    }
}
