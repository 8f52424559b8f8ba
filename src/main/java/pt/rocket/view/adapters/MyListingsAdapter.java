/*
 * Feeds a list or grid of the user's listings and shows at most MAX_COUNT rows until full mode is
 * switched on. Each row gets its image, its name and either a plain or a discounted price. Each
 * row also gets an action spinner whose entries come from the listing's status through
 * buildActionsList and are wrapped in a MyOrdersActionAdapter that hides a placeholder at position
 * 0. Tapping the row's actions container opens that spinner. A chosen action goes to the
 * registered IOnActionClickListener together with the listing item stored on the spinner's
 * adapter, and the spinner then returns to the placeholder.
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
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.BaseAction;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;

public class MyListingsAdapter extends ArrayAdapter<ListingItem> {

	/**
	 * Row cap that getCount applies while full mode is off.
	 */
	private static final int MAX_COUNT = 10;

	/**
	 * When true, getCount reports every item instead of the capped number; it is changed only
	 * through setFullMode.
	 */
	private boolean mIsInFullMode = false;

	/**
	 * Receives chosen actions; it may stay null, and then a selection only resets the spinner.
	 */
	private IOnActionClickListener mOnActionClickListener;
	
	public enum ListingType { LIST, GRID };

	private final ListingType mListingType;
	
	private final int mLayoutId;

	private final LayoutInflater mInflater;

	/**
	 * Columns per row: 1 for LIST, 2 for GRID on phones, or the tablet resource value for GRID on
	 * tablets.
	 */
	private final int mNumberColumns;
	
	/**
	 * The given width shared out among the columns, fixed once in the constructor.
	 */
	private final int mImageWidth;
	
	/**
	 * Bound to every row's actions container, whose tag is that row's spinner as set in
	 * setListingViewItem.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final CustomSpinner spinner = (CustomSpinner) v.getTag();
			((MyOrdersActionAdapter)spinner.getAdapter()).setIsOpened(true);
			// The spinner is made clickable only around performClick, which opens its dropdown,
			// and it is left non-clickable afterwards so that it opens through the container.
			spinner.setClickable(true);
			spinner.performClick();
			spinner.setClickable(false);
		}
	};

	/**
	 * Shared by all row spinners; the row's listing item is read back from the spinner's own
	 * adapter, where setListingItem stored it.
	 */
	private final AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			final MyOrdersActionAdapter adapter = ((MyOrdersActionAdapter)parent.getAdapter());
			if (position != 0 && null != mOnActionClickListener) {
				mOnActionClickListener.onActionClick(adapter.getItem(position), adapter.getListingItem());
			}
			// Returning to the hidden placeholder at position 0 lets a later pick of the same
			// action count as a change, since a spinner reports only selections that differ from
			// its current one.
			parent.setSelection(0);
			adapter.setIsOpened(false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			((MyOrdersActionAdapter)parent.getAdapter()).setIsOpened(false);
		}
	};

	public MyListingsAdapter(final BaseActivity activity, final String myListingsLabel, final ListingType listingType, final int width) {
		// The base adapter keeps the application context, which getContext later supplies for
		// action labels and for the per-row action adapters; only the inflater comes from the
		// activity.
		super(activity.getApplicationContext() , 0);
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListingType = listingType;
		
		if (activity.isTablet() && listingType == ListingType.GRID) {
			mNumberColumns = activity.getResources().getInteger(R.integer.catalog_grid_num_columns);			
		} else {
			// Example: LIST gives ordinal 0 + 1 = 1 column, and GRID on a phone gives 1 + 1 = 2
			// columns.
			mNumberColumns = listingType.ordinal() + 1;
		}
		
		// Integer division: a width of 1080 gives 540 over 2 columns and 360 over 3 columns.
		mImageWidth = width / mNumberColumns;
		
		// Both layouts must contain every id that createViewHolder looks up, since the holder's
		// views are used without null checks.
		if (mListingType == ListingType.GRID) {
			mLayoutId = R.layout.catalog_grid_card_default;
		} else  {
			mLayoutId = R.layout.my_listings_list_item_layout;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void addAll(Collection<? extends ListingItem> collection) {
		// ArrayAdapter.addAll is missing before Honeycomb, so older devices add the items one at a
		// time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			for (ListingItem listingItem : collection) {
				add(listingItem);
			}
		} else {
			super.addAll(collection);
		}
	}

	@Override
	public int getCount() {
		// Example: 25 items give 10 and 4 items give 4; in full mode all 25 are reported.
		final int length = MAX_COUNT>super.getCount()?super.getCount():MAX_COUNT;
		if (mIsInFullMode) {
			return super.getCount();
		}
		return length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder viewHolder;

		// A new row is inflated and its ItemHolder is stored as the view's tag; a recycled row
		// gets its holder back from that tag, and every field is bound again below.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutId, parent, false);
			viewHolder = createViewHolder(convertView);
		} else {
			viewHolder = (ItemHolder) convertView.getTag();
		}

		setListingViewItem(position, viewHolder);

		return convertView;
	}
	
	public int getNumberColumns() {
		return mNumberColumns;
	}

	private void setListingViewItem(int position, final ItemHolder viewHolder) {
		 final ListingItem listingItem = getItem(position);
		 // Copies the first simple product's special price onto the listing item before the row is
		 // drawn.
		 setSpecialPrice(listingItem);

		 final ArrayList<OrderAction> actions = buildActionsList(listingItem.getListingType());

		 // Without an image id the loader is skipped and only the no-image placeholder is shown.
		 if (null != listingItem.getFirstImage() && !listingItem.getFirstImage().isEmpty()) {
			 RocketImageLoader.instance.loadImage(ImageResolutionHelper.getCompleteImageUrlForId(listingItem.getFirstImage(), 
					 "img_catalog"), viewHolder.mProductImage, viewHolder.mProgressLoader, viewHolder.mProductNoImageView);
		 } else  {
			 viewHolder.mProductImage.setVisibility(View.GONE);
			 viewHolder.mProgressLoader.setVisibility(View.GONE);
			 viewHolder.mProductNoImageView.setVisibility(View.VISIBLE);
		 }

		 final MyOrdersActionAdapter actionsMenuAdapter;
		 // When the first entry has a label, a label-less OrderAction is put in front, and the
		 // three-argument constructor hides position 0 in the dropdown, which gives the spinner a
		 // blank resting selection. Example: ACTIVE yields edit, share and cancel, which become
		 // placeholder, edit, share and cancel.
		 if (!actions.isEmpty()) {
			 if (actions.get(0).getActionLabel() != null) {
				 actions.add(0, new OrderAction());
			 }
			 actionsMenuAdapter = new MyOrdersActionAdapter(getContext(), actions, 0);
		 } else  {
			 // With no actions nothing is hidden; the menu itself is made invisible further down.
			 actionsMenuAdapter = new MyOrdersActionAdapter(getContext(), actions);
		 }
		 // Lets mItemSelectedListener find which listing the chosen action belongs to.
		 actionsMenuAdapter.setListingItem(listingItem);
		 viewHolder.mProductName.setText(listingItem.getName());
		 
		 // The discounted layout is used only when the first simple product has a special price
		 // above zero; otherwise the formatted regular price is shown.
		 if (listingItem.getSimples() != null && !listingItem.getSimples().isEmpty() && 
				 listingItem.getSimples().get(0).getSpecialPriceListing() != null &&
		    	 listingItem.getSimples().get(0).getSpecialPriceListing().getValue() != null &&
		    	 listingItem.getSimples().get(0).getSpecialPriceListing().getValue() > 0)  {
			 
			 	// On right-to-left locales below API 17 the minus sign goes after the number
			 	// instead of before it; if formatPercentage returned 20%, the text would read 20%-
			 	// there and -20% elsewhere.
			 	if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			 		viewHolder.mProductPercentageDiscount
			 		.setText( CurrencyFormatter.formatPercentage(listingItem.getMaxSavingPercentage().doubleValue())+"-");
				} else {
			 		viewHolder.mProductPercentageDiscount
			 			.setText("-" + CurrencyFormatter.formatPercentage(listingItem.getMaxSavingPercentage().doubleValue()));
				}
			    viewHolder.mProductPercentageDiscount.setVisibility(View.VISIBLE);
				viewHolder.mProductPriceWithDiscount.setText(CurrencyFormatter.formatCurrency(listingItem.getSimples()
		    		  .get(0).getSpecialPriceListing().getValue().doubleValue()));
				viewHolder.mProductPriceWithDiscount.setVisibility(View.VISIBLE);
			    // Both branches set the visibility of all three price views, so a recycled row
			    // never keeps the previous row's price state.
			    viewHolder.mProductPrice.setVisibility(View.GONE);
		} else  {
			viewHolder.mProductPrice.setText(listingItem.getPriceFormatted());
			viewHolder.mProductPrice.setVisibility(View.VISIBLE);
			viewHolder.mProductPercentageDiscount.setVisibility(View.GONE);
			viewHolder.mProductPriceWithDiscount.setVisibility(View.GONE);
		}
		 viewHolder.mProductActions.setAdapter(actionsMenuAdapter);
		
		 viewHolder.mActionsContainer.setOnClickListener(mOnClickListener);
		 // The spinner is stored as the container's tag so that mOnClickListener can open it.
		 viewHolder.mActionsContainer.setTag(viewHolder.mProductActions);
		
		 // INVISIBLE rather than GONE keeps the space the menu takes, even for rows without
		 // actions.
		 viewHolder.mActionsContainer.setVisibility(actions.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		 viewHolder.mProductActions.setVisibility(actions.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		 if (!actions.isEmpty()) {
			 viewHolder.mProductActions.setOnItemSelectedListener(mItemSelectedListener);
		 }
	}

	/**
	 * Collects items 0 to getCount() - 1, so outside full mode it returns at most MAX_COUNT items.
	 */
	public ArrayList<ListingItem> getListigItems() {
		final ArrayList<ListingItem> listings = new ArrayList<ListingItem>();
		for (int i = 0; i < getCount(); i++) {
			listings.add(getItem(i));
		}
		return listings;
	}

	/**
	 * Sets the special price from the first simple product whenever that product has a special
	 * price listing, even when its value is null; a listing without simples is left unchanged.
	 */
	private static void setSpecialPrice(ListingItem listingItem) {

		if (listingItem.getSimples() != null &&
				!listingItem.getSimples().isEmpty() &&
				listingItem.getSimples().get(0) != null && 
				 listingItem.getSimples().get(0).getSpecialPriceListing() != null) {
			listingItem.setSpecialPrice(listingItem
					.getSimples().get(0).getSpecialPriceListing().getValue());
		}
	}

	/**
	 * Looks up each row view once and keeps the results in an ItemHolder set as the row's tag,
	 * which getView reads back when the row is recycled.
	 */
	private static ItemHolder createViewHolder(View convertView) {
		final ItemHolder itemHolder = new ItemHolder();
		itemHolder.mProductImage = (ImageView) convertView
				.findViewById(R.id.mylistings_item_image);
		itemHolder.mProductNoImageView = convertView
				.findViewById(R.id.catalog_product_no_image);
		itemHolder.mProgressLoader = convertView
				.findViewById(R.id.catalog_loading_progress);
		itemHolder.mProductName = (TextView) convertView
				.findViewById(R.id.catalog_product_name);
		itemHolder.mProductPrice = (TextView) convertView
				.findViewById(R.id.catalog_product_price);
		itemHolder.mProductPriceWithDiscount = (CustomTextView) convertView
				.findViewById(R.id.catalog_product_price_with_discount);
		itemHolder.mProductPercentageDiscount = (TextView) convertView
				.findViewById(R.id.discount_percentage);
		itemHolder.mActionsContainer = convertView
				.findViewById(R.id.catalog_item_actions_container);
		itemHolder.mProductActions = (CustomSpinner) convertView
				.findViewById(R.id.catalog_item_actions);
		convertView.setTag(itemHolder);
		return itemHolder;
	}

	/**
	 * Changes only the count the adapter reports; the list redraws with the new count only after
	 * the adapter is notified of a change.
	 */
	public void setFullMode(boolean mode) {
		mIsInFullMode = mode;
	}

	public void setOnActionClickListener(final IOnActionClickListener listener) {
		mOnActionClickListener = listener;
	}

	private static class ItemHolder {
		ImageView mProductImage;
		View mProductNoImageView;
		View mProgressLoader;
		TextView mProductName;
		TextView mProductPrice;
		TextView mProductPercentageDiscount;
		CustomTextView mProductPriceWithDiscount;
		View mActionsContainer;
		CustomSpinner mProductActions;
	}

	/**
	 * Maps the listing's status to its menu entries: ACTIVE gives edit, share and cancel,
	 * CANCELLED gives re-list, and null or any other status gives an empty list, which hides the
	 * menu.
	 */
	private ArrayList<OrderAction> buildActionsList(final ListingItem.ListingType listingType) {
		final ArrayList<OrderAction> actionsList = new ArrayList<OrderAction>();

		if (null != listingType) {
			switch (listingType) {
			case ACTIVE:
				actionsList.add(new OrderAction(BaseAction.ACTION_TYPE_LISTING_EDIT,
						getContext().getString(R.string.STRING_EDIT)));
				actionsList.add(new OrderAction(BaseAction.ACTION_TYPE_LISTING_SHARE,
						getContext().getString(R.string.STRING_ACTION_SHARE)));
				actionsList.add(new OrderAction(BaseAction.ACTION_TYPE_LISTING_CANCEL,
						getContext().getString(R.string.STRING_CANCEL)));
				break;
			case CANCELLED:
				actionsList.add(new OrderAction(BaseAction.ACTION_TYPE_LISTING_RELIST,
						getContext().getString(R.string.STRING_RE_LIST)));
				break;
			default:
				break;
			}
		}

		return actionsList;
	}

	/**
	 * Called with the chosen action and the listing item of the row whose spinner was used.
	 */
	public interface IOnActionClickListener {
		void onActionClick(OrderAction action, ListingItem listingItem);
	}

}
