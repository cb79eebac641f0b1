/*
 * Shows a full-screen language picker with one row, radio button and label per language, and hands
 * user actions to listener objects built around this dialog. onCreateView inflates the layout,
 * requires every view to exist and stores them in binding; onViewCreated then registers the
 * buttons for uncheckOthers, pre-checks the button for selectedLanguage and attaches the
 * listeners. Opening through showForLanguage sets selectedLanguage before the view is built, and
 * onDestroyView drops binding once the view is gone.
 */
package unnamed

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evsaro.coreapp.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textview.MaterialTextView

class LanguageSelectDialog : DialogFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; onViewCreated reads it with !!, so it
     * depends on onCreateView having run first.
     */
    var binding: LanguageSelectBinding? = null
    var callback: LanguageSelectCallback? = null
    /**
     * Stays ENGLISH when the dialog is shown without showForLanguage; it is read once in
     * onViewCreated, so changing it afterwards does not move the checked button.
     */
    var selectedLanguage: Language = Language.ENGLISH
    /**
     * Buttons that uncheckOthers may clear; filled in onViewCreated and never emptied in this
     * class, so each new view creation appends five more entries.
     */
    val radioButtons = ArrayList<MaterialRadioButton>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false, so the inflated view is returned for the fragment to attach
        // rather than added to container here.
        val root =
            layoutInflater.inflate(
                R.layout.dialog_language_select,
                container,
                false,
            )
        // Every view of the layout is required; the first missing one aborts with its resource name.
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        }
        val englishLayout = ViewBindingUtils.findChildViewById(R.id.layout_english, root) as LinearLayout?
            ?: throw missingView(R.id.layout_english)
        val frenchLayout = ViewBindingUtils.findChildViewById(R.id.layout_french, root) as LinearLayout?
            ?: throw missingView(R.id.layout_french)
        val serbianLayout = ViewBindingUtils.findChildViewById(R.id.layout_serbian, root) as LinearLayout?
            ?: throw missingView(R.id.layout_serbian)
        val shqipLayout = ViewBindingUtils.findChildViewById(R.id.layout_shqip, root) as LinearLayout?
            ?: throw missingView(R.id.layout_shqip)
        val turkishLayout = ViewBindingUtils.findChildViewById(R.id.layout_turkish, root) as LinearLayout?
            ?: throw missingView(R.id.layout_turkish)
        // Looked up only to confirm the view exists; the result is not kept in the binding.
        ViewBindingUtils.findChildViewById(R.id.radioButtonLayout, root) as LinearLayoutCompat?
            ?: throw missingView(R.id.radioButtonLayout)
        val englishRadioButton = ViewBindingUtils.findChildViewById(R.id.radio_english, root) as MaterialRadioButton?
            ?: throw missingView(R.id.radio_english)
        val frenchRadioButton = ViewBindingUtils.findChildViewById(R.id.radio_french, root) as MaterialRadioButton?
            ?: throw missingView(R.id.radio_french)
        val serbianRadioButton = ViewBindingUtils.findChildViewById(R.id.radio_serbian, root) as MaterialRadioButton?
            ?: throw missingView(R.id.radio_serbian)
        val shqipRadioButton = ViewBindingUtils.findChildViewById(R.id.radio_shqip, root) as MaterialRadioButton?
            ?: throw missingView(R.id.radio_shqip)
        val turkishRadioButton = ViewBindingUtils.findChildViewById(R.id.radio_turkish, root) as MaterialRadioButton?
            ?: throw missingView(R.id.radio_turkish)
        val saveChanges = ViewBindingUtils.findChildViewById(R.id.save_changes, root) as MaterialButton?
            ?: throw missingView(R.id.save_changes)
        val translateTextEnglish = ViewBindingUtils.findChildViewById(R.id.translateTextEnglish, root) as MaterialTextView?
            ?: throw missingView(R.id.translateTextEnglish)
        val translateTextFrench = ViewBindingUtils.findChildViewById(R.id.translateTextFrench, root) as MaterialTextView?
            ?: throw missingView(R.id.translateTextFrench)
        val translateTextSerbian = ViewBindingUtils.findChildViewById(R.id.translateTextSerbian, root) as MaterialTextView?
            ?: throw missingView(R.id.translateTextSerbian)
        val translateTextShiq = ViewBindingUtils.findChildViewById(R.id.translateTextShiq, root) as MaterialTextView?
            ?: throw missingView(R.id.translateTextShiq)
        val translateTextTurkish = ViewBindingUtils.findChildViewById(R.id.translateTextTurkish, root) as MaterialTextView?
            ?: throw missingView(R.id.translateTextTurkish)

        // The layout's root must be a ConstraintLayout, or this cast throws ClassCastException.
        val constraintRoot = root as ConstraintLayout
        binding =
            LanguageSelectBinding(
                constraintRoot,
                englishLayout,
                frenchLayout,
                serbianLayout,
                shqipLayout,
                turkishLayout,

                englishRadioButton,
                frenchRadioButton,
                serbianRadioButton,
                shqipRadioButton,
                turkishRadioButton,
                saveChanges,

                translateTextEnglish,
                translateTextFrench,
                translateTextSerbian,
                translateTextShiq,
                translateTextTurkish,
            )
        return constraintRoot
    }

    override fun onDestroyView() {
        // Cleared before super so the dialog keeps no views of a destroyed hierarchy.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // This label replaces the text of the language already in effect.
        val currentValue = getString(R.string.current_selected_language)

        // Local non-null copy for the rest of the method; throws if onCreateView did not create
        // the binding.
        val binding = binding!!
        radioButtons.add(binding.radioFrench)
        radioButtons.add(binding.radioSerbian)
        radioButtons.add(binding.radioEnglish)
        radioButtons.add(binding.radioShqip)
        radioButtons.add(binding.radioTurkish)

        // Stretches the dialog window to the full screen, then makes its background transparent so
        // only the layout's own drawing shows.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.apply {
            WindowUtils.setTransparency(Color.TRANSPARENT, this)
        }

        // Pre-checks the button for selectedLanguage and marks its label as the current one.
        when (selectedLanguage) {
            Language.FRENCH -> {
                binding.radioFrench.isChecked = true
                binding.textFrench.text = currentValue
            }

            Language.SERBIAN -> {
                binding.radioSerbian.isChecked = true
                binding.textSerbian.text = currentValue
            }

            Language.SHQIP -> {
                binding.radioShqip.isChecked = true
                binding.textShqip.text = currentValue
            }

            Language.TURKISH -> {
                binding.radioTurkish.isChecked = true
                binding.textTurkish.text = currentValue
            }

            Language.ENGLISH -> {
                binding.radioEnglish.isChecked = true
                binding.textEnglish.text = currentValue
            }
        }

        // The index passed to each check listener follows Turkish, French, Serbian, Shqip,
        // English, e.g. 0 for radioTurkish.
        binding.radioTurkish.setOnCheckedChangeListener(LanguageCheckListener(this, 0))
        binding.radioFrench.setOnCheckedChangeListener(LanguageCheckListener(this, 1))
        binding.radioSerbian.setOnCheckedChangeListener(LanguageCheckListener(this, 2))
        binding.radioShqip.setOnCheckedChangeListener(LanguageCheckListener(this, 3))
        binding.radioEnglish.setOnCheckedChangeListener(LanguageCheckListener(this, 4))

        // Row click listeners number in another order: English, French, Serbian, Shqip, Turkish,
        // so index 0 means the English row here but the Turkish button in the check listeners
        // above.
        binding.layoutEnglish.setOnClickListener(LanguageClickListener(binding, this, 0))
        binding.layoutFrench.setOnClickListener(LanguageClickListener(binding, this, 1))
        binding.layoutSerbian.setOnClickListener(LanguageClickListener(binding, this, 2))
        binding.layoutShqip.setOnClickListener(LanguageClickListener(binding, this, 3))
        binding.layoutTurkish.setOnClickListener(LanguageClickListener(binding, this, 4))
        binding.saveChanges.setOnClickListener(LanguageSubmitListener(this, 0))
    }

    /**
     * Sets every listed button except the given one to unchecked, e.g. passing radioSerbian clears
     * the other four; a button absent from the list leaves all listed ones cleared.
     */
    fun uncheckOthers(button: MaterialRadioButton) {
        radioButtons.filter { it != button }.forEach { it.isChecked = false }
    }

    /**
     * Stores the language before calling show, so onViewCreated, which runs later when the
     * fragment transaction executes, sees it; the dialog is always added under the same tag.
     */
    fun showForLanguage(
        manager: FragmentManager,
        selectedLanguage: Language,
    ) {
        this.selectedLanguage = selectedLanguage
        super.show(manager, "LoginRequireDialog")
    }
}
