package unnamed;

/**
 * Supplies the default factory and creation extras for building view models.
 */
public interface DefaultViewModelOwner {
    ViewModelCreationExtras getDefaultViewModelCreationExtras();

    ViewModelFactory getDefaultViewModelProviderFactory();
}
