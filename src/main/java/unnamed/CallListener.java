package unnamed;

/**
 * Receives the outcome of an ApiCall along with its connection and retry callback.
 */
public interface CallListener {
    void cancel();

    void onFailure(ApiCall call, Exception exception, CallConnection connection, RetryCallback retryCallBack);

    void onSuccess(ApiCall call, Object originalResponse, CallConnection connection, RetryCallback retryCallBack, ApiCall currentCall);
}
