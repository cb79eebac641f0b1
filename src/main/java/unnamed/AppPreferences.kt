/*
 * Keeps the signed-in user's profile and the chosen language in one private shared-preferences
 * file. The profile is stored as a Gson JSON string under one key and parsed again on every read,
 * so callers always see the last write. The repository methods it implements are thin routes to
 * the same profile()/saveProfile pair.
 */
package unnamed

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson

/** The one stored user and the app's settings, kept on the device in shared preferences. */
class AppPreferences(context: Context) : UserPreferencesActions, PreferenceActions, ProfileRepository {
    private val store = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    override fun profile(): ProfileData? =
        store.getString(KEY_PROFILE, null)?.let { Gson().fromJson(it, ProfileData::class.java) }

    /**
     * Passing null stores a null string, which shared preferences treats as removing the key, so
     * profile() then returns null.
     */
    fun saveProfile(profile: ProfileData?) =
        store.edit { putString(KEY_PROFILE, profile?.let { Gson().toJson(it) }) }

    /** The session token the API server gave the stored user, sent with every call. */
    fun token(): String? = profile()?.token?.takeIf { it.isNotEmpty() }

    fun languageCode(): String = store.getString(KEY_LANGUAGE, "en")!!

    fun setLanguageCode(code: String) = store.edit { putString(KEY_LANGUAGE, code) }

    override fun getUser(): UserProfile? = profile()

    override fun setProfile(profile: ProfileData?) = saveProfile(profile)

    /**
     * With no stored profile the copy is null, so the save leaves no profile rather than a bare
     * status.
     */
    override fun terminateSession(status: String) = saveProfile(profile()?.copy(status = status))

    private companion object {
        const val KEY_PROFILE = "profile"
        const val KEY_LANGUAGE = "language_code"
    }
}
