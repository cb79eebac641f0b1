/*
 * Holds fixed screen_view names for three account screens, each a single shared AnalyticsScreen
 * under its object's SCREEN.
 */
package unnamed

/** A screen as the screen_view analytics event names it. */
class AnalyticsScreen(val screenName: String, val screenClass: String, val moduleName: String)

object ProfileAnalytics {
    val SCREEN = AnalyticsScreen("profile", "ProfileActivity", "account")
}

object MailUpdateAnalytics {
    val SCREEN = AnalyticsScreen("mail_update", "UserMailVerificationActivity", "account")
}

object RegisterAnalytics {
    val SCREEN = AnalyticsScreen("register", "RegisterActivity", "account")
}
