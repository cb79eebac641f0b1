/*
 * Screens implement these callbacks, and the list's click listeners forward each tap to one of
 * them.
 */
package unnamed;

/** What the saved address list's rows ask their screen for. */
public interface AddressListListener {
    void onAddAddress(UserAddressType type);

    void onAddressClick(SavedAddress address);

    void onDeleteAddress(SavedAddress address);
}
