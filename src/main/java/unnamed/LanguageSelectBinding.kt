package unnamed

import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textview.MaterialTextView

/** The views of dialog_language_select, as LanguageSelectDialog binds them. */
class LanguageSelectBinding(
    val root: ConstraintLayout,
    val layoutEnglish: LinearLayout,
    val layoutFrench: LinearLayout,
    val layoutSerbian: LinearLayout,
    val layoutShqip: LinearLayout,
    val layoutTurkish: LinearLayout,
    val radioEnglish: MaterialRadioButton,
    val radioFrench: MaterialRadioButton,
    val radioSerbian: MaterialRadioButton,
    val radioShqip: MaterialRadioButton,
    val radioTurkish: MaterialRadioButton,
    val saveChanges: MaterialButton,
    val textEnglish: MaterialTextView,
    val textFrench: MaterialTextView,
    val textSerbian: MaterialTextView,
    val textShqip: MaterialTextView,
    val textTurkish: MaterialTextView,
)
