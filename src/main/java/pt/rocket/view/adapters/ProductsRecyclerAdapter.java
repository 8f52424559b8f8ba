/*
 * Shows a horizontal row of product cards and records which cards were displayed. Each card shows
 * its first image, or a no-image view when there is none. Binding a card posts that holder's
 * runnable on the adapter's handler with a two-second delay. When it runs, it adds a
 * ProductImpression with the holder's position and product at that moment to the list given to the
 * constructor, which is shared, not copied. Rebinding a holder within the delay restarts its
 * timer, so only its latest item is recorded. Clicks go to the listener from
 * setOnItemClickListener, with the adapter position.
 */
package pt.rocket.view.adapters;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;

public class ProductsRecyclerAdapter extends RecyclerView.Adapter<ProductsRecyclerAdapter.ViewHolder> {

    /**
     * Kept by reference; getList returns this same list.
     */
    private final List<CatalogProduct> lastViewedList;
    private boolean mUseMargins = true;
    /**
     * Selects the home layout and always hides the right spacer.
     */
    private boolean mIsHomeFragment = false;

    private Handler mHandler;

    private List<ProductImpression> mListProdImpressions;

    public ProductsRecyclerAdapter(final List<CatalogProduct> lastViewedList, ArrayList<ProductImpression> listProdImpressions, boolean isHomeFragment, boolean useMargins) {

        this.mListProdImpressions = listProdImpressions;
        this.lastViewedList = lastViewedList;
        this.mUseMargins = useMargins;
        this.mIsHomeFragment = isHomeFragment;
        mHandler = new Handler();
    }

    // Define listener member variable
    private MyClickListener mClickListener;
    // Define the listener interface
    public interface MyClickListener {
        void onItemClick(int position, View v);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;

        if (mIsHomeFragment) {
            v = inflater.inflate(R.layout.products_home_horizontal_list_item, parent, false);
        } else {
            v = inflater.inflate(R.layout.products_horizontal_list_item, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CatalogProduct lastViewed = lastViewedList.get(position);
        holder.lastViewedProduct = lastViewed;
        holder.position = position;

        // Spacers appear only at the ends, and only when margins are on. With 5 items, position 0
        // shows the left spacer and position 4 the right one.
        holder.leftMargin.setVisibility(position == 0 && mUseMargins ? View.VISIBLE : View.GONE);
        holder.rightMargin.setVisibility(position == getItemCount()-1 && mUseMargins ? View.VISIBLE : View.GONE);

        if(mIsHomeFragment) {
            holder.rightMargin.setVisibility(View.GONE);
        }

        // Only the first image is used, and only when it is a non-empty string.
        if(null != lastViewed.getProductImages() && !lastViewed.getProductImages().isEmpty() && lastViewed.getProductImages().get(0) != null && 0 < lastViewed.getProductImages().get(0).length()) {
            String url = ImageResolutionHelper.getCompleteImageUrlForId(lastViewed.getProductImages().get(0), "img_catalog");
            RocketImageLoader.instance.loadImage(url, holder.productImage, holder.progressView, holder.productNoImageView);
        } else {
            // Here the no-image view takes the image's place; in the other branch, visibility is
            // left to the image loader.
            holder.productImage.setVisibility(View.GONE);
            holder.productNoImageView.setVisibility(View.VISIBLE);
        }

        // Schedules this holder's impression for 2000 ms after the bind.
        startRunnableAddImpression(holder.mRunAddToImpressions, 2000);
    }



    @Override
    public int getItemCount() {
        return lastViewedList.size();
    }

    private void startRunnableAddImpression(final Runnable runnableIn, int millisecDelay) {
        // Removing the runnable first keeps at most one pending post per holder.
        mHandler.removeCallbacks(runnableIn);
        mHandler.postDelayed(runnableIn, millisecDelay);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View leftMargin;
        public final View rightMargin;
        public final ImageView productImage;
        public final View productNoImageView;
        public final View progressView;
        public CatalogProduct lastViewedProduct;
        public int position;
        /**
         * Reads position and lastViewedProduct when it runs, not when it is posted.
         */
        public final Runnable mRunAddToImpressions;

        public ViewHolder(View itemView) {
            super(itemView);

            leftMargin = itemView.findViewById(R.id.product_image_leftmargin);
            rightMargin = itemView.findViewById(R.id.product_image_rightmargin);
            productImage = (ImageView) itemView.findViewById(R.id.product_image);
            productNoImageView = itemView.findViewById(R.id.product_no_image);
            progressView = itemView.findViewById(R.id.product_image_loading_progress);

            mRunAddToImpressions = new Runnable() {
                @Override
                public void run() {
                    // Appends without checking for duplicates, so a card bound again after the
                    // delay is recorded again.
                    mListProdImpressions.add(new ProductImpression(position, lastViewedProduct));
                }
            };
            itemView.setOnClickListener(this);
        }

        /**
         * Reports getAdapterPosition(), not the stored position. A listener must be set through
         * setOnItemClickListener before any click arrives.
         */
        @Override
        public void onClick(View v) {
            // Forwards the click to the adapter's listener
            mClickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public List<CatalogProduct> getList(){
        return this.lastViewedList;
    }

    // Assign the listener that will receive the item click events
    public void setOnItemClickListener(final MyClickListener myClickListener) {
        this.mClickListener = myClickListener;
    }

    /**
     * Takes effect on the next bind.
     */
    public void setUseMargins(boolean isMargin) {
        mUseMargins = isMargin;
    }
}
