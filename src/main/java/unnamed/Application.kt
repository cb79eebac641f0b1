/*
 * Declares what the screens and services read from the app's Application object: objects by type
 * for the view-model factory, the build's id and feature set, its profile, and the price format.
 * AppProfile answers, per feature, whether the build enables it, and whether the device reads NFC
 * cards.
 */
package unnamed

/** What the app's screens and services read from the app's Application (com.evsaro.baseapp.Application). */
interface Application {
    /** The object of the given type that the app holds, for the view-model factory. */
    fun provide(type: Class<*>): Any

    /** The build's id (res/values/features.xml). */
    fun getAppId(): Int

    /** The features this build enables. */
    fun getFeatureSet(): FeatureSet
    /** The app build's profile: its guest features and whether the device reads NFC cards. */
    fun profileSource(): AppProfile

    /** The app's price format (PriceFormatter's). */
    fun priceFormat(): java.text.DecimalFormat
}

interface AppProfile {
    fun isEnabled(feature: Feature): Boolean

    fun isNfcSupported(): Boolean
}
