/*
 * Builds the home screen in code as a vertical list: a fragment container at the top, then one
 * button per destination. A button either starts another activity, swaps a fragment into the
 * container, or runs a local action such as the language dialog. The container starts with
 * ProfileFragment, and every later swap replaces whatever fragment it holds.
 */
package com.evsaro.baseapp.ui.virtual.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import com.evsaro.baseapp.ui.common.balancetransactions.BalanceTransactionActivity
import com.evsaro.baseapp.ui.common.cardapplication.CardApplicationActivity
import com.evsaro.baseapp.ui.common.forgotpassword.ForgotPasswordActivity
import com.evsaro.baseapp.ui.common.login.LoginActivity
import com.evsaro.baseapp.ui.common.profile.ProfileActivity
import com.evsaro.baseapp.ui.common.register.RegisterActivity
import com.evsaro.baseapp.ui.common.transactioncard.TransactionCardFragment
import com.evsaro.baseapp.ui.virtual.cardlist.CardListActivity
import com.evsaro.coreapp.R
import unnamed.BaseActivity
import unnamed.Language
import unnamed.LanguageSelectCallback
import unnamed.LanguageSelectDialog
import unnamed.ProfileFragment
import unnamed.QrShowFragment
import unnamed.ReportIssueFragment
import unnamed.TripPlannerFragment
import kotlin.reflect.KClass

/** The home screen: the stored user's summary, and a button for each of the app's screens. */
class MainActivity : BaseActivity() {

    /**
     * Registered as a field because registerForActivityResult must run before the activity is
     * started; its callback leaves the returned result unread.
     */
    private val profileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val menu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The transactions here and in show find the container by this id, so it must be set
        // before the first replace.
        val container = FrameLayout(this).apply { id = R.id.main_container }
        menu.addView(container)
        // Buttons are appended in call order, so the order of these lines is the order on screen,
        // below the container.
        button(menu, R.string.main_profile) { profileLauncher.launch(Intent(this, ProfileActivity::class.java)) }
        open(menu, R.string.main_sign_in, LoginActivity::class)
        open(menu, R.string.main_register, RegisterActivity::class)
        open(menu, R.string.main_card_query, BalanceTransactionActivity::class)
        open(menu, R.string.main_my_cards, CardListActivity::class)
        open(menu, R.string.main_card_application, CardApplicationActivity::class)
        open(menu, R.string.main_forgot_password, ForgotPasswordActivity::class)
        show(menu, R.string.main_trip_planner) { TripPlannerFragment() }
        show(menu, R.string.main_qr) { QrShowFragment() }
        show(menu, R.string.main_transactions) { TransactionCardFragment() }
        button(menu, R.string.main_report) { ReportIssueFragment.open(this) }
        button(menu, R.string.main_language) { chooseLanguage() }
        // The container is inside the ScrollView too, so it scrolls away with the buttons.
        setContentView(ScrollView(this).apply { addView(menu) })
        // This runs only on a first start. After recreation the FragmentManager restores the
        // fragment last shown, and replacing it would throw that choice away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_container, ProfileFragment()).commit()
        }
    }

    private fun button(menu: LinearLayout, label: Int, action: () -> Unit) =
        menu.addView(Button(this).apply { setText(label); setOnClickListener { action() } })

    private fun open(menu: LinearLayout, label: Int, screen: KClass<out Activity>) =
        button(menu, label) { startActivity(Intent(this, screen.java)) }

    private fun show(menu: LinearLayout, label: Int, fragment: () -> Fragment) = button(menu, label) {
        // fragment() runs at each tap, so every tap builds a new instance; without addToBackStack,
        // Back leaves the activity rather than undoing the swap.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment()).commit()
    }

    /** The language dialog, with the stored language checked; the choice is stored and becomes the app's locale. */
    private fun chooseLanguage() {
        val preferences = (application as com.evsaro.baseapp.Application).preferences
        // Language.entries.first needs the stored code to match an entry, and throws
        // NoSuchElementException otherwise.
        LanguageSelectDialog().apply {
            callback = LanguageSelectCallback {
                preferences.setLanguageCode(it.code)
                // The code is stored before the locale is applied; AppCompat then recreates
                // running activities in the new language.
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(it.code))
            }
        }.showForLanguage(supportFragmentManager, Language.entries.first { it.code == preferences.languageCode() })
    }
}
