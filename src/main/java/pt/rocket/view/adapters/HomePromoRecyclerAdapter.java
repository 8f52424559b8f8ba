/*
 * Shows a grid of catalog products, each card with name, regular or discounted price with a
 * percentage, first image and star rating, sized from a width handed in through a Builder. When a
 * card is bound, a task is posted with a two-second delay that appends a ProductImpression with
 * the holder's position and product to the shared impressions list. A discounted card's price view
 * reports size changes through mTextViewSizeChanged, which keeps the shortest combined price text
 * length in a static field and redraws every card when it shrinks. Clicks show the loading view
 * and pass the adapter position to the item click listener.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomNetworkImageView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ViewUtils;

public class HomePromoRecyclerAdapter extends RecyclerView.Adapter<HomePromoRecyclerAdapter.ViewHolder> {

    private final ArrayList<CatalogProduct> mProducts;
    private final int mElementwidth;
    private boolean mIsTablet = false;
    private ProductsRecyclerAdapter.MyClickListener mOnClickListener;
    /**
     * Static, so it is shared by all instances; -1 means no length has been recorded yet.
     */
    private static int sMinPriceTextLength = -1;
    private final Handler mHandler;

    private final ArrayList<ProductImpression> mProductsImpressions;
    private final HashMap<String, ProductSeller> mProductSellers;

    private View mLoadingView;

    /**
     * Invoked by the price view with the holder and product it was set up for; sizes below 2 are
     * ignored.
     */
    final OnPromoAdapterCustomTextViewSizeChangedListener mTextViewSizeChanged = new OnPromoAdapterCustomTextViewSizeChangedListener() {
        @Override
        public void SizeChanged(int size, ViewHolder vh, final CatalogProduct product) {
            if (size >= 2) {
                String text = product.getSpecialPriceFormatted() + " " + product.getPriceFormatted();

                // A new minimum replaces the stored one and redraws all cards; e.g. with 15
                // stored, an 11-character text such as "10.00 12.00" replaces it, while a stored 9
                // stays.
                if (sMinPriceTextLength < 0 || text.length() < sMinPriceTextLength) {
                    sMinPriceTextLength = text.length();
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Copies the Builder's values; the no-argument Handler binds to the constructing thread's
     * looper, so the adapter must be built on a thread with a looper, normally the main thread.
     */
    public HomePromoRecyclerAdapter(Builder builder) {
        mProducts = builder.getProducts();
        mIsTablet = builder.isTablet();
        mElementwidth = builder.getElementwidth();
        mProductsImpressions = builder.getProductsImpressions();
        mProductSellers = builder.getProductSellers();
        mHandler = new Handler();
    }

    /**
     *
     * Builder used to instantiate a HomePromoRecyclerAdapter including each optional parameter.
     */
    public static class Builder {

        private ArrayList<CatalogProduct> mProducts;

        private int mElementwidth;

        /**
         * Key that withMapImpressions looks up, so withViewpagerPosition must be called before it;
         * otherwise the key is 0.
         */
        private int mAdapterViewPagerPos;

        private ArrayList<ProductImpression> mProductsImpressions;

        private HashMap<String, ProductSeller> mProductSellers;

        private boolean mIsTablet = false;

        public HomePromoRecyclerAdapter build() {
            return new HomePromoRecyclerAdapter(this);
        }

        /**
         * Divides the total width by the column count, e.g. 1080 px over 3 columns gives 360 px
         * per card; integer division drops any remainder and a count of 0 throws
         * ArithmeticException.
         */
        public Builder withElementWidth(int width, int colunms) {
            mElementwidth = width / colunms;
            return this;
        }

        public Builder withViewpagerPosition(int viewpagerPos) {
            mAdapterViewPagerPos = viewpagerPos;
            return this;
        }

        public Builder withItems(ArrayList<CatalogProduct> products) {
            mProducts = products;
            return this;
        }

        /**
         * Takes the impressions list for the current pager position; a key missing from the map
         * leaves the list null.
         */
        public Builder withMapImpressions(HashMap<Integer, ArrayList<ProductImpression>> mapproductImpressions) {
            mProductsImpressions = mapproductImpressions.get(mAdapterViewPagerPos);
            return this;
        }

        public Builder isTablet(boolean isTablet) {
            mIsTablet = isTablet;
            return this;
        }

        public Builder withProductSellers(HashMap<String, ProductSeller> sellers) {
            mProductSellers = sellers;
            return this;
        }

        public ArrayList<CatalogProduct> getProducts() {
            return mProducts;
        }

        public ArrayList<ProductImpression> getProductsImpressions() {
            return mProductsImpressions;
        }

        public boolean isTablet() {
            return mIsTablet;
        }

        public int getElementwidth() {
            return mElementwidth;
        }

        public HashMap<String, ProductSeller> getProductSellers() {
            return mProductSellers;
        }
    }

    public interface OnPromoAdapterCustomTextViewSizeChangedListener {
        public void SizeChanged(int size, ViewHolder vh, CatalogProduct product);
    }

    /**
     * Inner class, not static, so its click handler and impression task reach the adapter's
     * loading view, listener and impressions list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View mDescriptionContainer;
        private final TextView mProductName;
        private final CustomTextView mProductPrice;
        private final CustomTextView mProductPriceWithDiscount;
        private final CustomNetworkImageView mProductImage;
        private final View mProgressView;
        private final View mCard;
        private RatingBar mRatingBar;
        private RatingBar mEmptyRatingBar;
        private TextView mRatingCount;
        /**
         * Set on every bind and read by the delayed impression task only when it runs, so the task
         * records whatever is bound at that moment.
         */
        private int mPosition;
        private CatalogProduct mProduct;
        private TextView mProductDiscountPercentage;
        private final  Runnable mRunAddToImpressions;
        private final View mBlackFridayBadge;

        public ViewHolder(View v) {
            super(v);
            mProductImage = (CustomNetworkImageView) v.findViewById(R.id.catalog_product_image);
            mDescriptionContainer = v.findViewById(R.id.description_container);
            mDescriptionContainer.invalidate();
            mProductName = (TextView) v.findViewById(R.id.catalog_product_name);
            mProductPrice = (CustomTextView) v.findViewById(R.id.catalog_product_price);
            mProductPriceWithDiscount = (CustomTextView) v.findViewById(R.id.catalog_product_price_with_discount);
            mProgressView = v.findViewById(R.id.catalog_loading_progress);
            mCard = v.findViewById(R.id.grid_product_card);
            mRatingBar = (RatingBar) v.findViewById(R.id.product_rating);
            mEmptyRatingBar = (RatingBar) v.findViewById(R.id.product_rating_empty);
            mRatingCount = (TextView) v.findViewById(R.id.rating_count);

            // Elevation exists only from Lollipop; older devices keep the card as the layout draws
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCard.setElevation(4);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProductPrice.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, -1);
            params.addRule(RelativeLayout.RIGHT_OF, -1);
            mProductPrice.setLayoutParams(params);

            mProductDiscountPercentage = (TextView) v.findViewById(R.id.discount_percentage);
            v.setOnClickListener(this);
            // Created once per holder so that startRunnableAddImpression can cancel this same
            // instance when the holder is bound again.
            mRunAddToImpressions = new Runnable() {
                @Override
                public void run() {
                    mProductsImpressions.add(new ProductImpression(mPosition, mProduct));
                }
            };
            mBlackFridayBadge = v.findViewById(R.id.discount_container);
        }

        @Override
        public void onClick(View v) {
            if (null != mLoadingView)
                mLoadingView.setVisibility(View.VISIBLE);

            // Reports the current adapter position, not the bound mPosition; the listener must be
            // set before the first click, since it is called without a null check.
            mOnClickListener.onItemClick(getAdapterPosition(), v);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        final View v = LayoutInflater.from(context).inflate(R.layout.promo_grid_item, parent, false);

        // Image, name and card sizes are fixed once at creation from mElementwidth, so every card
        // in the adapter shares them.
        return applyItemSizes(new HomePromoRecyclerAdapter.ViewHolder(v), v, context);
    }

    @Override
    public void onBindViewHolder(HomePromoRecyclerAdapter.ViewHolder holder, int position) {

        // Position and product are stored first so the impression task posted at the end of this
        // method sees this binding.
        final CatalogProduct product = mProducts.get(position);
        holder.mPosition = position;
        holder.mProduct = product;

        // check if is discount product
        if (product != null && product.hasDiscount()) {

            if(CustomApplication.INSTANCE.getCountry().isBlackFridayActive()){
                holder.mBlackFridayBadge.setVisibility(View.VISIBLE);
            }

            String discountAmount;
            // Right-to-left layouts below API 17 put the minus sign after the formatted
            // percentage, all others before it, so a formatted value V shows as "V-" or "-V".
            if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                discountAmount = CurrencyFormatter.formatPercentage(product.getMaxSavingPercentage().doubleValue());
                holder.mProductDiscountPercentage.setText(discountAmount + "-");
            } else {
                discountAmount = CurrencyFormatter.formatPercentage(product.getMaxSavingPercentage().doubleValue());
                holder.mProductDiscountPercentage.setText("-" + discountAmount);
            }

            holder.mProductPriceWithDiscount.setText(product.getSpecialPriceFormatted());
            holder.mProductPriceWithDiscount.setVisibility(View.VISIBLE);
            holder.mProductPrice.setVisibility(View.GONE);
            holder.mProductName.setVisibility(View.VISIBLE);
            holder.mProductDiscountPercentage.setVisibility(View.VISIBLE);
            holder.mProductName.setText(product.getName());
            // Detect the text View has more than 2 lines.
            holder.mProductPrice.setSizeChangeListener(mTextViewSizeChanged, holder, product);
        } else {
            holder.mBlackFridayBadge.setVisibility(View.GONE);
            holder.mProductName.setVisibility(View.VISIBLE);
            holder.mProductPrice.setText(product.getSpecialPriceFormatted());
            holder.mProductPrice.setVisibility(View.VISIBLE);
            holder.mProductPriceWithDiscount.setVisibility(View.GONE);
            holder.mProductDiscountPercentage.setVisibility(View.GONE);
            holder.mProductName.setText(product.getName());
        }

        // When images exist only the first is used; a null first entry leaves an empty URL, which
        // is passed to the image view without being expanded.
        if (product.getProductImages() != null && (!product.getProductImages().isEmpty())) {

            String imageUrl = "";
            if (null != product.getProductImages().get(0)) {
                imageUrl = product.getProductImages().get(0);
            }
            if (imageUrl != null && !imageUrl.isEmpty())
                imageUrl = ImageResolutionHelper.getCompleteImageUrlForId(imageUrl, "img_catalog");

            holder.mProductImage.setDefaultImageResId(R.drawable.img_placeholder);
            holder.mProductImage.setErrorImageResId(R.drawable.img_placeholder);
            holder.mProductImage.setImageUrl(imageUrl, RocketImageLoader.instance.getImageLoader(), holder.mProgressView);
        } else {
            holder.mProductImage.setDefaultImageResId(R.drawable.img_placeholder);
            holder.mProductImage.setImageUrl("", RocketImageLoader.instance.getImageLoader(), holder.mProgressView);
        }

        // A positive star value shows the filled bar and the value as text; zero or less shows
        // only the empty bar.
        if (product.getProductRating().getStars() > 0) {
            holder.mRatingCount.setText(String.valueOf(product.getProductRating().getStars()));
            holder.mRatingBar.setRating(Double.valueOf(product.getProductRating().getStars()).floatValue());
            holder.mRatingCount.setVisibility(View.VISIBLE);
            holder.mRatingBar.setVisibility(View.VISIBLE);
            holder.mEmptyRatingBar.setVisibility(View.GONE);

        } else {
            holder.mRatingBar.setVisibility(View.GONE);
            holder.mRatingCount.setVisibility(View.GONE);
            holder.mEmptyRatingBar.setVisibility(View.VISIBLE);
        }

        // Reposts this holder's impression task with a 2000 ms delay; a pending post of the same
        // task is cancelled first, so a holder rebound within two seconds records only its latest
        // binding.
        startRunnableAddImpression(holder.mRunAddToImpressions, 2000);
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    public CatalogProduct getItem(final int position) {
        return mProducts.get(position);
    }

    private HomePromoRecyclerAdapter.ViewHolder applyItemSizes(HomePromoRecyclerAdapter.ViewHolder holder, View v, Context context) {

        // Product image size adjustments
        ViewGroup.LayoutParams params = holder.mProductImage.getLayoutParams();

        // Padding subtracted from the image height, taken from the height_margin dimension already
        // converted to pixels.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.height_margin);

        params.width = mElementwidth;

        params.height = mElementwidth - padding;
        holder.mProductImage.setLayoutParams(params);

        // Product name size adjustments
        ViewGroup.LayoutParams itemParams = holder.mProductName.getLayoutParams();
        // The name is narrower than the card by 16 dp converted with the screen density.
        itemParams.width = mElementwidth - ViewUtils.dpToPx(16, context.getResources().getDisplayMetrics().density);
        holder.mProductName.setLayoutParams(itemParams);

        // Tablets fix the card at the card width and at that width plus 100 dp of height, and
        // these same params then go to the item root.
        if (mIsTablet) {
            itemParams = holder.mCard.getLayoutParams();
            itemParams.width = mElementwidth;
            itemParams.height = mElementwidth + ViewUtils.dpToPx(100, context.getResources().getDisplayMetrics().density);
            holder.mCard.setLayoutParams(itemParams);

        }
        v.setLayoutParams(itemParams);
        holder.mCard.invalidate();
        return holder;
    }

    public void setOnItemClickListener(ProductsRecyclerAdapter.MyClickListener listener) {
        mOnClickListener = listener;
    }

    public void setLoadingView(View loadingView) {
        mLoadingView = loadingView;
    }

    public List<CatalogProduct> getProducts() {
        return mProducts;
    }

    public HashMap<String, ProductSeller> getProductSellers() {
        return mProductSellers;
    }

    /**
     * Removing before posting keeps at most one pending post of a given task on this handler.
     */
    private void startRunnableAddImpression(Runnable runnable, int time){
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, time);
    }
}
