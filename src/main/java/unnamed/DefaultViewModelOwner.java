/*
 * Supplies the default ViewModelProvider.Factory and its CreationExtras, as in the androidx
 * HasDefaultViewModelProviderFactory contract.
 */
package unnamed;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

public interface DefaultViewModelOwner extends HasDefaultViewModelProviderFactory {
    CreationExtras getDefaultViewModelCreationExtras();

    ViewModelProvider.Factory getDefaultViewModelProviderFactory();
}
