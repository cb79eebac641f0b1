package unnamed;

import androidx.core.content.ContextCompat;

/** ContextCompat under the name RoutePlanAdapter uses (getColor). */
public final class ContextColors extends ContextCompat {
}
