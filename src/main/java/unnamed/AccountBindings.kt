/*
 * Wraps each account-screen layout in a class that resolves its views once from an inflated root,
 * so screens read views through properties. Activity bindings inflate with no parent and hand root
 * to setContentView, while fragment bindings take a parent and an attach flag.
 * PhoneVerificationActivity and CaptureUserPhotoActivity use the phone and photo bindings.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R
import com.facebook.shimmer.ShimmerFrameLayout

/** The view bindings of the account screens, written by hand: each finds its bound views by id. */
class ActivityUserDefinitionBinding(val root: View) {
    /**
     * Each lookup runs in the constructor, so a layout missing an id, or holding a view of another
     * class there, throws when inflate is called rather than later.
     */
    val shortNameInput: EditText = root.findViewById(R.id.shortNameInput)
    val descriptiveNameInput: EditText = root.findViewById(R.id.descriptiveNameInput)
    val privacyCheck: CheckBox = root.findViewById(R.id.privacyCheck)
    val saveButton: Button = root.findViewById(R.id.saveButton)

    companion object {
        // A null parent means the layout_ attributes on the layout's top view are dropped;
        // setContentView supplies full-screen params instead.
        fun inflate(inflater: LayoutInflater) =
            ActivityUserDefinitionBinding(inflater.inflate(R.layout.activity_user_definition, null))
    }
}

class FragmentOtpBinding(val root: View) {
    val titleText: TextView = root.findViewById(R.id.titleText)
    val messageText: TextView = root.findViewById(R.id.messageText)
    val otpInput: EditText = root.findViewById(R.id.otpInput)
    val submitButton: Button = root.findViewById(R.id.submitButton)

    companion object {
        // With attach true, LayoutInflater returns parent, making root the parent and searching it
        // for the ids. False keeps root as the layout's own view, the one onCreateView returns.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentOtpBinding(inflater.inflate(R.layout.fragment_otp, parent, attach))
    }
}

class ActivityForgotPasswordBinding(val root: View) {
    val container: FrameLayout = root.findViewById(R.id.container)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val usernameInput: EditText = root.findViewById(R.id.usernameInput)
    val sendButton: Button = root.findViewById(R.id.sendButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityForgotPasswordBinding(inflater.inflate(R.layout.activity_forgot_password, null))
    }
}

class FragmentResetPasswordBinding(val root: View) {
    /**
     * codeInput and passwordInput reuse ids found in ActivityPhoneVerificationBinding and
     * ActivityChangePasswordBinding; findViewById searches only this root, so the views never mix.
     */
    val codeInput: EditText = root.findViewById(R.id.codeInput)
    val passwordInput: EditText = root.findViewById(R.id.passwordInput)
    val submitButton: Button = root.findViewById(R.id.submitButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentResetPasswordBinding(inflater.inflate(R.layout.fragment_reset_password, parent, attach))
    }
}

class ActivityChangePasswordBinding(val root: View) {
    val oldPasswordInput: EditText = root.findViewById(R.id.oldPasswordInput)
    val passwordInput: EditText = root.findViewById(R.id.passwordInput)
    val submitButton: Button = root.findViewById(R.id.submitButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityChangePasswordBinding(inflater.inflate(R.layout.activity_change_password, null))
    }
}

class ActivityPhoneVerificationBinding(val root: View) {
    /**
     * PhoneVerificationActivity reads phoneInput on sendButton and codeInput on submitButton, and
     * PhoneVerificationListener moves focus back to phoneInput after a refused number.
     */
    val phoneInput: EditText = root.findViewById(R.id.phoneInput)
    val sendButton: Button = root.findViewById(R.id.sendButton)
    val codeInput: EditText = root.findViewById(R.id.codeInput)
    val submitButton: Button = root.findViewById(R.id.submitButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPhoneVerificationBinding(inflater.inflate(R.layout.activity_phone_verification, null))
    }
}

class ActivityCaptureUserPhotoBinding(val root: View) {
    /**
     * photoImage both shows the photo and, in CaptureUserPhotoActivity, starts the camera when
     * tapped.
     */
    val photoImage: ImageView = root.findViewById(R.id.photoImage)
    val submitButton: Button = root.findViewById(R.id.submitButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCaptureUserPhotoBinding(inflater.inflate(R.layout.activity_capture_user_photo, null))
    }
}

class FragmentProfileBinding(val root: View) {
    /**
     * photoImage is also an id in ActivityCaptureUserPhotoBinding; each binding finds only the
     * view in its own layout.
     */
    val photoImage: ImageView = root.findViewById(R.id.photoImage)
    val nameText: TextView = root.findViewById(R.id.nameText)
    val ageText: TextView = root.findViewById(R.id.ageText)
    val emailText: TextView = root.findViewById(R.id.emailText)
    val phoneText: TextView = root.findViewById(R.id.phoneText)
    val smsStatusIcon: ImageView = root.findViewById(R.id.smsStatusIcon)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentProfileBinding(inflater.inflate(R.layout.fragment_profile, parent, attach))
    }
}

class ActivityStoredPaymentCardsBinding(val root: View) {
    /**
     * shimmerLayout here is a different resource id from shimmer_layout in the card bindings,
     * though both are ShimmerFrameLayout.
     */
    val shimmerLayout: ShimmerFrameLayout = root.findViewById(R.id.shimmerLayout)
    val cardsRecycler: RecyclerView = root.findViewById(R.id.cardsRecycler)
    val errorMessageText: TextView = root.findViewById(R.id.errorMessageText)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityStoredPaymentCardsBinding(inflater.inflate(R.layout.activity_stored_payment_cards, null))
    }
}
