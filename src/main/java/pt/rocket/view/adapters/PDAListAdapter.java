/*
 * Lists the products of an order detail as expandable rating cards. Each card has the product
 * name, image, seller and purchase-date lines, a rating bar, a comment field and a send button.
 * Rating a product expands the row to show the comment field. Tapping send reads the comment, the
 * rating and the SKU stored on the card and passes them to IOnSendReview. Seller name and date are
 * shared by every row and are set through the Builder before build(context).
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.ExpandableRecyclerItem;
import pt.rocket.view.components.RatingCardComponent;
import pt.rocket.view.objects.OrderHistoricDetail;

public class PDAListAdapter extends RecyclerView.Adapter<PDAListAdapter.PDAViewHolder> {

	public interface IOnSendReview
	{
		void onSendReview(String comment, float rating, String sku);
	}


	/**
	 * Plain holder with no state of its own; onCreateViewHolder puts the holder in the send
	 * button's tag so the shared click listener can find it.
	 */
	public class PDAViewHolder extends RecyclerView.ViewHolder {

		ExpandableRecyclerItem mExpandableLayout;
		RatingCardComponent mRatingCardComponent;
		MaterialEditText mCommentView;
		View mSendReview;

		public PDAViewHolder(final View itemView) {
			super(itemView);
			mExpandableLayout = (ExpandableRecyclerItem)itemView.findViewById(R.id.expandablelayout);
			mRatingCardComponent = (RatingCardComponent)itemView.findViewById(R.id.rating_card);
			mCommentView  = (MaterialEditText) itemView.findViewById(R.id.text_review);
			mSendReview = itemView.findViewById(R.id.send_review);
			// mOnClickListener is an outer adapter field, assigned when the adapter is built and
			// therefore before any holder exists.
			mSendReview.setOnClickListener(mOnClickListener);
		}
	}

	private final ExpandableRecyclerItem.OnExpandListener mOnExpandListener;
	ArrayList<OrderHistoricDetail.HistoricProduct> mProductsList;
	Context mContext;
	private final IOnSendReview mOnSendReviewListener;
	private final String mSellerName;
	private final String mDate;
	
	public PDAListAdapter(Context context, Builder builder) {
		mContext = context;
		mProductsList = builder.getItemsList();
		mOnExpandListener = builder.getOnExpandListener();
		mSellerName = builder.getScreenName();
		mDate = builder.getDate();
		mOnSendReviewListener = builder.getOnSendReviewListener();
	}

	/**
	 * One listener serves every row. It finds its row through the holder kept in the clicked
	 * view's tag and the SKU kept in the rating card's tag, so both tags must be set before a
	 * click; onCreateViewHolder and onBindViewHolder set them.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			final int id = view.getId();
			final PDAViewHolder holder = (PDAViewHolder) view.getTag();
			if (id == R.id.send_review) {
				String comment = holder.mCommentView.getText().toString();
				float rating = holder.mRatingCardComponent.getRatingBar().getRating();
				// The SKU comes from the tag, so it belongs to the product most recently bound to
				// this holder.
				String sku = holder.mRatingCardComponent.getTag().toString();
				mOnSendReviewListener.onSendReview(comment, rating, sku);
			}
		}
	};
    	
    @Override
	public PDAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_expandable_rating, parent, false);
		PDAViewHolder holder = new PDAViewHolder(view);
		// Set once per holder; the send click listener depends on this tag.
		holder.mSendReview.setTag(holder);
		holder.mExpandableLayout.setOnExpandListener(mOnExpandListener);

		return holder;
	}

	@Override
	public void onBindViewHolder(final PDAViewHolder holder, int position) {
		
	    final OrderHistoricDetail.HistoricProduct product = mProductsList.get(position);
	    
		holder.mRatingCardComponent.setProductName(product.getProductName());
        // The SKU is kept on the card view for the send handler.
        holder.mRatingCardComponent.setTag(product.getProductSku());
		holder.mRatingCardComponent.loadImage(product.getProductImage());
		// setupRatingBar runs before the listener below is attached, so any rating change it makes
		// does not expand or collapse the row.
		holder.mRatingCardComponent.setupRatingBar();
		String soldByLabel = mContext.getString(R.string.STRING_SOLD_BY);
		Spannable soldByText = new SpannableString(soldByLabel + " " + mSellerName);
		// Bold covers only the seller name. With a 7-character label and seller "Shop", the span
		// runs from 8 to 12, just after the label and its space. mSellerName must be non-null
		// because its length is read.
		soldByText.setSpan(new StyleSpan(Typeface.BOLD), soldByLabel.concat(" ").length(), soldByLabel.concat(" ").length() + mSellerName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.mRatingCardComponent.setupUsername(soldByText);
		String boughtOnLabel = mContext.getString(R.string.STRING_BOUGHT_ON);
		holder.mRatingCardComponent.setupDate(boughtOnLabel + " " + mDate);
		// Each bind replaces the previous row's listener. Any non-zero rating expands the row and
		// focuses the comment field, and a rating of zero collapses it.
		holder.mRatingCardComponent.getRatingBar().setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

				if (rating != 0) {
					holder.mExpandableLayout.setExpanded(true, true);
					holder.mCommentView.requestFocus();
				} else {
					holder.mExpandableLayout.setExpanded(false, true);
				}

			}
		});
		// Cleared on each bind so a recycled holder does not show text typed for another product.
		holder.mCommentView.setText("");

	}

	@Override
    public int getItemCount() {
    	return mProductsList.size();
    }

	/**
	 * Collects the settings that the constructor reads once; the context is supplied at build time
	 * rather than to the Builder.
	 */
	public static class Builder {

		private ArrayList<OrderHistoricDetail.HistoricProduct> mItemsList;
		private String mDate;
		private String mScreenName;
		private ExpandableRecyclerItem.OnExpandListener mOnExpandListener;
		private IOnSendReview mOnSendReviewListener;

		public IOnSendReview getOnSendReviewListener() {
			return mOnSendReviewListener;
		}

		public ExpandableRecyclerItem.OnExpandListener getOnExpandListener() {
			return mOnExpandListener;
		}

		public ArrayList<OrderHistoricDetail.HistoricProduct> getItemsList(){
			return mItemsList;
		}

		public String getDate()
		{
			return mDate;
		}

		public String getScreenName()
		{
			return mScreenName;
		}

		public PDAListAdapter build(Context context){
			return new PDAListAdapter(context, this);
		}

		public PDAListAdapter.Builder withItemsList(ArrayList<OrderHistoricDetail.HistoricProduct> products){
			this.mItemsList = products;
			return this;
		}

		public PDAListAdapter.Builder withDate(String dateString)
		{
			this.mDate = dateString;
			return this;
		}

		public PDAListAdapter.Builder withSellerScreenname(String screenName)
		{
			this.mScreenName = screenName;
			return this;
		}

		public Builder withExpandListener(ExpandableRecyclerItem.OnExpandListener listener){
			this.mOnExpandListener = listener;
			return this;
		}

		public Builder withSendReviewListener(IOnSendReview listener)
		{
			this.mOnSendReviewListener = listener;
			return this;
		}

	}
}
