/*
 * Reads and replaces the stored user; getUser gives null when none is stored.
 */
package unnamed

/** The stored user as the profile screen reads and changes it (AppPreferences holds it). */
interface ProfileRepository {
    fun getUser(): UserProfile?

    fun setProfile(profile: ProfileData?)

    /** Marks the stored user's session with the given status. */
    fun terminateSession(status: String)
}
