/*
 * Lists the outcomes the splash can reach and turns the choice made in its dialogs into leaving
 * the app. launchActivity starts the next screen with the options it is given.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** What the splash found before the app can go on. */
sealed class SplashState {
    object Complete : SplashState()

    data class ApplicationInfoNotFetched(val cause: Throwable) : SplashState()

    object RemoteConfigNotFetched : SplashState()

    object ForceUpdate : SplashState()
}

/**
 * The splash dialogs' actions: 1 and 2 dismiss a fetch failure, 3 accepts the forced update (opens
 * the app's store page), 4 declines it. The app can't go on after any of them, so each finishes.
 */
class SplashListener(private val activity: Activity, private val action: Int) : () -> Unit {
    override fun invoke() {
        // Every other action value, listed or not, only finishes the activity.
        if (action == 3) {
            // The store page is started before finish, so it opens while this activity closes.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        }
        activity.finish()
    }
}

/** Starts the next screen with the given launch options. */
fun launchActivity(activity: Activity, intent: Intent, options: Bundle) = activity.startActivity(intent, options)
