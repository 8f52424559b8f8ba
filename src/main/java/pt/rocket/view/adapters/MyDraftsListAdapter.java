/*
 * Shows draft listings as a single-column list or as a grid, each card with the first photo, name,
 * price and an action spinner. The listing type fixes the layout and the column count at
 * construction, and items arrive later through add or addAll. Each bind builds a new
 * MyOrdersActionAdapter from one of two action lists, chosen by whether the draft validates, and
 * puts it on the card's spinner. The spinner can't be tapped directly: a tap on its container
 * opens it, and a chosen action goes to the IOnActionClickListener with the draft, after which the
 * spinner goes back to position 0.
 */
package pt.rocket.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.RocketImageLoader;

/**
 * This is the adapter for the drafts list view.
 */
public class MyDraftsListAdapter extends ArrayAdapter<ListingItem> {

    /** The type listing that this view adapter will be holding. */
    private final ListingType mListingType;

    /** The listener for every click on the action button. */
    private MyListingsAdapter.IOnActionClickListener mOnActionClickListener;

    /** The number of columns that the grid view will show. */
    private final int mNumberColumns;

    /** The actions list for complete drafts. */
    private final ArrayList<OrderAction> mDraftActionsWithPreview;

    /** The actions list for incomplete drafts. */
    private final ArrayList<OrderAction> mDraftActions;

    /** The inflater. */
    private final LayoutInflater mInflater;

    /** The resource id for the layout. */
    private final int mLayoutId;

    /** The image view width. */
    private final int mImageWidth;

    /**
     * This is the product view adapter constructor.
     * 
     * @param context The context.
     * @param actionsIncomplete My orders actions for incomplete drafts.
     * @param actionsComplete My orders actions for complete drafts.
     * @param listingType the listing type.
     * @param layoutWidth The width of the layout that will be used to calculate the image width.
     */
    public MyDraftsListAdapter(final Context context, final ArrayList<OrderAction> actionsIncomplete,
            final ArrayList<OrderAction> actionsComplete, final ListingType listingType,
            final int layoutWidth) {
        // Uses ArrayAdapter's own empty list, so the adapter has no items until add or addAll is
        // called.
        super(context, 0);

        // Sets the inflater.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Sets the actions.
        mDraftActions = actionsIncomplete;
        mDraftActionsWithPreview = actionsComplete;

        // Creates a new oder action for the spinner.
        final OrderAction placeboAction = new OrderAction();
        placeboAction.setActionLabel("Placebo");

        mListingType = listingType;

        // Sets the number of columns.
        if (((BaseActivity) context).isTablet() && listingType == ListingType.GRID) {
            // Retrieves the number of columns, based on the layout.
            mNumberColumns = context.getResources().getInteger(R.integer.catalog_grid_num_columns);
        } else {
            // Phones, and tablets in LIST mode, use the enum position plus one: LIST gives 1
            // column and GRID gives 2. Tablets in GRID mode use the catalog_grid_num_columns
            // resource. The context has to be a BaseActivity or the cast above throws. With a
            // layout width of 1080 and 2 columns, integer division makes mImageWidth 540.
            mNumberColumns = listingType.ordinal() + 1;
        }

        // Calculates the width to enlarge for the size needed.
        mImageWidth = layoutWidth / mNumberColumns;

        // Sets the proper layout based on the list type.
        mLayoutId = (mListingType == ListingType.GRID) ? R.layout.catalog_grid_card_default
                : R.layout.my_listings_list_item_layout;

    }

    /**
     * ArrayAdapter has no addAll below API level 11, so there items are added one at a time, and
     * each add refreshes under the default notify-on-change setting.
     */
    @SuppressLint("NewApi")
    @Override
    public void addAll(final Collection<? extends ListingItem> collection) {
        // Check if implementation is Android 1x.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // api 1x does not have the addAll() method.
            for (final ListingItem item : collection) {
                add(item);
            }
        } else {
            // This works after API version 11.
            super.addAll(collection);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ItemHolder itemHolder;

        // createViewHolder stores the holder in the view's tag itself, so every recycled view
        // already carries an ItemHolder.
        if (null == convertView) {
            view = mInflater.inflate(mLayoutId, parent, false);
            itemHolder = createViewHolder(view);
        } else {
            itemHolder = (ItemHolder) view.getTag();
        }

        // Sets the item data into the view.
        setDraftViewItem(position, view, itemHolder);

        return view;
    }

    /**
     * @return The number of columns for the view.
     */
    public int getNumberColumns() {
        return mNumberColumns;
    }

