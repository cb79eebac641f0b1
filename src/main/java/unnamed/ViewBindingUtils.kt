/*
 * Gives ViewLookup's child search the Kotlin-facing names, as an object member and a top-level
 * function.
 */
package unnamed

import android.view.View

/** ViewLookup under the names the Kotlin files use. */
object ViewBindingUtils {
    @JvmStatic
    fun findChildViewById(id: Int, root: View): View? = ViewLookup.findChildViewById(id, root)
}

fun findChildViewById(id: Int, root: View): View? = ViewLookup.findChildViewById(id, root)
