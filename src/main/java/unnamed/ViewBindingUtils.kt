package unnamed

import android.view.View

/** Finds a view of a bound layout by id. */
object ViewBindingUtils {
    @JvmStatic
    fun findChildViewById(id: Int, root: View): View? = root.findViewById(id)
}
