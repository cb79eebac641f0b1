/*
 * A button whose loading state only disables it, so taps are ignored until setLoading(false)
 * enables it again.
 */
package unnamed

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button that cannot be pressed again while its action is loading. */
class LoadingButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    fun setLoading(loading: Boolean) {
        isEnabled = !loading
    }
}
