/*
 * Binds the products of one order to RecyclerView rows and fills in each product's image, name,
 * unit price, size, quantity, status, return policy and voucher discount. Every row's action
 * spinner is backed by a MyOrdersActionAdapter built from the actions of the product's status,
 * with a hidden placeholder at position 0. Tapping the actions container opens the spinner. A
 * chosen action is sent to the IOnActionClickListener together with the product found by the row
 * position stored as the spinner's tag, and the spinner then returns to the placeholder.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.OrderHistoricDetail;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;

public class MyOrderDetailsProductsAdapter extends
		RecyclerView.Adapter<MyOrderDetailsProductsAdapter.ProductsViewHolder> {

	/**
	 * Looks up the row views once per inflated row; onBindViewHolder only fills them.
	 */
	public static class ProductsViewHolder extends RecyclerView.ViewHolder {
		public ImageView mProductImage;
		public View mProductNoImage;
		public View mProgressImage;
		public CustomTextView mProductName;
		public CustomTextView mUnitPrice;
		public CustomTextView mProductSize;
		public CustomTextView mProdQuant;
		public View mStatusSection;
		public CustomTextView mStatusValue;
		public View mActionsContainer;
		public CustomSpinner mActionsMenu;
		public View mReturnInfo;
		public final CustomTextView mReturnValue;
		public TextView mVoucherDiscount;

		public ProductsViewHolder(View itemView) {
			super(itemView);
			mProductImage = (ImageView) itemView
					.findViewById(R.id.my_order_product_image);
			mProductNoImage = itemView
					.findViewById(R.id.my_order_product_no_image);
			mProgressImage = itemView
					.findViewById(R.id.loading_progress_container);
			mProductName = (CustomTextView) itemView
					.findViewById(R.id.my_order_product_name);
			mUnitPrice = (CustomTextView) itemView
					.findViewById(R.id.my_order_product_price);
			mProductSize = (CustomTextView) itemView
					.findViewById(R.id.my_order_product_size);
			mProdQuant = (CustomTextView) itemView
					.findViewById(R.id.my_order_detail_quantity_value);
			mStatusSection = itemView
					.findViewById(R.id.product_status_section);
			mStatusValue = (CustomTextView) itemView
					.findViewById(R.id.my_order_detail_product_status_value);
			mActionsContainer = itemView
					.findViewById(R.id.myorders_actions_container);
			mActionsMenu = (CustomSpinner) itemView
					.findViewById(R.id.myorders_actions_menu);
			mReturnInfo = itemView.findViewById(R.id.my_order_return_info);
			mReturnValue = (CustomTextView) itemView
					.findViewById(R.id.my_order_detail_return_value);
			mVoucherDiscount = (TextView) itemView.findViewById(R.id.voucher_amount);
			// make sure the return policy label ends with a colon
			CustomTextView returnLabel = (CustomTextView) itemView
					.findViewById(R.id.my_order_detail_return_label);
			// The label is replaced with the resource string plus ": " rather than extended, so
			// its previous text is discarded; a label that already ends in a colon after trimming
			// stays as it is.
			if (!returnLabel.getText().toString().trim().endsWith(":")) {
				returnLabel.setText(itemView
						.getContext()
						.getString(
								R.string.STRING_PRODUCT_DETAILS_SELLER_RETURN_POLICY_LABEL)
						+ ": ");
			}

		}

	}

	/**
	 * Read by position during binding and in the selection callback; the adapter keeps the
	 * caller's list itself, so the caller must keep it in step with change notifications.
	 */
	private final ArrayList<OrderHistoricDetail.HistoricProduct> mProductsList;
	private IOnActionClickListener mOnActionClickListener;
	private final Context mContext;
	/**
	 * Opens the row's spinner, which the container holds as its tag, and leaves the spinner
	 * non-clickable outside the performClick call.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final CustomSpinner spinner = (CustomSpinner) v.getTag();
			((MyOrdersActionAdapter) spinner.getAdapter()).setIsOpened(true);
			spinner.setClickable(true);
			spinner.performClick();
			spinner.setClickable(false);
		}
	};

	private final AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			final MyOrdersActionAdapter adapter = ((MyOrdersActionAdapter) parent
					.getAdapter());
			// The product is looked up by the adapter position that onBindViewHolder stored as the
			// spinner's tag, so that tag has to be set whenever this listener is.
			if (position > 0 && null != mOnActionClickListener) {
				mOnActionClickListener.onActionClick(adapter.getItem(position),
						mProductsList.get((Integer) parent.getTag()));
			}
			// Going back to the hidden placeholder lets the same action be picked and reported
			// again, since a spinner ignores a re-selection of its current item.
			parent.setSelection(0);
			adapter.setIsOpened(false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			final MyOrdersActionAdapter adapter = ((MyOrdersActionAdapter) parent
					.getAdapter());
			adapter.setIsOpened(false);
		}
	};

	public MyOrderDetailsProductsAdapter(Context context,
			ArrayList<OrderHistoricDetail.HistoricProduct> productsList) {
		mProductsList = productsList;
		mContext = context;
	}

	@Override
	public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.my_orders_products_list_item_layout_default, parent,
				false);
		return new ProductsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ProductsViewHolder holder, int position) {
		
		// Unlike the listings adapter, this one always requests the image, even for an empty image
		// id.
		final OrderHistoricDetail.HistoricProduct product = mProductsList.get(position);
		RocketImageLoader.getInstance().loadImage(
				ImageResolutionHelper.getCompleteImageUrlForId(
						product.getProductImage(),
						"img_catalog"),
				holder.mProductImage, holder.mProgressImage,
				holder.mProductNoImage);
		holder.mProductName.setText(product.getProductName());
		holder.mUnitPrice.setText(String.format(
				mContext.getString(R.string.STRING_ORDER_DETAILS_UNIT_PRICE),
				product.getProductPriceFormated()));
		holder.mProductSize.setText(String.format(mContext
				.getString(R.string.STRING_ORDER_DETAILS_UNIT_SIZE),
				product.getProductSize()));
		// The size line is hidden when the size is empty; getProductSize must not return null
		// here.
		holder.mProductSize
				.setVisibility(product.getProductSize().isEmpty() ? View.GONE
						: View.VISIBLE);
		holder.mProdQuant.setText(String.valueOf(product
				.getProductQuantity()));
		// Requires a non-null product status, which also supplies the actions below.
		holder.mStatusValue
				.setText(
				product.getProductInfoStatus()
						.getStatusLabel());
		holder.mReturnValue.setText(product.getProductReturnPolicy());
		// The return value and its surrounding info block are shown only for a non-empty policy
		// and are both hidden otherwise, so a recycled row never keeps a previous product's
		// policy.
		if (null != product.getProductReturnPolicy()
				&& !product.getProductReturnPolicy().isEmpty()) {
			holder.mReturnValue.setText(product
					.getProductReturnPolicy());
			holder.mReturnValue.setVisibility(View.VISIBLE);
			holder.mReturnInfo.setVisibility(View.VISIBLE);
			holder.mReturnInfo.setVisibility(View.VISIBLE);
		} else {
			holder.mReturnValue.setVisibility(View.GONE);
			holder.mReturnInfo.setVisibility(View.GONE);
			holder.mReturnInfo.setVisibility(View.GONE);
		}

		// The placeholder is inserted into the list that the product status returns. It goes in
		// only when the first entry has a label, so a list that already starts with a label-less
		// entry gets no further one.
		final ArrayList<OrderAction> actionsList = product
				.getProductInfoStatus().getActions();
		final MyOrdersActionAdapter actionsMenuAdapter;
		if (!actionsList.isEmpty()) {
			if (actionsList.get(0).getActionLabel() != null) {
				actionsList.add(0, new OrderAction());
			}
			actionsMenuAdapter = new MyOrdersActionAdapter(mContext,
					actionsList, 0);
		} else {
			actionsMenuAdapter = new MyOrdersActionAdapter(mContext,
					actionsList);
		}
		holder.mActionsMenu.setAdapter(actionsMenuAdapter);
		holder.mActionsContainer.setOnClickListener(mOnClickListener);
		holder.mActionsContainer.setTag(holder.mActionsMenu);
		// INVISIBLE keeps the menu's space in rows without actions.
		holder.mActionsContainer.setVisibility(actionsList.isEmpty() ? View.INVISIBLE
				: View.VISIBLE);
		holder.mActionsMenu.setVisibility((actionsList.isEmpty() ? View.INVISIBLE
				: View.VISIBLE));
		if (!actionsList.isEmpty()) {
			holder.mActionsMenu.setOnItemSelectedListener(mItemSelectedListener);
			// This position tag is how mItemSelectedListener finds the product.
			holder.mActionsMenu.setTag(Integer.valueOf(position));
		}
		
		// Exact comparison: any non-zero amount, positive or negative, shows the voucher line.
		if(product.getProductVoucherAmount() != 0.0){
			String voucherDiscountString =  mContext.getResources().getString(R.string.STRING_VOUCHER_DISCOUNT);
			String discountAmountString = "-"+CurrencyFormatter.formatCurrency(product.getProductVoucherAmount());
			String concatStrings = voucherDiscountString+" "+discountAmountString;
			
			Spannable voucherAmountSpannable= new SpannableString(concatStrings);
			
			// colour of the discount amount
			int spanColor = -1894639;
			
			// Example: with a label of Voucher (7 chars) and an amount formatted as 5.00, the text
			// is Voucher -5.00 and the colour spans offsets 7 to 13, which covers the space, the
			// minus sign and the amount.
			voucherAmountSpannable.setSpan(new ForegroundColorSpan(spanColor), voucherDiscountString.length(), concatStrings.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.mVoucherDiscount.setText(voucherAmountSpannable);
			holder.mVoucherDiscount.setVisibility(View.VISIBLE);
		} else {
			holder.mVoucherDiscount.setVisibility(View.GONE);
		}

	}

	@Override
	public int getItemCount() {
		// Every product gets a row; unlike the listings adapter, there is no row cap.
		return mProductsList.size();
	}

	public void setOnActionClickListener(IOnActionClickListener listener) {
		mOnActionClickListener = listener;
	}

	/**
	 * Receives the chosen action and the product of the row whose spinner was used.
	 */
	public interface IOnActionClickListener {
		public void onActionClick(OrderAction action, OrderHistoricDetail.HistoricProduct product);
	}

}
