package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Equal when both topUpOrder values are equal under Intrinsics.areEqual. hashCode uses only
 * topUpOrder, which keeps it consistent with equals.
 */
public final class StartTopUpOrderSuccess extends TopUpOrderEvent {
    public final TopUpOrder topUpOrder;

    public StartTopUpOrderSuccess(TopUpOrder topUpOrder) {
        this.topUpOrder = topUpOrder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StartTopUpOrderSuccess)) {
            return false;
        }
        if (Intrinsics.areEqual(this.topUpOrder, ((StartTopUpOrderSuccess) obj).topUpOrder)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.topUpOrder.hashCode();
    }

    @Override
    public final String toString() {
        return "StartTopUpOrderSuccess(topUpOrder=" + this.topUpOrder + ")";
    }
}
