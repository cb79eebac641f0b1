/*
 * Lists the app's languages and the listeners behind LanguageSelectDialog. A row click checks that
 * row's radio button. A checked button unchecks the others and sets the dialog's selected
 * language. Save passes that language to the dialog's callback and dismisses the dialog. The
 * selection lives in the dialog, so the check listener must run before Save for the callback to
 * get the new choice.
 */
package unnamed

import android.view.View
import android.widget.CompoundButton
import com.google.android.material.radiobutton.MaterialRadioButton

/** The app's languages with their codes, in the order the language dialog lists them. */
enum class Language(val code: String) {
    ENGLISH("en"), FRENCH("fr"), SERBIAN("sr"), SHQIP("sq"), TURKISH("tr")
}

typealias AppLanguage = Language

/** Receives the language chosen in LanguageSelectDialog when it is saved. */
fun interface LanguageSelectCallback {
    fun onLanguageSelected(language: Language)
}

/** A checked radio button makes its language the selected one and unchecks the others. */
class LanguageCheckListener(private val dialog: LanguageSelectDialog, private val index: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The buttons unchecked by uncheckOthers fire this listener too; returning early keeps the
        // selection on the newly checked language.
        if (!isChecked) return
        dialog.uncheckOthers(button as MaterialRadioButton)
        dialog.selectedLanguage = ORDER[index]
    }

    private companion object {
        // The dialog numbers its radio buttons in this order.
        val ORDER = listOf(Language.TURKISH, Language.FRENCH, Language.SERBIAN, Language.SHQIP, Language.ENGLISH)
    }
}

/** A click on a language row checks its radio button (index in Language order). */
class LanguageClickListener(
    private val binding: LanguageSelectBinding,
    private val dialog: LanguageSelectDialog,
    private val index: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The list is rebuilt on every click, and index 2, for example, checks radioSerbian; an
        // index outside 0 to 4 throws.
        with(binding) { listOf(radioEnglish, radioFrench, radioSerbian, radioShqip, radioTurkish) }[index].isChecked = true
    }
}

/** Save hands the selected language to the dialog's callback and closes the dialog. */
class LanguageSubmitListener(private val dialog: LanguageSelectDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // A null callback skips the hand-off, but the dialog still closes.
        dialog.callback?.onLanguageSelected(dialog.selectedLanguage)
        dialog.dismiss()
    }
}
