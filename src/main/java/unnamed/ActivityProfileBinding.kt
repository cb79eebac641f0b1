/*
 * Finds each view of the profile screen once, when the layout is inflated, and keeps it as a typed
 * property, so the activity never has to search the tree again.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.evsaro.coreapp.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView

/** View binding of res/layout/activity_profile.xml. */
class ActivityProfileBinding private constructor(val root: View) {
    /**
     * The result of findViewById goes into a non-null type. A missing id throws
     * NullPointerException here, and a view of another class throws ClassCastException, both while
     * the binding is built.
     */
    val profileToolbar: MaterialToolbar = root.findViewById(R.id.profile_toolbar)
    val loadingProgressBar: ProgressBar = root.findViewById(R.id.loading_progress_bar)
    val profileImageView: ImageView = root.findViewById(R.id.profile_image_view)
    val nameTextView: TextView = root.findViewById(R.id.name_text_view)
    val phoneTextView: TextView = root.findViewById(R.id.phone_text_view)
    val mailTextView: TextView = root.findViewById(R.id.mail_text_view)
    val changeMailZoneLinearLayout: LinearLayout = root.findViewById(R.id.change_mail_zone_linear_layout)
    val accountDetailZoneLinearLayout: LinearLayout = root.findViewById(R.id.account_detail_zone_linear_layout)
    val btnChangePhone: Button = root.findViewById(R.id.btn_change_phone)
    val changePasswordLinearLayout: LinearLayout = root.findViewById(R.id.change_password_linear_layout)
    val btnStoredCards: Button = root.findViewById(R.id.btn_stored_cards)
    val signOutCardView: MaterialCardView = root.findViewById(R.id.sign_out_card_view)

    companion object {
        // With a null parent, the root's layout_ attributes become no layout params, so the caller
        // must attach root itself, for example with setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityProfileBinding(inflater.inflate(R.layout.activity_profile, null, false))
    }
}
