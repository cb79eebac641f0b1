/*
 * Defines the profile screen's non-data states: a loading flag, or one of three events for the
 * screen to act on.
 */
package unnamed

/** What a screen's view model shows besides its data: loading, or an event to act on. */
sealed interface ViewState

data class LoadingState(val isLoading: Boolean) : ViewState

data class EventState(val event: ProfileEvent) : ViewState

/** An event the profile screen acts on. */
interface ProfileEvent

enum class ProfileEvents : ProfileEvent { USER_NOT_FOUND, FINISH, LOGGED_OUT }
