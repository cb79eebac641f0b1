package unnamed;

/** The app's null and equality checks (also reached as Checks). */
public class LangUtils {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Throws NullPointerException naming the parameter when value is null. */
    public static void checkParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNullParameter(Object value, String name) {
        checkParam(value, name);
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /** prefix followed by value, as text. */
    public static StringBuilder prefixed(long value, String prefix) {
        return new StringBuilder(prefix).append(value);
    }

    /** An AssertionError that Android raises for a failed socket call (getsockname). */
    public static boolean isIoRelatedAssertion(AssertionError e) {
        return e.getCause() != null && e.getMessage() != null && e.getMessage().contains("getsockname failed");
    }
}
