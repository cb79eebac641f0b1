/*
 * Callback contract for an OkHttp call: cancel, plus failure and success hooks that receive the
 * call, its connection and a retry callback.
 */
package unnamed;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Connection;

public interface CallListener {
    void cancel();

    void onFailure(Call call, Exception exception, Connection connection, Callback retryCallBack);

    void onSuccess(Call call, Object originalResponse, Connection connection, Callback retryCallBack, Call currentCall);
}
