package unnamed;

/** LangUtils under the name RoutePlanAdapter uses. */
public final class Checks extends LangUtils {
}
