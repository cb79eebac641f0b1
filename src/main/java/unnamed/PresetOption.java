/*
 * Three distinct shared instances of Preset, built once when the class is initialised. They
 * declare no fields of their own, so only their identity tells them apart.
 */
package unnamed;

public final class PresetOption extends Preset {
    public static final PresetOption PRIMARY;
    public static final PresetOption SECONDARY;
    public static final PresetOption TERTIARY;

    static {
        PRIMARY = new PresetOption();
        SECONDARY = new PresetOption();
        TERTIARY = new PresetOption();
    }
}
