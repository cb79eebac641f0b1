/*
 * Supplies the pieces of the saved-address list: binding holders for the add and saved rows, view
 * holders that wrap them, and click listeners that turn taps into AddressListListener calls. Each
 * listener is built per row with the value it needs (a slot, a code or a type string) and maps
 * that value to one callback. The listeners read adapter.listener when the tap happens, not when
 * they are built. So replacing the adapter's listener later redirects taps on rows that are
 * already bound.
 */
package unnamed;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textview.MaterialTextView;

/** An add row of item_add_address_list: its title. */
final class SimpleItemBinding {
    final ConstraintLayout root;
    final ConstraintLayout container;
    final MaterialTextView title;

    SimpleItemBinding(ConstraintLayout root, ConstraintLayout container, MaterialTextView title, int layout) {
        this.root = root;
        this.container = container;
        this.title = title;
    }
}

/** A saved address row of item_saved_address_list: label and title texts and the delete button. */
final class ItemBinding {
    final View root;
    final View container;
    final View actionButton;
    final View primaryText;
    final View secondaryText;

    ItemBinding(View root, View container, View actionButton, View icon, View primaryText, View secondaryText, int layout) {
        this.root = root;
        this.container = container;
        this.actionButton = actionButton;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }
}

final class AddAddressViewHolder extends RecyclerViewHolder {
    final SimpleItemBinding binding;

    AddAddressViewHolder(SimpleItemBinding binding) {
        // Passing binding.root makes the row's root view this holder's item view.
        super(binding.root);
        this.binding = binding;
    }
}

final class SavedAddressViewHolder extends RecyclerViewHolder {
    final ItemBinding binding;

    SavedAddressViewHolder(ItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}

/** An add row for Home (0) or Workplace (1). */
final class AddNewAddressClickListener implements View.OnClickListener {
    final AddressListAdapter adapter;
    final int slot;

    AddNewAddressClickListener(AddressListAdapter adapter, int slot) {
        this.adapter = adapter;
        this.slot = slot;
    }

    @Override
    public void onClick(View view) {
        // Only slot 0 means HOME. Every other value, 1 or anything else, gives WORK.
        adapter.listener.onAddAddress(slot == 0 ? UserAddressType.HOME : UserAddressType.WORK);
    }
}

/** A saved address row: an even code is the row (choose it), an odd one its delete button. */
final class AddressClickListener implements View.OnClickListener {
    final AddressListAdapter adapter;
    final SavedAddress item;
    final int code;

    AddressClickListener(AddressListAdapter adapter, SavedAddress item, int code) {
        this.adapter = adapter;
        this.item = item;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        // Java's % keeps the sign of the code, so a negative odd code gives -1, and both 1 and -1
        // take the delete branch. For code 4, 4 % 2 is 0 and the row is chosen; for code 3, the
        // address is deleted.
        if (code % 2 == 0) {
            adapter.listener.onAddressClick(item);
        } else {
            adapter.listener.onDeleteAddress(item);
        }
    }
}

/** The add row for an address of the given type ("Home", "Workplace", else Other). */
final class IndexedClickListener implements View.OnClickListener {
    final int index;
    final String type;
    final AddressListAdapter adapter;

    IndexedClickListener(int index, String type, AddressListAdapter adapter) {
        this.index = index;
        this.type = type;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // Matching is exact and case-sensitive, so null or any other string, "home" included,
        // yields OTHER.
        UserAddressType addressType = "Home".equals(type) ? UserAddressType.HOME
                : "Workplace".equals(type) ? UserAddressType.WORK : UserAddressType.OTHER;
        adapter.listener.onAddAddress(addressType);
    }
}
