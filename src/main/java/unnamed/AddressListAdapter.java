/*
 * Shows saved addresses as fixed slots. Position 0 holds Home, either the saved address or an
 * "add" row, and position 1 holds Workplace the same way. Each "Other" address follows from
 * position 2, with one "add" row after the last of them. getItemCount, getItemViewType and
 * onBindViewHolder each rescan addressList on every call, so they agree only while the list stays
 * unchanged between calls. onCreateViewHolder turns the view type into one of two layouts. Clicks
 * go to click-listener objects that get this adapter, the item where there is one, and a fixed
 * code for each slot.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evsaro.coreapp.R;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AddressListAdapter extends BaseStepAdapter {
    /**
     * The caller's list is kept by reference, so changes the caller makes show up at the next
     * count or bind. Elements are read as SavedAddress.
     */
    public final ArrayList addressList;
    /**
     * Unlike addressList, this is not null-checked.
     */
    public final AddressListListener listener;
    /**
     * Index of the "Other" address bound last: position - 2, as getItemViewType maps it.
     */
    public int otherAddressIndex;

    public AddressListAdapter(ArrayList addressList, AddressListListener listener) {
        Intrinsics.checkNotNullParameter(addressList, "addressList");
        this.addressList = addressList;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        ArrayList<SavedAddress> arrayList = this.addressList;
        // Collecting the types into a set drops duplicates, so a type counts as present once
        // however many entries carry it.
        ArrayList types = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        for (SavedAddress address : arrayList) {
            types.add(address.getType());
        }
        Set typeSet = CollectionsKt.toSet(types);
        // Each of Home and Workplace that has no saved entry adds one "add" row to the count.
        Iterable iterable = CollectionsKt.listOf(new String[]{"Home", "Workplace"});
        int missingCount;
        // The empty-collection shortcut cannot be taken for this fixed two-element list, so the
        // loop below always runs.
        if ((iterable instanceof Collection) && ((Collection) iterable).isEmpty()) {
            missingCount = 0;
        } else {
            missingCount = 0;
            for (Object obj : iterable) {
                String it = (String) obj;
                if (!typeSet.contains(it) && ++missingCount < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        int otherCount;
        // Counts entries whose type is exactly "Other", using the null-safe Intrinsics.areEqual.
        if (arrayList.isEmpty()) {
            otherCount = 0;
        } else {
            Iterator iterator = arrayList.iterator();
            otherCount = 0;
            while (iterator.hasNext()) {
                String type = ((SavedAddress) iterator.next()).getType();
                if (Intrinsics.areEqual(type, "Other") && ++otherCount < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        // An "add" row is shown while fewer than three "Other" addresses exist.
        int addOtherRow = 3 - otherCount <= 0 ? 0 : 1;
        // Take Home plus two Others: size 3, missingCount 1 for Workplace, and addOtherRow 1
        // because 2 < 3, giving 5 rows. This count matches the slots getItemViewType hands out
        // when the list holds at most one Home, at most one Workplace, and otherwise only Other
        // entries.
        return arrayList.size() + missingCount + addOtherRow;
    }

    @Override
    public final int getItemViewType(int position) {
        ArrayList arrayList = this.addressList;
        // Only the first Home entry is kept. Only its presence decides the type of position 0.
        SavedAddress home = null;
        for (Object obj : arrayList) {
            if (Intrinsics.areEqual(((SavedAddress) obj).getType(), "Home")) {
                home = (SavedAddress) obj;
                break;
            }
        }
        SavedAddress workplace = null;
        for (Object obj : arrayList) {
            if (Intrinsics.areEqual(((SavedAddress) obj).getType(), "Workplace")) {
                workplace = (SavedAddress) obj;
                break;
            }
        }
        // Other entries stay in list order, so "Other" row n always maps to the nth Other in
        // addressList.
        ArrayList others = new ArrayList();
        for (Object obj : arrayList) {
            SavedAddress address = (SavedAddress) obj;
            if (CollectionsKt.contains(CollectionsKt.listOf("Other"), address.getType())) {
                others.add(obj);
            }
        }
        // The view types are: 0 add Home, 1 saved Home, 2 add Workplace, 3 saved Workplace, 5 the
        // Other at index position - 2, and 4 for any later position. In the five-row example,
        // positions 2 and 3 give 5, because indexes 0 and 1 are under 2, and position 4 gives 4.
        if (position != 0) {
            if (position != 1) {
                return position - 2 < others.size() ? 5 : 4;
            }
            if (workplace != null) {
                return 3;
            }
            return 2;
        }
        if (home != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Binding switches on the type kept in the holder rather than recomputing it from
        // position.
        int viewType = holder.viewType;
        ArrayList arrayList = this.addressList;
        Object found = null;
        switch (viewType) {
            case 0: {
                SimpleItemBinding binding = ((AddAddressViewHolder) holder).binding;
                binding.title.setText(binding.root.getContext().getString(R.string.add_new_home_address));
                // The second argument tells the click listener which kind of address to add: 0
                // here for Home, 1 for Workplace below.
                binding.container.setOnClickListener(new AddNewAddressClickListener(this, 0));
                return;
            }
            case 1: {
                SavedAddressViewHolder savedHolder = (SavedAddressViewHolder) holder;
                for (Object obj : arrayList) {
                    if (Intrinsics.areEqual(((SavedAddress) obj).getType(), "Home")) {
                        found = obj;
                        break;
                    }
                }
                // Throws if no Home entry exists. Type 1 is only handed out when getItemViewType
                // found one, so this holds while the list is unchanged.
                Intrinsics.checkNotNull(found);
                SavedAddress item = (SavedAddress) found;
                ItemBinding binding = savedHolder.binding;
                ((MaterialTextView) binding.primaryText).setText(item.getTitle());
                ((MaterialTextView) binding.secondaryText).setText(item.getDescription());
                // The row body and the action button get separate codes, 0 and 1, so the listener
                // can tell a tap on the row from a tap on the button. Workplace uses 2 and 3, and
                // Other uses 4 and 5.
                binding.container.setOnClickListener(new AddressClickListener(this, item, 0));
                binding.actionButton.setOnClickListener(new AddressClickListener(this, item, 1));
                return;
            }
            case 2: {
                SimpleItemBinding binding = ((AddAddressViewHolder) holder).binding;
                binding.title.setText(binding.root.getContext().getString(R.string.add_new_work_address));
                binding.container.setOnClickListener(new AddNewAddressClickListener(this, 1));
                return;
            }
            case 3: {
                SavedAddressViewHolder savedHolder = (SavedAddressViewHolder) holder;
                for (Object obj : arrayList) {
                    if (Intrinsics.areEqual(((SavedAddress) obj).getType(), "Workplace")) {
                        found = obj;
                        break;
                    }
                }
                Intrinsics.checkNotNull(found);
                SavedAddress item = (SavedAddress) found;
                ItemBinding binding = savedHolder.binding;
                ((MaterialTextView) binding.primaryText).setText(item.getTitle());
                ((MaterialTextView) binding.secondaryText).setText(item.getDescription());
                binding.container.setOnClickListener(new AddressClickListener(this, item, 2));
                binding.actionButton.setOnClickListener(new AddressClickListener(this, item, 3));
                return;
            }
            case 4: {
                SimpleItemBinding binding = ((AddAddressViewHolder) holder).binding;
                binding.title.setText(binding.root.getContext().getString(R.string.add_new_address));
                // The first candidate type not yet used is picked. With "Other" as the only
                // candidate, the type is "Other" whether or not one exists, through the fallback
                // below.
                List candidates = CollectionsKt.listOf("Other");
                ArrayList types = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                for (Object obj : arrayList) {
                    types.add(((SavedAddress) obj).getType());
                }
                Set typeSet = CollectionsKt.toSet(types);
                for (Object candidate : candidates) {
                    if (!typeSet.contains(candidate)) {
                        found = candidate;
                        break;
                    }
                }
                String type = (String) found;
                if (type == null) {
                    type = "Other";
                }
                // The fixed first argument, 17, is passed unchanged. The chosen type and this
                // adapter go along with it.
                binding.container.setOnClickListener(new IndexedClickListener(17, type, this));
                return;
            }
            case 5: {
                SavedAddressViewHolder savedHolder = (SavedAddressViewHolder) holder;
                ArrayList others = new ArrayList();
                for (Object obj : arrayList) {
                    if (Intrinsics.areEqual(((SavedAddress) obj).getType(), "Other")) {
                        others.add(obj);
                    }
                }
                // position - 2 mirrors the index rule in getItemViewType.
                this.otherAddressIndex = position - 2;
                // Throws IndexOutOfBoundsException if Other entries were removed after the view
                // type was computed.
                SavedAddress item = (SavedAddress) others.get(this.otherAddressIndex);
                ItemBinding binding = savedHolder.binding;
                ((MaterialTextView) binding.primaryText).setText(item.getTitle());
                ((MaterialTextView) binding.secondaryText).setText(item.getDescription());
                binding.container.setOnClickListener(new AddressClickListener(this, item, 4));
                binding.actionButton.setOnClickListener(new AddressClickListener(this, item, 5));
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final RecyclerViewHolder onCreateViewHolder(RecyclerView recyclerView, int viewType) {
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        // Types 1, 3 and 5 show a saved address and get the saved-address layout. Every other
        // value, including an unknown one, gets the "add" layout.
        if (viewType != 1 && viewType != 3 && viewType != 5) {
            View inflate = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_add_address_list, recyclerView, false);
            ConstraintLayout constraintLayout = (ConstraintLayout) inflate;
            // missingId always names the view being looked up, so the exception reports the first
            // one not found. item_icon is only checked for presence and is not kept in the
            // binding.
            int missingId = R.id.item_icon;
            if (ViewLookup.findChildViewById(missingId, inflate) != null) {
                missingId = R.id.item_title;
                MaterialTextView materialTextView = (MaterialTextView) ViewLookup.findChildViewById(missingId, inflate);
                if (materialTextView != null) {
                    SimpleItemBinding binding = new SimpleItemBinding(constraintLayout, constraintLayout, materialTextView, 0);
                    return new AddAddressViewHolder(binding);
                }
            }
            // Reached when either required view is absent from the inflated layout.
            // getResourceName turns the id into a readable name for the message.
            throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(missingId)));
        }
        View inflate = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_saved_address_list, recyclerView, false);
        ConstraintLayout constraintLayout = (ConstraintLayout) inflate;
        // All four views, the delete button, icon, label and title, must be present. Otherwise the
        // same exception names the first one missing.
        int missingId = R.id.delete_button;
        AppCompatImageButton appCompatImageButton = (AppCompatImageButton) ViewLookup.findChildViewById(missingId, inflate);
        if (appCompatImageButton != null) {
            missingId = R.id.item_icon;
            AppCompatImageView appCompatImageView = (AppCompatImageView) ViewLookup.findChildViewById(missingId, inflate);
            if (appCompatImageView != null) {
                missingId = R.id.item_label;
                MaterialTextView labelView = (MaterialTextView) ViewLookup.findChildViewById(missingId, inflate);
                if (labelView != null) {
                    missingId = R.id.item_title;
                    MaterialTextView titleView = (MaterialTextView) ViewLookup.findChildViewById(missingId, inflate);
                    if (titleView != null) {
                        ItemBinding binding = new ItemBinding(constraintLayout, constraintLayout, appCompatImageButton, appCompatImageView, labelView, titleView, 13);
                        return new SavedAddressViewHolder(binding);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(missingId)));
    }
}
