/*
 * Immutable holder for the seven fields of a data-transport LogEvent. Each getter returns its
 * field. equals, hashCode and toString all treat every field, comparing the byte array by content
 * rather than by reference.
 */
package unnamed;

import com.google.android.datatransport.cct.internal.LogEvent;
import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;

import java.util.Arrays;

public final class LogEventValue extends LogEvent {
    public final long eventTimeMs;
    public final Integer eventCode;
    public final long eventUptimeMs;
    /**
     * The constructor stores this array as given and the getter returns the same reference.
     * Changing its contents later changes equals, hashCode and toString.
     */
    public final byte[] sourceExtension;
    public final String sourceExtensionJsonProto3;
    public final long timezoneOffsetSeconds;
    public final NetworkConnectionInfo networkConnectionInfo;

    public LogEventValue(long eventTimeMs, Integer eventCode, long eventUptimeMs, byte[] sourceExtension, String sourceExtensionJsonProto3, long timezoneOffsetSeconds, NetworkConnectionInfo networkConnectionInfo) {
        this.eventTimeMs = eventTimeMs;
        this.eventCode = eventCode;
        this.eventUptimeMs = eventUptimeMs;
        this.sourceExtension = sourceExtension;
        this.sourceExtensionJsonProto3 = sourceExtensionJsonProto3;
        this.timezoneOffsetSeconds = timezoneOffsetSeconds;
        this.networkConnectionInfo = networkConnectionInfo;
    }

    @Override
    public long getEventTimeMs() {
        return eventTimeMs;
    }

    @Override
    public Integer getEventCode() {
        return eventCode;
    }

    @Override
    public long getEventUptimeMs() {
        return eventUptimeMs;
    }

    @Override
    public byte[] getSourceExtension() {
        return sourceExtension;
    }

    @Override
    public String getSourceExtensionJsonProto3() {
        return sourceExtensionJsonProto3;
    }

    @Override
    public long getTimezoneOffsetSeconds() {
        return timezoneOffsetSeconds;
    }

    @Override
    public NetworkConnectionInfo getNetworkConnectionInfo() {
        return networkConnectionInfo;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Field by field: longs are compared with ==, nullable objects match when both are null or
        // equals holds, and the byte array is compared with Arrays.equals.
        if (obj instanceof LogEvent) {
            LogEventValue other = (LogEventValue) obj;
            Integer code = this.eventCode;
            if (this.eventTimeMs == other.eventTimeMs && (code != null ? code.equals(other.eventCode) : other.eventCode == null) && this.eventUptimeMs == other.eventUptimeMs) {
                if (Arrays.equals(this.sourceExtension, other.sourceExtension)) {
                    String json = this.sourceExtensionJsonProto3;
                    if ((json == null ? other.sourceExtensionJsonProto3 == null : json.equals(other.sourceExtensionJsonProto3)) && this.timezoneOffsetSeconds == other.timezoneOffsetSeconds) {
                        NetworkConnectionInfo info = this.networkConnectionInfo;
                        if (info == null ? other.networkConnectionInfo == null : info.equals(other.networkConnectionInfo)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long timeMs = this.eventTimeMs;
        Integer code = this.eventCode;
        // Each long is folded to an int by xoring its high and low 32-bit halves. Fields are then
        // mixed in the same order as equals, each step xoring in a field hash and multiplying by
        // 1000003. For eventTimeMs 1 the first term is (1 ^ 1000003) * 1000003.
        int hash = (((((int) (timeMs ^ (timeMs >>> 32))) ^ 1000003) * 1000003) ^ (code == null ? 0 : code.hashCode())) * 1000003;
        long uptimeMs = this.eventUptimeMs;
        int extensionHash = (((hash ^ ((int) (uptimeMs ^ (uptimeMs >>> 32)))) * 1000003) ^ Arrays.hashCode(this.sourceExtension)) * 1000003;
        String json = this.sourceExtensionJsonProto3;
        int jsonHash = (extensionHash ^ (json == null ? 0 : json.hashCode())) * 1000003;
        long offsetSeconds = this.timezoneOffsetSeconds;
        // The xor operands are swapped relative to the other longs, but xor is symmetric, so the
        // fold is the same.
        int offsetHash = (jsonHash ^ ((int) ((offsetSeconds >>> 32) ^ offsetSeconds))) * 1000003;
        NetworkConnectionInfo info = this.networkConnectionInfo;
        // A null field contributes 0 at its step, matching equals, where two nulls are equal.
        return offsetHash ^ (info == null ? 0 : info.hashCode());
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the byte contents, so two equal values also print the same.
        return "LogEvent{eventTimeMs=" + this.eventTimeMs + ", eventCode=" + this.eventCode + ", eventUptimeMs=" + this.eventUptimeMs + ", sourceExtension=" + Arrays.toString(this.sourceExtension) + ", sourceExtensionJsonProto3=" + this.sourceExtensionJsonProto3 + ", timezoneOffsetSeconds=" + this.timezoneOffsetSeconds + ", networkConnectionInfo=" + this.networkConnectionInfo + "}";
    }
}
