/*
 * Lists a user's addresses in one of two modes fixed at construction. In selection mode each row
 * shows a checkbox and one row is checked; in maintenance mode each row shows an overflow button.
 * Tapping the overflow stores the row's address and opens a popup with edit and delete entries,
 * and the chosen entry goes to the IAddressMaintnanceClickListener with the address and its
 * current position. The constructor passes the same list to ArrayAdapter that it keeps in
 * mAddressList, so getItem, add and setSelectedById all work on one list.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.objects.Address;
import pt.rocket.view.utils.popup.CustomPopupMenu;

public class MyAccountAddressesAdapter extends ArrayAdapter<Address> {

    /** The inflater */
    private final LayoutInflater mInflater;
    /** List of addresses. */
    private final List<Address> mAddressList;
    /** Interface for address maintenance click events. */
    private IAddressMaintnanceClickListener mAddressMaintnanceClickListener;
    /** Selected adddress for which the action will be taken place. */
    private Address mSelectedAddress;
    /** Defines if selection is enabled or not. */
    private Boolean mSelectionActive = false;
    /** Selected position. */
    private int mSelectedPosition;

    public MyAccountAddressesAdapter(final Context context, final List<Address> data,
            final Boolean isSelectionActive) {
        super(context, 0, data);

        // Sets the inflater.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAddressList = data;
        // Must not be null, because fillItem unboxes this Boolean on every bind.
        mSelectionActive = isSelectionActive;
    }

    /**
     * Scans every row and keeps the last match, so with duplicate ids the later row wins. If no id
     * matches, the earlier position stays; it is 0 until first set, so the first row is checked by
     * default.
     */
    public void setSelectedById(final int id) {
        final int count = getCount();

        for (int i = 0; i < count; i++) {
            if (mAddressList.get(i).getId() == id) {
                mSelectedPosition = i;
            }
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        AddressItem addressItem;
        View view = convertView;

        // A new row gets its holder and its overflow click listener only once; recycled rows take
        // the holder back from the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.my_account_addresses_item, parent, false);
            addressItem = getItemObjects(view);
            view.setTag(addressItem);
        } else {
            addressItem = (AddressItem) view.getTag();
        }

        fillItem(addressItem, position);

        return view;
    }

    /**
     * @see android.widget.ArrayAdapter#addAll(java.util.Collection)
     */
    @Override
    public void addAll(final @NonNull Collection<? extends Address> collection) {
        // Under ArrayAdapter's default notify-on-change setting each add() already refreshes, so
        // the last call is one more refresh. The items also appear in mAddressList, since that is
        // the adapter's own list.
        for (final Address address : collection) {
            add(address);
        }
        notifyDataSetChanged();
    }

    /**
     * Set the interface for the address maintenance.
     * 
     * @param listener The interface implementation.
     */
    public void setAddressMaintnanceClickListener(final IAddressMaintnanceClickListener listener) {
        mAddressMaintnanceClickListener = listener;
    }

    /**
     * Set all the item objects fields.
     * 
     * @param view The parent view.
     */
    private AddressItem getItemObjects(final View view) {
        final AddressItem item = new AddressItem();
        item.mAddressTitle = (TextView) view.findViewById(R.id.addresses_title_text);
        item.mAddress = (TextView) view.findViewById(R.id.addresses_address_text);
        item.mOverflow = view.findViewById(R.id.profile_follower_overflow);
        // Field initializers run before the constructor body, so this listener is already assigned
        // here even though it is declared further down.
        item.mOverflow.setOnClickListener(mOnClickListener);
        item.mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_item);
        return item;
    }

    /**
     * This method will fill the objects with data.
     * 
     * @param item the item containing its fields
     * @param position the position of the item to be filled.
     */
    private void fillItem(final AddressItem item, final int position) {
        // Get item from adapter
        final Address address = getItem(position);
        // Set title
        item.mAddressTitle.setText(address.getAddressTitle(getContext()));
        // Sets the address.
        item.mAddress.setText(address.getAddress1() + " " + address.getAddress2());

        // Enables or disables the selection menu option. On click Listener only
        // set for the case if is not active.
        if (mSelectionActive) {
            item.mOverflow.setVisibility(View.GONE);
            item.mCheckBox.setVisibility(View.VISIBLE);

            // Only the row whose position equals mSelectedPosition is checked; after
            // setSelectedById matched index 2, only the third row shows a tick.
            if (mSelectedPosition == position) {
                item.mCheckBox.setChecked(true);
            } else {
                item.mCheckBox.setChecked(false);
            }

        } else {
            // In maintenance mode the overflow keeps its row position in the tag, set again on
            // each bind because recycled rows change position. The click listener needs this tag
            // to be an Integer.
            item.mOverflow.setVisibility(View.VISIBLE);
            item.mCheckBox.setVisibility(View.GONE);
            // Overflow listener
            item.mOverflow.setTag(Integer.valueOf(position));
        }
    }

    /**
     * The oncliklistener listener that will handle every click on view.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        // Stores the tapped row's address so the menu callback, which runs later, knows what to
        // act on; a newer tap replaces it.
        @Override
        public void onClick(final View view) {
            // Takes the address item and sets it as the selected address.
            mSelectedAddress = getItem((Integer) view.getTag());

            // Creates a popup menu.
            final CustomPopupMenu popup = new CustomPopupMenu(getContext(), view);
            popup.getMenuInflater().inflate(R.menu.menu_addresses, popup.getMenu());

            // Shows the edit and delete options.
            popup.getMenu().getItem(0).setVisible(true);
            // Items 0 and 1 are made visible whatever the menu resource says about them.
            popup.getMenu().getItem(1).setVisible(true);

            popup.setOnMenuItemClickListener(mOnMenuItemClickListener);
            popup.show();

        }
    };

    /**
     * OnMenuItemClickListener that will handle every click on view.
     */
    private final CustomPopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new CustomPopupMenu.OnMenuItemClickListener() {

        // With no listener the click is reported as not handled and nothing refreshes; with one,
        // every entry counts as handled. getPosition looks the stored address up again, so the
        // index is current if the list changed after the tap, and it is -1 if the address is no
        // longer there.
        @Override
        public boolean onMenuItemClick(final MenuItem menuItem) {

            boolean result = false;
            // Sets the listener in case it was initialized.
            if (null != mAddressMaintnanceClickListener) {

                if (R.id.addresses_edit_address == menuItem.getItemId()) {
                    mAddressMaintnanceClickListener.onEdit(getPosition(mSelectedAddress),
                            mSelectedAddress);

                } else if (R.id.addresses_delete_address == menuItem.getItemId()) {
                    mAddressMaintnanceClickListener.onDelete(getPosition(mSelectedAddress),
                            mSelectedAddress);
                }

                // it was handled.
                result = true;

                // Refreshes the list.
                notifyDataSetChanged();
            }
            return result;
        }
    };

    //
    // Cache class
    //
    private static class AddressItem {
        TextView mAddressTitle;
        TextView mAddress;
        View mOverflow;
        CheckBox mCheckBox;
    }

    /**
     * Interface for the menu actions.
     */
    public interface IAddressMaintnanceClickListener {

        /**
         * Callback for the Edit selection.
         * 
         * @param position The position of the item selected.
         * @param address The address that is selected.
         */
        public void onEdit(final int position, final Address address);

        /**
         * Callback for the Delete selection.
         * 
         * @param position The position of the item selected.
         * @param address The address that is selected.
         */
        public void onDelete(final int position, final Address address);
    }
}
