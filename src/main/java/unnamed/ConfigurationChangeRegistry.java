package unnamed;

/**
 * Registers and unregisters callbacks for configuration changes.
 */
public interface ConfigurationChangeRegistry {
    void addOnConfigurationChangedListener(ValueConsumer callback);

    void removeOnConfigurationChangedListener(ValueConsumer callback);
}
