package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A pending result that already holds the status it was built with.
 */
public final class FailedPendingResult extends BasePendingResult {
    public final StatusResult result;

    public FailedPendingResult(Status status) {
        super(null);
        result = status;
    }

    /**
     * Returns the status given to the constructor and ignores the status passed in.
     */
    @Override
    public final StatusResult createFailedResult(Status status) {
        return result;
    }
}
