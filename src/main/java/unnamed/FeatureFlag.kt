package unnamed

/** The app's switchable features (FeatureType and Feature name the same flags). */
enum class FeatureFlag { VIRTUAL_CARD }

/** The features this build has on, as com.evsaro.baseapp.Application.features() gives them. */
class Features(private val enabled: Set<FeatureFlag>) {
    fun isEnabled(flag: FeatureFlag) = flag in enabled
}