    /**
     * Binds one card: image, action adapter, name, price, and the spinner's click and selection
     * wiring. A new MyOrdersActionAdapter is created on every bind.
     */
    private void setDraftViewItem(final int position, final View view, final ItemHolder itemHolder) {
        // Gets the item from the list.
        final ListingItem item = getItem(position);
        MyOrdersActionAdapter myOrderActionsAdapter;

        // First checks if there is an image to be set.
        if (null == item.getPhotosItemObject() || null == item.getPhotosItemObject().getPhotoItems()
                || item.getPhotosItemObject().getPhotoItems().isEmpty()) {
            // Hides the product image, show placeholder.
            itemHolder.mProductImage.setVisibility(View.GONE);
            // The placeholder is shown when the photo object, its photo list or the first entry is
            // missing. Otherwise the first photo's local file path goes to RocketImageLoader along
            // with the loader and placeholder views.
            itemHolder.mProductNoImageView.setVisibility(View.VISIBLE);
            itemHolder.mProgressLoader.setVisibility(View.GONE);
        } else {
            // Loads the images.
            RocketImageLoader.instance.loadImage(
                    item.getPhotosItemObject().getPhotoItems().get(0)
                            .getPhotoLocalFile().getAbsolutePath(), true, itemHolder.mProductImage,
                    itemHolder.mProgressLoader, itemHolder.mProductNoImageView, true);

            // Show product image.
            itemHolder.mProductImage.setVisibility(View.VISIBLE);
        }

        // Check list completeness.
        if (item.validate()) {
            // A draft that passes validate() gets the action list for complete drafts; any other
            // draft gets the list for incomplete ones.
            myOrderActionsAdapter = new MyOrdersActionAdapter(getContext(),
                    mDraftActionsWithPreview, 0);
        } else {
            myOrderActionsAdapter = new MyOrdersActionAdapter(getContext(), mDraftActions, 0);
        }
        // The draft is stored on the adapter so the selection callback can pass it on with the
        // chosen action.
        myOrderActionsAdapter.setProductItem(item);

        // Sets the product title.
        itemHolder.mProductName.setText(item.getName());

        // Sets the price.
        if (null != item.getMainPriceQualityObject()
                && null != item.getMainPriceQualityObject().getPrice()
                && item.getMainPriceQualityObject().getPrice() > 0) {
            // The price is written only when the price object and its value exist and the value is
            // above 0. It is formatted as currency from its double value.
            itemHolder.mProductPrice.setText(CurrencyFormatter.formatCurrency(item
                    .getMainPriceQualityObject().getPrice().doubleValue()));
        } else {
            itemHolder.mProductPrice.setText("");
        }

        // Sets the adapter for the spinner.
        itemHolder.mProductActions.setAdapter(myOrderActionsAdapter);

        // Sets the all the field objects to its representation state.
        itemHolder.mActionsContainer.setVisibility(View.VISIBLE);
        // The container, not the spinner, takes the tap. Its tag points to this card's spinner so
        // the shared listener knows which one to open, and the spinner is set non-clickable so
        // that it does not respond to taps of its own.
        itemHolder.mActionsContainer.setOnClickListener(mOnClickListener);
        itemHolder.mActionsContainer.setTag(itemHolder.mProductActions);
        itemHolder.mProductActions.setClickable(false);

        // Sets the listeners to the correct buttons
        itemHolder.mProductActions.setOnItemSelectedListener(mItemSelectedListener);
    }

    /**
     * Sets the interface that will handle the click on the action button.
     * 
     * @param listener The listener.
     */
    public void setOnActionClickListener(final MyListingsAdapter.IOnActionClickListener listener) {
        mOnActionClickListener = listener;
    }

    /**
     * My listings view holder for the listings list item layout.
     * 
     */
    private static class ItemHolder {
        ImageView mProductImage;
        View mProductNoImageView;
        View mProgressLoader;
        TextView mProductName;
        TextView mProductPrice;
        View mActionsContainer;
        CustomSpinner mProductActions;
    }

    /**
     * This method will take care the view hierarchy and create the view holder and his fields.
     * 
     * @param view The parent view.
     * @return The view holder created.
     */
    private static ItemHolder createViewHolder(final View view) {

        final ItemHolder itemHolder = new ItemHolder();

        itemHolder.mProductImage = (ImageView) view.findViewById(R.id.mylistings_item_image);
        itemHolder.mProductNoImageView = view.findViewById(R.id.catalog_product_no_image);
        itemHolder.mProgressLoader = view.findViewById(R.id.catalog_loading_progress);
        itemHolder.mProductName = (TextView) view.findViewById(R.id.catalog_product_name);
        itemHolder.mProductPrice = (TextView) view.findViewById(R.id.catalog_product_price);
        itemHolder.mActionsContainer = view.findViewById(R.id.catalog_item_actions_container);
        itemHolder.mProductActions = (CustomSpinner) view
                .findViewById(R.id.catalog_item_actions);

        // Sets the view holder to the tag.
        view.setTag(itemHolder);

        return itemHolder;
    }

    /**
     * The onclick listener used to handle the clic on the action button.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // Marks the adapter as opened, then makes the spinner clickable only for the
            // performClick call and locks it again afterwards, matching the non-clickable state
            // set in setDraftViewItem.
            final CustomSpinner spinner = (CustomSpinner) view.getTag();
            final MyOrdersActionAdapter adapter = (MyOrdersActionAdapter) spinner.getAdapter();
            adapter.setIsOpened(true);
            spinner.setClickable(true);
            spinner.performClick();
            spinner.setClickable(false);
        }
    };

    /**
     * The item selected listener that will handle the current selected action to be executed.
     */
    private final AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            // The adapter comes from the spinner that fired, so the draft passed on is the one
            // bound to that card.
            final MyOrdersActionAdapter adapter = (MyOrdersActionAdapter) parent.getAdapter();

            if (position != 0 && null != mOnActionClickListener) {
                mOnActionClickListener.onActionClick(adapter.getItem(position),
                        adapter.getProductItem());
            }

            // Clears the selection.
            parent.setSelection(0);
            // A spinner only reports a change of selection, so going back to position 0 lets a
            // later pick of the same action count again.
            adapter.setIsOpened(false);
        }

        // Clears the opened flag here too, as after a selection.
        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
            // set default value
            ((MyOrdersActionAdapter) parent.getAdapter()).setIsOpened(false);
        }
    };

    //
    // Enumerate
    //
    /**
     * The Listing type that this adapter can represent.
     */
    public enum ListingType {
        /** The normal list. */
        LIST,
        /** A grid based list. */
        GRID
    }
}
