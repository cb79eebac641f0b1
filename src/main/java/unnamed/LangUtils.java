package unnamed;

import java.util.Objects;

/** Small checks that the app's Java classes share. */
public final class LangUtils {
    private LangUtils() {}

    /** Fails with the parameter's name when a value given as non-null is null. */
    public static void checkParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static String prefixed(Object value, String prefix) {
        return prefix + value;
    }

    /** True for the AssertionError some Android versions throw from a socket's getsockname. */
    public static boolean isIoRelatedAssertion(AssertionError error) {
        return error.getCause() != null && error.getMessage() != null && error.getMessage().contains("getsockname failed");
    }
}
