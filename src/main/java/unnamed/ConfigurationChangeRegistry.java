/*
 * Lets callers add and remove consumers of a Configuration, building on the androidx
 * OnConfigurationChangedProvider contract.
 */
package unnamed;

import android.content.res.Configuration;

import androidx.core.content.OnConfigurationChangedProvider;
import androidx.core.util.Consumer;

public interface ConfigurationChangeRegistry extends OnConfigurationChangedProvider {
    void addOnConfigurationChangedListener(Consumer<Configuration> callback);

    void removeOnConfigurationChangedListener(Consumer<Configuration> callback);
}
