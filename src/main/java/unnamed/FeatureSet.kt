/*
 * Answers feature questions for one build. A feature is on only if it is in the given set, so an
 * empty set disables all of them, and both enabled checks always give the same answer.
 */
package unnamed

/** The app's features that a build can switch on; FeatureFlag and Feature name the same flags. */
enum class FeatureType { VIRTUAL_CARD, BANK_CARD, GUEST_NEAR_TOPUP, GUEST_LOAD_BALANCE, GUEST_VISA, GUEST_SUBSCRIPTION }

typealias FeatureFlag = FeatureType

typealias Feature = FeatureType

/** The features this build enables, and whether it is the AV build (settings in res/values/features.xml). */
class FeatureSet(private val enabled: Set<FeatureType>, private val avBuild: Boolean) {
    fun featureIsEnabled(type: FeatureType): Boolean = type in enabled

    fun isEnabled(type: FeatureType): Boolean = type in enabled

    fun isAvBuild(): Boolean = avBuild
}
