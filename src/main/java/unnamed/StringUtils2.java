package unnamed;

import kotlin.text.StringsKt;

/** Text search as Kotlin's String.indexOf does it; mask is the unused default-argument mask. */
public final class StringUtils2 {
    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }
}
