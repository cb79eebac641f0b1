/*
 * Wraps a given status as the result of a pending result built with no client, and returns that
 * same stored status whenever a failed result is requested.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class FailedPendingResult extends BasePendingResult {
    public final Result result;

    public FailedPendingResult(Status status) {
        super((GoogleApiClient) null);
        result = status;
    }

    @Override
    public final Result createFailedResult(Status status) {
        return result;
    }
}
