/*
 * Holders for a stored value's outcome: success, failure, failure after closing, or not yet
 * initialized.
 */
package unnamed

/** A stored value's state as a DataStore-style store hands it on; UiEventCollector kind 0 unwraps it. */
class SuccessResult<T>(val value: T)

class FailureResult(val exception: Throwable)

class ClosedFailure(val exception: Throwable)

object UninitializedMarker
