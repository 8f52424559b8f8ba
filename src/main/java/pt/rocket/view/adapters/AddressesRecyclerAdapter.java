package pt.rocket.view.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.components.AddressCard;
import pt.rocket.view.objects.Address;

/**
 * The customer's addresses as a row of address cards (checkout); the selected one is marked. A tap
 * on a card reaches the IItemClickListener with its position.
 */
public class AddressesRecyclerAdapter extends RecyclerView.Adapter<AddressesRecyclerAdapter.AddressHolder> {

    public interface IItemClickListener {
        void onItemClick(int position, View v);
    }

    private final BaseActivity mActivity;
    private final ArrayList<Address> mAddresses;
    private IItemClickListener mListener;
    private int mSelectedPosition = -1;

    private AddressesRecyclerAdapter(Builder builder, BaseActivity activity) {
        mActivity = activity;
        mAddresses = builder.mDataSet;
        mListener = builder.mListener;
    }

    public void setOnItemClickListener(IItemClickListener listener) {
        mListener = listener;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    class AddressHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final AddressCard mCard;

        AddressHolder(AddressCard card) {
            super(card);
            mCard = card;
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(getAdapterPosition(), v);
            }
        }
    }

    @Override
    public AddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressCard card = new AddressCard(mActivity);
        int width = (int) (240 * mActivity.getResources().getDisplayMetrics().density);
        card.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressHolder(card);
    }

    @Override
    public void onBindViewHolder(AddressHolder holder, int position) {
        Address address = mAddresses.get(position);
        AddressCard card = holder.mCard;
        card.setAddressType(address.getAddressTitle(mActivity));
        card.setAddressName(address.getFirstName() + " " + address.getLastName());
        card.setStreetLine1(address.getAddress1());
        card.setStreetLine2(address.getAddress2());
        card.setCityPostal(TextUtils.join(" ", new String[]{nonNull(address.getCity()), nonNull(address.getPostcode())}).trim());
        card.setPhoneNumber(address.getPhone());
        card.setSelected(position == mSelectedPosition);
        // a tint marks the selected card, whatever the card's own background
        card.setBackgroundColor(position == mSelectedPosition ? 0x1F000000 : 0x00000000);
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    @Override
    public int getItemCount() {
        return mAddresses.size();
    }

    public static class Builder {
        private ArrayList<Address> mDataSet = new ArrayList<>();
        private IItemClickListener mListener;

        public Builder withDataSet(ArrayList<Address> dataSet) {
            mDataSet = dataSet;
            return this;
        }

        public Builder withOnClickListener(IItemClickListener listener) {
            mListener = listener;
            return this;
        }

        public AddressesRecyclerAdapter build(BaseActivity activity) {
            return new AddressesRecyclerAdapter(this, activity);
        }
    }
}
