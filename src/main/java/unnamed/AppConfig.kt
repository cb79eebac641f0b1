/*
 * A single constant, shared by everything that reads this object.
 */
package unnamed

/** The app's fixed settings: the country it serves (ISO code), which sets the phone number format. */
object AppConfig {
    val countryCode: String = "TR"
}
