/*
 * Refreshes the stored user profile from the remote user definition and ends the view model's
 * loading state. On success it merges the fetched name and privacy fields into the saved
 * preferences, then stores and publishes the result; on error it only clears loading.
 */
package unnamed

import com.evsaro.baseapp.ui.common.profile.ProfileViewModel
import kotlinx.coroutines.CoroutineScope

class ProfileLoadJob(
    val model: ProfileViewModel
) : suspend (CoroutineScope) -> Unit {
    /**
     * The second argument is ignored; this overload builds the same job.
     */
    constructor(model: ProfileViewModel, unused: Any?) : this(model)

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        when (val result = model.authRepository.fetchUserDefinition()) {
            is ResultSuccess -> {
                val profile = model.authRepository.getUserPreferences()
                // With no saved preferences nothing is stored or published, but loading still
                // ends.
                if (profile != null) {
                    // A null descriptiveName becomes empty, and privacy is true only when the
                    // fetched value is exactly true, so null maps to false.
                    val profileData =
                        profile.copy(
                            shortName = result.data.user.shortName,
                            descriptiveName = result.data.user.descriptiveName.orEmpty(),
                            privacy = result.data.user.privacy == true,
                        )
                    model.profileRepository.setProfile(profileData)

                    model.profileState.value = profileData
                }
                model.isLoading.value = false
            }

            is ResultError -> {
                model.isLoading.value = false
            }
        }
    }
}
