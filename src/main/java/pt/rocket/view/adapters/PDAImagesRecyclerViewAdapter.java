/*
 * Shows product images in a RecyclerView, one string per row. A normal entry is resolved to a
 * catalogue image URL and loaded, while the EXPANDER_VIEW marker shows a "N more" overlay. Tapping
 * the overlay replaces the displayed list with the sub-set list and asks the IExpandRecycler
 * listener to grow to the number of rows that list needs. The listener is set after build through
 * setExpandRecylerListener and must be in place before an expander entry is bound.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;

public class PDAImagesRecyclerViewAdapter extends RecyclerView.Adapter<PDAImagesRecyclerViewAdapter.ViewHolder> {

	/**
	 * Marker entry, compared ignoring case; rows holding it show the expander overlay instead of
	 * an image.
	 */
	public static String EXPANDER_VIEW = "expander_view";

	public interface IExpandRecycler
	{
		public void expandRecycler(int numItems);
	}


	/**
	 * Divisor used by getNumRows.
	 */
	private static int ITEMS_PER_ROW = 3;

	private List<String> mDatasetItems;
	private List<String> mSubSet;
	private Context mContext;

	private IExpandRecycler mIExpandRecycler;

	private PDAImagesRecyclerViewAdapter(Context context, PDAImagesRecyclerViewAdapter.Builder builder) {
		this.mContext = context;
		this.mDatasetItems = builder.getDatasetItems();
		this.mSubSet = builder.getSubSet();
	}

	public void setDatasetItems(List<String> datasetItems) {
		this.mDatasetItems = datasetItems;
	}

	public void setExpandRecylerListener(IExpandRecycler listener)
	{
		mIExpandRecycler = listener;
	}

	/**
	 * Integer division plus one: 7 sub-set items give 7/3 + 1 = 3, and 6 items also give 3.
	 */
	private int getNumRows()
	{
		int numRows = mSubSet.size() / ITEMS_PER_ROW;
		return numRows + 1;
	}

	@Override
	public PDAImagesRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		int layoutId =  R.layout.pda_image_view_layout;
		View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(layoutId, viewGroup, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int pos) {
		String productImage = mDatasetItems.get(pos);
		// Empty entries are skipped, leaving whatever the holder showed before.
		if(!productImage.isEmpty()) {
			if (productImage.equalsIgnoreCase(EXPANDER_VIEW)) {
				viewHolder.mExpandableView.setVisibility(View.VISIBLE);
				// The count is the sub-set size minus 2, so 7 items give "5 more"; a count of
				// exactly 1 picks the singular string.
				int num = (mSubSet.size() - 2);
				String message = num == 1 ? mContext.getString(R.string.STRING_MORE_PRODUCT) : mContext.getString(R.string.STRING_MORE_PRODUCTS);
				viewHolder.mNumItems.setText(String.format(message, num));
				// The callback is posted to the current thread's looper rather than called now, so
				// it runs after this bind finishes; it always asks for one row.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						mIExpandRecycler.expandRecycler(1);
					}
				});
			} else {
				viewHolder.mExpandableView.setVisibility(View.GONE);
				RocketImageLoader.getInstance().loadImage(ImageResolutionHelper.getCompleteImageUrlForId(productImage, "img_catalog"),
						viewHolder.mProductImage, viewHolder.mProgressView, viewHolder.mEmptyView);
			}
		}
	}

	@Override
	public int getItemCount() {
		return mDatasetItems.size();
	}


	public static class Builder {

		private final Context mContext;
		private List<String> mDataset;
		private List<String> mSubSet;

		public Builder(Context context) {
			this.mContext = context;
		}

		public PDAImagesRecyclerViewAdapter build(){
			return new PDAImagesRecyclerViewAdapter(mContext, this);
		}


		public PDAImagesRecyclerViewAdapter.Builder withDataset(List<String> images){
			this.mDataset = images;
			return this;
		}

		public PDAImagesRecyclerViewAdapter.Builder withSubSet(List<String> images){
			this.mSubSet = images;
			return this;
		}



		public List<String> getDatasetItems(){
			return mDataset;
		}

		public List<String> getSubSet()
		{
			return mSubSet;
		}


	}

	public class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

		public ImageView   mProductImage;
		public View   mProgressView;
		public View   mEmptyView;
		public View   mExpandableView;
		public TextView mNumItems;

		public ViewHolder(View itemView) {
			super(itemView);
			mProductImage = (ImageView) itemView.findViewById(R.id.product_image);
			mProgressView = itemView.findViewById(R.id.loading_progress_container);
			mEmptyView = itemView.findViewById(R.id.empty_image);
			mExpandableView = itemView.findViewById(R.id.expandable_layout);
			mExpandableView.setOnClickListener(this);
			mNumItems = (TextView) itemView.findViewById(R.id.num_items);
		}

		@Override
		public void onClick(View view) {

			mExpandableView.setVisibility(View.GONE);
			if(mIExpandRecycler != null)
			{
				// Switches to the sub-set list, refreshes from position 2 on, then requests as
				// many rows as getNumRows computes. Without a listener, the tap only hides the
				// overlay.
				setDatasetItems(mSubSet);
				notifyItemRangeChanged(2, mSubSet.size());
				mIExpandRecycler.expandRecycler(getNumRows());
			}
		}
	}
}
