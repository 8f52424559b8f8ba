/*
 * Backs the action spinners of both order rows and listing rows. The closed spinner always shows
 * the same title view. The dropdown lists action labels and renders the entry at
 * hiddenItemPosition as an invisible zero-height view, so a label-less placeholder there serves as
 * a blank resting selection. The adapter also carries the item its row belongs to, plus an opened
 * flag that the owning adapters set.
 */
package pt.rocket.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collection;

import pt.rocket.view.R;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.Products.ListingItem;

/**
 * Adapter for the action spinner menus
 */
public class MyOrdersActionAdapter extends ArrayAdapter<OrderAction> {

	private final LayoutInflater inflater;
	private boolean isOpened = false;
	private String title;

	/**
	 * -1 matches no position, so the two-argument constructor hides nothing.
	 */
	private int hiddenItemPosition = -1;
	private ListingItem draftItem;
	private ListingItem listingItem;

	public MyOrdersActionAdapter(Context context,
			Collection<? extends OrderAction> actions) {
		super(context, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addAll(actions);
	}

	public MyOrdersActionAdapter(Context context,
			Collection<? extends OrderAction> actions, int hiddenItemPosition) {
		super(context, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.hiddenItemPosition = hiddenItemPosition;
		addAll(actions);
	}

	@Override
	@SuppressLint("NewApi")
	public void addAll(Collection<? extends OrderAction> collection) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			for (OrderAction orderAction : collection) {
				add(orderAction);
			}
		} else {
			super.addAll(collection);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every position shows the same title layout, so the closed spinner looks the same
		// whichever action is selected; the title text is set only from Honeycomb on.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.my_orders_action_spinner_title, parent, false);
		}
		TextView titleView = (TextView) convertView.findViewById(R.id.my_puchases_action_title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			titleView.setText(title);
		}
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Fresh views are created on each call instead of reusing convertView, since a recycled
		// view could be the bare marker TextView, which has no my_purchases_action child.
		if (position == hiddenItemPosition) {
			// hidden marker item
			TextView view = new TextView(getContext());
			view.setHeight(0);
			view.setVisibility(View.GONE);
			convertView = view;
		} else {
			convertView = inflater.inflate(R.layout.my_orders_action_spinner_item,
					parent, false);
			((TextView) convertView.findViewById(R.id.my_purchases_action))
					.setText(getItem(position).getActionLabel());
		}
		parent.setVerticalScrollBarEnabled(false);
		return convertView;
	}

	/**
	 * Stored apart from listingItem; the listings adapter uses setListingItem and getListingItem
	 * instead.
	 */
	public void setProductItem(ListingItem product) {
		draftItem = product;
	}

	public ListingItem getProductItem() {
		return draftItem;
	}

	public void setIsOpened(boolean opened) {
		isOpened = opened;
	}

	/**
	 * @return the listingItem
	 */
	public ListingItem getListingItem() {
		return listingItem;
	}

	/**
	 * @param listingItem the listingItem to set
	 */
	public void setListingItem(ListingItem listingItem) {
		this.listingItem = listingItem;
	}
	
}
