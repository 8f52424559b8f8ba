/*
 * Lists pickup stations as cards in a RecyclerView. A Builder supplies the stations, a
 * region-and-city suffix for addresses and an initially selected index. A Boolean list read by
 * adapter position marks the selected station, whose card gets a "selected" button text, a fixed
 * background colour and the activated state. Tapping either the card or its button updates the
 * selection list and then calls the registered IItemClickListener with the position and the tapped
 * view.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.PickUpStationCard;
import pt.rocket.view.objects.PickUpStation;

public class PickUpStationRecyclerAdapter extends RecyclerView.Adapter<PickUpStationRecyclerAdapter.ViewHolder> {
    private final ArrayList<PickUpStation> mPickUpStastions;
    private IItemClickListener mOnItemClickListener;
    private final Context mContext;
    /**
     * Read by position in onBindViewHolder, so it needs an entry for every station index.
     */
    private final List<Boolean> mSelectedList = new ArrayList<>();
    /**
     * Appended to every address line, after the address and optional place.
     */
    private final String regionAndCity;


    public PickUpStationRecyclerAdapter(Context context, final Builder builder) {
        this.mContext = context;
        this.mPickUpStastions = builder.getPickUpStations();
        this.regionAndCity = builder.getRegionAndCity();
        // Must come after mPickUpStastions is assigned, since setSelectedPosition counts the
        // stations; if setSelectedStation was never called, the builder's int defaults to 0, so
        // the first station is marked.
        setSelectedPosition(builder.mSlectedStation);
    }

    /**
     * Appends one false per station, then inserts true at position, shifting later entries right;
     * for example, with 3 stations and position 1, an empty list becomes [false, true, false,
     * false]. A position above the list size throws IndexOutOfBoundsException.
     */
    public void setSelectedPosition(int position) {
        final int count = getItemCount();
        for (int i = 0; i < count; i++) {
            mSelectedList.add(i, false);
        }

        // -1 means no station selected
        if (position != -1) {
            mSelectedList.add(position, true);
        }
    }

    @Override
    public PickUpStationRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkout_pick_up_station_list_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PickUpStation item = mPickUpStastions.get(position);

        holder.mPickUpCard.setPickUpName(item.getName());

        // With a place, the line reads "address, place, regionAndCity"; with an empty place, it
        // reads "address, regionAndCity". getPlace must not return null.
        if (!item.getPlace().isEmpty()) {
            holder.mPickUpCard.setPickUpAddress(item.getAddress() + ", " + item.getPlace() + ", " + regionAndCity);
        } else {
            holder.mPickUpCard.setPickUpAddress(item.getAddress() + ", " + regionAndCity);
        }

        holder.mPickUpCard.setPickUpAvaiable(item.getEstimationTime());
        holder.mPickUpCard.setPickUpOpeningHours(item.getOpening_hours());
        holder.mPickUpCard.setPickUpPhone(item.getPhone());
        // Prefixes the estimated fee with the localized "from" string and a space.
        holder.mPickUpCard.setPickUpShippingFee(mContext.getResources().getString(R.string.STRING_MYPURCHASE_DETAILS_FROM)
                + " " + item.getEstimationFee());

        // The selected row's button text, colour and activated state are changed; other rows get
        // the holder's original button text and background back.
        if (mSelectedList.get(position)) {
            holder.mPickUpActionButton.setText(R.string.STRING_PICKUP_STATION_SELECTED_BUTTON);
            holder.mPickUpActionButton.setBackgroundDrawable(new ColorDrawable(0xFFE0E0E0));

            holder.mItemView.setActivated(true);
        } else {
            holder.mPickUpActionButton.setText(holder.mDefaultButtonText);
            holder.mPickUpActionButton.setBackgroundDrawable(holder.mDefaultButtonBackground);

            holder.mItemView.setActivated(false);
        }
    }

    @Override
    public int getItemCount() {
        return mPickUpStastions.size();
    }

    public void setOnItemClickListener(IItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface IItemClickListener {
        void onItemClick(final int position, final View view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final PickUpStationCard mPickUpCard;
        public final View mItemView;
        private final CustomButton mPickUpActionButton;
        private final CharSequence mDefaultButtonText;
        private final Drawable mDefaultButtonBackground;

        public ViewHolder(View v) {
            super(v);
            mPickUpCard = (PickUpStationCard) v.findViewById(R.id.pik_up_station_card);
            mPickUpActionButton = (CustomButton) v.findViewById(R.id.pick_up_station_button);
            mDefaultButtonText = mPickUpActionButton.getText();
            mDefaultButtonBackground = mPickUpActionButton.getBackground();
            // The button and the whole card share this holder's onClick, so both trigger the same
            // selection path.
            mPickUpActionButton.setOnClickListener(this);
            mItemView = v;
            mItemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Notify the listener that a new item has been selected.
            setSelectedPosition(getAdapterPosition());
            // The listener must be registered before the first tap, because it is called without a
            // null check; the selection list is updated first, so the listener sees the new state.
            mOnItemClickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    /**
     * Collects the values the adapter constructor reads; each setter returns the builder so calls
     * can be chained before build.
     */
    public static class Builder {
        private ArrayList<PickUpStation> mPickUpStations;
        private String mRegionAndCity;
        private int mSlectedStation;

        public Builder() {

        }

        public Builder setRegionAndCity(String regionAndCity) {
            this.mRegionAndCity = regionAndCity;
            return this;
        }

        public String getRegionAndCity() {
            return mRegionAndCity;
        }

        public ArrayList<PickUpStation> getPickUpStations() {
            return mPickUpStations;
        }

        /**
         * The context is passed here rather than to the builder's constructor, and the adapter
         * uses it to resolve the shipping-fee prefix string.
         */
        public PickUpStationRecyclerAdapter build(Context context) {
            return new PickUpStationRecyclerAdapter(context, this);
        }

        public Builder withDataSet(final ArrayList<PickUpStation> stations) {
            this.mPickUpStations = stations;
            return this;
        }

        public Builder setSelectedStation(final int position) {
            this.mSlectedStation = position;
            return this;
        }
    }
}
