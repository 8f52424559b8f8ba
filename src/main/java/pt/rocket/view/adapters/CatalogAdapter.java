/*
 * Binds a list of catalog products to a RecyclerView, mixing product cards with an optional info
 * header row and a footer or loading row after the products. A Builder collects the dataset,
 * layout, listeners and flags, and the private constructor copies them into the adapter, keeping
 * the same list and map references the caller passed in. getItemCount and getItemViewType decide
 * which row sits at each adapter position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills product rows, shifting positions by one when a header is present. Binding
 * a new product schedules a delayed impression record through a shared Handler, and the actions
 * button opens a popup menu whose choice is forwarded to a listener with the selected product.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.popup.CustomPopupMenu;

/**
 * Row types are plain ints: 1 for a product card, 2 for the footer, 3 for the loading row and 4
 * for the info header, and the creation, binding and counting methods below all switch on these
 * same values.
 */
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.ViewHolder> {

    /**
     * The list handed to Builder.withDataset, not a copy, so clear and addAll also change the
     * caller's list; it has to be set before the adapter is asked for its count.
     */
    private final List<CatalogProduct> mDataset;
    /**
     * Receives impression records and is the same list the caller passed to withImpressions, so
     * the caller sees every record added here.
     */
    private final List<ProductImpression> mProductImpressionList;
    /**
     * Buffers impressions recorded on the home catalog while mAppIsCollapsed is false; they move
     * into mProductImpressionList ahead of the first impression recorded once that flag is true.
     */
    private final List<ProductImpression> mProductImpressionListTemp;
    /**
     * Seller details keyed by seller screen name, used only to pick the certified or trusted
     * badge; the builder value replaces this default map, and a null map turns the lookup off.
     */
    private HashMap<String, ProductSeller> mSellerMap = new HashMap<>();

    private final Context mContext;
    private final int mLayoutId;
    private final boolean mIsHomeCatalogFragment;

    /**
     * Written by the actions button click and read by the popup menu listener, so the menu reports
     * the product whose button was pressed last; it is a dataset index, already shifted for the
     * header.
     */
    private int mSelectedPosition;
    private CatalogProduct mSelectedProduct;

    /**
     * Last parent seen in onCreateViewHolder, kept so setBottomLoading can pad the list; it stays
     * null until the first holder is created.
     */
    private ViewGroup mParent;
    private final boolean mHasActions;
    private final Handler mHandler;
    private final int mMenuId;
    private final IProductActionsClickListener mProductActionsClickListener;
    private UserProfileFragment.IUserProfileClick mElementClickListener;
    private final boolean mhasSellerPage;
    /**
     * Decides, on the home catalog, whether a new impression goes straight to the main list or
     * into the temp buffer; it starts false.
     */
    private boolean mAppIsCollapsed = false;
    /**
     * this flag will be used to know if the products should be shown as expired
     */
    private boolean mExpired = false;
    /**
     * this flag will be used to know if we should expect a header view
     */
    private boolean mHasHeader = false;
    /**
     * Count shown in the info header; exactly 1 picks the singular text, and any other value, zero
     * included, picks the plural.
     */
    private int mFiltersCounter;

    /**
     * Total number of catalog products as given to the builder, which can differ from the loaded
     * dataset size; only a total above 10 allows a footer row.
     */
    private final int mNumProducts;
    /**
     * 1 when the builder asked for a footer, else 0; getItemCount adds it only when no loading row
     * is shown and mNumProducts exceeds 10.
     */
    private int mFooterRowCount = 0;
    private boolean mHasLoadingBottom;

    private int mCustomViewsCount = 0;


    /**
     * Takes each builder value as is, so lists, the seller map and the handler are shared by
     * reference; only the temp impression list is a fresh empty list.
     */
    private CatalogAdapter(final Context context, final Builder builder) {
        mContext = context;
        mDataset = builder.getItems();
        mLayoutId = builder.getLayoutId();
        this.mProductImpressionList = builder.getProdImpressionsList();
        mProductImpressionListTemp = new ArrayList<>();
        this.mExpired = builder.isExpired();
        this.mHandler = builder.getHandler();
        this.mProductActionsClickListener = builder.getProductActionsClickListener();
        this.mElementClickListener = builder.getElementClickListener();
        this.mMenuId = builder.getMenuId();
        this.mHasActions = builder.isHasActions();
        this.mIsHomeCatalogFragment = builder.isHomeCatalogFragment();
        this.mNumProducts = builder.getTotalProducts();
        this.mFooterRowCount = builder.getFooterRowCount();
        this.mHasLoadingBottom = builder.hasBottomLoading();
        this.mHasHeader = builder.hasHeaderView();
        this.mhasSellerPage = builder.isHasSellerPage();
        this.mSellerMap = builder.getSellerMap();
    }

    /**
     * Builder class for {@link CatalogAdapter}
     */
    public static class Builder {

        private final Context mContext;
        private final Handler mHandler;
        private int mImageWidth;
        private int mNumberColumns;
        private int mLayoutId;
        private boolean mExpired = false;
        private List<CatalogProduct> mItems;
        private boolean mShowWishlistCounter;
        private IWishListManagement mWishListManagementListener;
        private ArrayList<ProductImpression> mProdImpressionsList;
        private int mMenuId;
        private IProductActionsClickListener mProductActionsClickListener;
        private boolean mHasActions;
        private int mFooterRowCount;
        private boolean mHasSellerPage;
        private UserProfileFragment.IUserProfileClick mElementClickListener;
        private boolean mIsHomeCatalogFragment;

        private int mTotalProducts;
        private FragmentType mFragmentType;
        private boolean mLoadingBottom;
        private boolean mHasHeaderView;
        private HashMap<String, ProductSeller> mSellerMap;

        /**
         * The no-argument Handler binds to the looper of the calling thread, so the builder has to
         * be created on a thread that has one, and that thread runs the delayed impression tasks.
         */
        public Builder(final Context context) {
            mContext = context;
            mHandler = new Handler();
        }

        /**
         * Values that were never set keep Java defaults: zero layout and menu ids, false flags,
         * and null lists, listeners and seller map.
         */
        public CatalogAdapter build() {
            return new CatalogAdapter(mContext, this);
        }

        public Builder withBottomLoading(boolean loadingBottom) {
            this.mLoadingBottom = loadingBottom;
            return this;
        }

        public Builder withHeaderView(boolean headerExists) {
            this.mHasHeaderView = headerExists;
            return this;
        }

        public Builder withDataset(List<CatalogProduct> dataset) {
            this.mItems = dataset;
            return this;
        }

        /**
         * This total also gates the footer: with 8 products no footer row appears even after
         * setHasFooter(true), while 30 allows one.
         */
        public Builder withTotalProducts(int totalProducts) {
            this.mTotalProducts = totalProducts;
            return this;
        }

        public Builder withImpressions(ArrayList<ProductImpression> prodImpressionsList) {
            this.mProdImpressionsList = prodImpressionsList;
            return this;
        }

        public Builder withLayoutId(int layoutId) {
            this.mLayoutId = layoutId;
            return this;
        }

        public Builder withNumberOfColumns(int numberOfColumns) {
            this.mNumberColumns = numberOfColumns;
            return this;
        }

        public Builder isExpired(boolean expired) {
            this.mExpired = expired;
            return this;
        }

        public Builder withWishlistListener(IWishListManagement listener) {
            this.mWishListManagementListener = listener;
            return this;
        }

        public Builder hasWishlistCounter(boolean show) {
            this.mShowWishlistCounter = show;
            return this;
        }

        public Builder withMenuId(int menuResId) {
            this.mMenuId = menuResId;
            return this;
        }

        public Builder withImageWidth(int width) {
            this.mImageWidth = width;
            return this;
        }

        public Builder hasActions(boolean hasActions) {
            this.mHasActions = hasActions;
            return this;
        }

        /**
         * Stored as a row count rather than a flag so getItemCount can add it directly.
         */
        public Builder setHasFooter(boolean hasFooter) {
            mFooterRowCount = hasFooter ? 1 : 0;
            return this;
        }

        public Builder setIsSellerPage(boolean isSellerPage) {
            this.mHasSellerPage = isSellerPage;
            return this;
        }

        public Builder setProductActionsClickListener(final IProductActionsClickListener listener) {
            mProductActionsClickListener = listener;
            return this;
        }

        public Builder withElementClickListener(final UserProfileFragment.IUserProfileClick listener) {
            this.mElementClickListener = listener;
            return this;
        }

        public Builder isHomeCatalogFragment(final boolean value) {
            this.mIsHomeCatalogFragment = value;
            return this;
        }

        public Builder withFragmentType(final FragmentType type) {
            this.mFragmentType = type;
            return this;
        }

        public Builder withSellerMap(HashMap<String, ProductSeller> map) {
            this.mSellerMap = map;
            return this;
        }

        public List<CatalogProduct> getItems() {
            return mItems;
        }

        public ArrayList<ProductImpression> getProdImpressionsList() {
            return mProdImpressionsList;
        }

        public int getLayoutId() {
            return mLayoutId;
        }

        public boolean isExpired() {
            return mExpired;
        }

        public HashMap<String, ProductSeller> getSellerMap() {
            return mSellerMap;
        }

        public int getMenuId() {
            return mMenuId;
        }

        public Handler getHandler() {
            return mHandler;
        }

        public IProductActionsClickListener getProductActionsClickListener() {
            return mProductActionsClickListener;
        }

        public boolean isHasActions() {
            return mHasActions;
        }

        public int getFooterRowCount() {
            return mFooterRowCount;
        }

        public boolean isHasSellerPage() {
            return mHasSellerPage;
        }

        public UserProfileFragment.IUserProfileClick getElementClickListener() {
            return mElementClickListener;
        }

        public boolean isHomeCatalogFragment() {
            return mIsHomeCatalogFragment;
        }

        public int getTotalProducts() {
            return mTotalProducts;
        }

        public boolean hasBottomLoading() {
            return mLoadingBottom;
        }

        public boolean hasHeaderView() {
            return mHasHeaderView;
        }
    }

    /**
     * Serves every row type; which views it looks up depends on the type it is built for, so
     * fields belonging to other types stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View mProductCardView;
        public View mProductSection;
        public View mMabayaHeader;
        public CatalogProduct mProduct;
        public ImageView mProductImage;
        public TextView mProductName;
        public CustomTextView mProductPrice;
        public CustomTextView mProductPriceWithDiscount;
        public View mActions;
        public int mPosition;
        public View mProgressView;
        public View mOverlay;
        public TextView mFooterMessage;
        public View mBlackFridayBadge;
        public RatingBar mRatingBar;
        public RatingBar mEmptyRatingBar;
        public TextView mRatingCount;
        public View mSellerTrusted;
        public View mSellerCertified;
        /**
         * Created once per holder and reused across binds, so removing and reposting it in
         * startRunnableAddImpression cancels a pending record from this same holder. It reads
         * mPosition and mProduct when it runs, so it records whatever the holder shows once the
         * delay ends.
         */
        public Runnable mRunAddToImpressions;
        public View mMabayaHeaderText;
        public TextView mProductsCount;
        public TextView mFiltersCount;
        int mLayoutId;
        public View mPlaceHolderView;
        public TextView mDiscountPercentage;

        public ViewHolder(final View itemView, final int viewType) {
            super(itemView);

            // Loading and info header rows hold no product and get no click listener; only the
            // info header needs its two count views.
            if (viewType == 3 || viewType == 4) { //loading row or info header

                if (viewType == 4) {
                    mProductsCount = (TextView) itemView.findViewById(R.id.products_count);
                    mFiltersCount = (TextView) itemView.findViewById(R.id.filters_applied_count);
                }

            } else {

                // Footer rows take this branch too, so they also get the click listener, and ids
                // their layout lacks come back as null.
                itemView.setOnClickListener(this);

                mMabayaHeader = itemView.findViewById(R.id.mabaya_header);
                mMabayaHeaderText = itemView.findViewById(R.id.mabaya_header_text);
                mProductCardView = itemView.findViewById(R.id.grid_product_card);
                mProductSection = itemView.findViewById(R.id.product_card);
                mProductImage = (ImageView) itemView.findViewById(R.id.catalog_product_image);
                mProductName = (TextView) itemView.findViewById(R.id.catalog_product_name);
                mProductPrice = (CustomTextView) itemView.findViewById(R.id.catalog_product_price);
                mProductPriceWithDiscount = (CustomTextView) itemView.findViewById(R.id.catalog_product_price_with_discount);
                mProgressView = itemView.findViewById(R.id.catalog_loading_progress);
                mActions = itemView.findViewById(R.id.catalog_product_actions);
                mOverlay = itemView.findViewById(R.id.img_overlay);
                mFooterMessage = (TextView) itemView.findViewById(R.id.catalog_footer_text);
                mBlackFridayBadge = itemView.findViewById(R.id.discount_container);
                mRatingBar = (RatingBar) itemView.findViewById(R.id.product_rating);
                mEmptyRatingBar = (RatingBar) itemView.findViewById(R.id.product_rating_empty);
                mRatingCount = (TextView) itemView.findViewById(R.id.rating_count);
                mSellerTrusted = itemView.findViewById(R.id.seller_state_trusted);
                mSellerCertified = itemView.findViewById(R.id.seller_state_certified);
                mPlaceHolderView = itemView.findViewById(R.id.catalog_product_no_image);
                mDiscountPercentage = (TextView) itemView.findViewById(R.id.discount_percentage);

                mRunAddToImpressions = new Runnable() {
                    @Override
                    public void run() {
                        // On the home catalog, impressions wait in the temp list until
                        // mAppIsCollapsed is true; then the buffered ones are flushed first so
                        // earlier records stay ahead of the new one.
                        if (mIsHomeCatalogFragment) { //product impressions should be added delayed if on home fragment
                            if (mAppIsCollapsed) {
                                if (mProductImpressionListTemp != null && !mProductImpressionListTemp.isEmpty()) {
                                    mProductImpressionList.addAll(mProductImpressionListTemp);
                                    mProductImpressionListTemp.clear();
                                }
                                mProductImpressionList.add(new ProductImpression(mPosition, mProduct));
                            } else {
                                mProductImpressionListTemp.add(new ProductImpression(mPosition, mProduct));
                            }
                        } else { //other fragments should add directly to main list
                            mProductImpressionList.add(new ProductImpression(mPosition, mProduct));
                        }
                    }
                };
            }
        }

        @Override
        public void onClick(final View v) {
            // Reports the adapter position, which counts the header row, whereas the action menu
            // subtracts it.
            if (mElementClickListener != null) {
                mElementClickListener.onClickListener(getAdapterPosition());
            }
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent,
                                         final int viewType) {

        // Kept so setBottomLoading can later pad this parent.
        mParent = parent;

        View view;
        ViewHolder holder;

        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.catalog_list_footer, parent, false);

            holder = new ViewHolder(view, viewType);

        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_item, parent, false);

            holder = new ViewHolder(view, viewType);

        } else if (viewType == 4) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.catalog_info_container, parent, false);

            holder = new ViewHolder(view, viewType);

        } else {
            // Product rows use the layout from the builder; it must contain
            // catalog_product_actions, because mActions is used right below without a null check.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(mLayoutId, parent, false);

            holder = new ViewHolder(view, viewType);
            holder.mActions.setVisibility(mHasActions ? View.VISIBLE : View.GONE);

            if (mHasActions) {
                final ViewHolder viewHolder = holder;
                holder.mActions.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Resolved at click time rather than at bind time, because the holder's
                        // position may have changed since binding. With a header, adapter position
                        // 3 becomes dataset index 2; position 0 is left unchanged.
                        mSelectedPosition = viewHolder.getAdapterPosition();
                        if (mHasHeader && mSelectedPosition > 0) {
                            mSelectedPosition -= 1;
                        }
                        mSelectedProduct = mDataset.get(mSelectedPosition);
                        CustomPopupMenu popupMenu = new CustomPopupMenu(mContext, v);
                        popupMenu.getMenuInflater().inflate(mMenuId, popupMenu.getMenu());

                        // The menu resource may lack this item, hence the null check; its title
                        // switches between add-to-cart and buy-now depending on whether the cart
                        // is enabled.
                        MenuItem addToCartMenuItem = popupMenu.getMenu().findItem(R.id.shop_action_add_to_cart);

                        if (addToCartMenuItem != null) {
                            if (CustomApplication.INSTANCE.isCartEnabled()) {
                                addToCartMenuItem.setTitle(R.string.STRING_ADD_TO_CART);
                            } else {
                                addToCartMenuItem.setTitle(R.string.STRING_BUY_NOW);
                            }
                        }

                        // The listener reads mSelectedPosition and mSelectedProduct, so both are
                        // written above before the menu is shown.
                        popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                        popupMenu.show();
                    }
                });
            }
        }

        holder.mLayoutId = mLayoutId;

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        switch (getItemViewType(position)) {

            case 4: // topinfo
                // The total comes from the builder, not the dataset size: a total of 42 shows "42
                // " followed by the items string.
                holder.mProductsCount.setText(mNumProducts + " " + mContext.getString(R.string.STRING_ITEMS));
                if (mFiltersCounter == 1)
                    holder.mFiltersCount.setText(mFiltersCounter + " " + mContext.getString(R.string.STRING_FILTER_APPLIED));
                else
                    holder.mFiltersCount.setText(mFiltersCounter + " " + mContext.getString(R.string.STRING_FILTERS_APPLIED));

                break;

            case 2: //footer
                // Seller pages get the discover-shop text, any other page the see-shop text.
                if (mhasSellerPage) {
                    holder.mFooterMessage.setText(mContext.getString(R.string.STRING_DISCOVER_SHOP));
                } else {
                    holder.mFooterMessage.setText(mContext.getString(R.string.STRING_SEE_SHOP));
                }
                break;

            case 1: //other items
                // Needed because a type 1 row can exist with an empty list: with no header, no
                // products and the loading flag on, getItemCount returns 1 and getItemViewType(0)
                // returns 1, since the loading check skips position 0.
                if (mDataset.size() > 0) {
                    // Turns the adapter position into a dataset index: with a header, adapter
                    // position 1 is product 0.
                    if (mHasHeader) {
                        position--;
                    }
                    CatalogProduct product = mDataset.get(position);

                    // Shows the header when the item is a Mabaya ad
                    if(!product.getMabayaAdInfo().isEmpty()){
                        holder.mMabayaHeader.setVisibility(View.VISIBLE);
                    } else {
                        holder.mMabayaHeader.setVisibility(View.GONE);
                    }

                    // Compared by reference before the holder is updated, so rebinding the same
                    // product object does not schedule another impression.
                    final boolean sameProduct = holder.mProduct == product;
                    // The tag and mPosition hold the dataset index, not the adapter position.
                    holder.mActions.setTag(position);
                    holder.mPosition = position;
                    holder.mProduct = product;

                    // The discount layout needs both a discount and a nonzero maximum saving;
                    // otherwise the regular price is shown and the badge and percentage are
                    // hidden.
                    if (product.hasDiscount() && product.getMaxSavingPercentage().doubleValue() != 0.0) {

                        if (CustomApplication.INSTANCE.getCountry().isBlackFridayActive()) {
                            holder.mBlackFridayBadge.setVisibility(View.VISIBLE);
                        }

                        // On right-to-left layouts below API 17 the minus sign is appended after
                        // the percentage instead of placed before it.
                        if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            holder.mDiscountPercentage.setText(CurrencyFormatter.formatPercentage(product.getMaxSavingPercentage().doubleValue()) + "-");
                        } else {
                            holder.mDiscountPercentage.setText("-" + CurrencyFormatter.formatPercentage(product.getMaxSavingPercentage().doubleValue()));
                        }

                        holder.mDiscountPercentage.setVisibility(View.VISIBLE);
                        holder.mProductPriceWithDiscount.setText(product.getSpecialPriceFormatted());
                        holder.mProductPriceWithDiscount.setVisibility(View.VISIBLE);
                        holder.mProductPrice.setVisibility(View.GONE);

                    } else {

                        holder.mDiscountPercentage.setVisibility(View.GONE);
                        holder.mBlackFridayBadge.setVisibility(View.GONE);
                        holder.mProductPrice.setText(product.getPriceFormatted());
                        holder.mProductPrice.setVisibility(View.VISIBLE);
                        holder.mProductPrice.setMaxLines(1);
                        holder.mProductPrice.setVisibility(View.VISIBLE);
                        holder.mProductPriceWithDiscount.setVisibility(View.GONE);
                    }

                    holder.mProductName.setVisibility(View.VISIBLE);
                    holder.mProductName.setMaxLines(1);
                    holder.mProductName.setText(product.getName());

                    // With no images, as with a null first entry, an empty URL is loaded, so the
                    // no-image view replaces the previous product's picture.
                    if (product.getProductImages() != null && !product.getProductImages().isEmpty()) {
                        String imageToLoad = "";
                        if (null != product.getProductImages()
                                .get(0)) {
                            imageToLoad = ImageResolutionHelper.getCompleteImageUrlForId(
                                    product.getProductImages().get(0),
                                    "img_catalog");
                        }
                        RocketImageLoader.getInstance().loadImage(imageToLoad,
                                holder.mProductImage, holder.mProgressView, holder.mPlaceHolderView);
                    } else {
                        RocketImageLoader.getInstance().loadImage("",
                                holder.mProductImage, holder.mProgressView, holder.mPlaceHolderView);
                    }

                    // Expired rows show the overlay view, make it clickable so it takes taps on
                    // it, and give it a fixed background color; other rows hide it.
                    if (mExpired) {
                        holder.mOverlay.setVisibility(View.VISIBLE);
                        holder.mOverlay.setClickable(true);
                        mContext.getResources();
                        holder.mOverlay.setBackgroundColor(0x89FFFFFF);
                    } else {
                        holder.mOverlay.setVisibility(View.GONE);
                    }

                    // Only a star value above zero shows the filled bar and the count text, which
                    // is the star value itself; zero shows the empty bar instead.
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

                    // Badges are only touched when seller certification is active for the country
                    // and a seller map exists; certified wins over trusted, and a seller missing
                    // from the map shows neither.
                    if (CustomApplication.INSTANCE.getCountry().isSellerCertificationActive() && mSellerMap != null) {

                        ProductSeller productSeller = mSellerMap.get(product.getSellerScreenName());

                        if (productSeller != null) {

                            if (productSeller.isCertified()) {

                                holder.mSellerCertified.setVisibility(View.VISIBLE);
                                holder.mSellerTrusted.setVisibility(View.GONE);

                            } else {
                                if (productSeller.isTrusted()) {
                                    holder.mSellerTrusted.setVisibility(View.VISIBLE);
                                    holder.mSellerCertified.setVisibility(View.GONE);

                                } else {
                                    holder.mSellerCertified.setVisibility(View.GONE);
                                    holder.mSellerTrusted.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            holder.mSellerCertified.setVisibility(View.GONE);
                            holder.mSellerTrusted.setVisibility(View.GONE);
                        }
                    }

                    // Only a newly bound product restarts the 2000 ms timer, so the impression is
                    // recorded after the holder keeps its product for two seconds; binding another
                    // product before then cancels the pending one and starts again.
                    if (!sameProduct) {
                        startRunnableAddImpression(holder.mRunAddToImpressions, 2000);
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 products, a header, no loading row, a total of 30 and a footer give 5 + 1 + 1
        // = 7 rows; with a total of 8 the footer is dropped and 6 remain. A loading row adds
        // exactly one row and replaces the footer count instead of adding to it.
        int itemsAmount;
        if (mHasLoadingBottom) {
            mCustomViewsCount = 2;
            itemsAmount = mDataset.size() + 1;
        } else if (mNumProducts <= 10) {
            itemsAmount = mDataset.size();
        } else {
            itemsAmount = mDataset.size() + mFooterRowCount;
        }
        if (mHasHeader) {
            mCustomViewsCount += 1;
            itemsAmount += 1;
        }

        return itemsAmount;
    }

    @Override
    public int getItemViewType(final int position) {
        //the loading and footer rows come right after the dataset and the header, if it exists
        int loadingIndex = mDataset.size();
        //mHasLoadingBottom adds a loading footer while mNumProducts > 10 adds a normal footer
        if(mHasHeader){
            loadingIndex = loadingIndex +1;
        }
        // Example with 5 products and a header: position 6 is the loading row (3) when loading is
        // on, else the footer (2) if the total exceeds 10, position 0 is the header (4) and
        // positions 1 to 5 are products; loading wins over the footer when both apply.
        if (mHasLoadingBottom && position != 0 && position == loadingIndex) {
            return 3;
        }
        //footer is shown when there are more than 10 products, but never on the first position
        else if (mNumProducts > 10 && position != 0 && position == loadingIndex) {
           return 2;
        }
        else if (mHasHeader && position == 0) {
                return 4;
           }
        else {
            return 1;
        }
    }

    /**
     * Removing first keeps at most one pending run per runnable, so posting the same holder's
     * runnable again just restarts its delay.
     */
    private void startRunnableAddImpression(final Runnable runnableAddImpression, final int milliseconds) {
        mHandler.removeCallbacks(runnableAddImpression);
        mHandler.postDelayed(runnableAddImpression, milliseconds);
    }

    /**
     * Set a favorite or not in one position of the product list
     *
     * @param position
     * @param favoriteState
     */
    public void setInWishlist(final int position, final boolean favoriteState) {
        // Takes a dataset index with no header shift and ignores indexes at or past the end; it
        // does not notify, so the row is not redrawn here.
        if (position < mDataset.size()) {
            mDataset.get(position).setInWishlist(favoriteState);
        }
    }

    /**
     * Gets an item in a especific position
     *
     * @param position
     * @return the CatalogProduct. If does not exists, return null.
     */
    @Nullable
    public CatalogProduct getItem(final int position) {
        // Uses the same dataset indexing as setInWishlist, so adapter positions must be shifted by
        // the caller when a header exists.
        if (position < mDataset.size()) {
            return mDataset.get(position);
        }
        return null;
    }

    /**
     * Clears the current dataset
     */
    public void clear() {
        // Because the list is shared, the caller's list is emptied too.
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Set if the catalog list should show its products as expired
     *
     * @param expired
     */
    public void setExpired(final boolean expired) {
        mExpired = expired;
        notifyDataSetChanged();
    }

    /**
     * Set the amount of the filters applied
     *
     * @param filtersCount
     */
    public void setFiltersCounter(final int filtersCount) {
        // Only the info header row displays this count, but the whole list is refreshed.
        mFiltersCounter = filtersCount;
        notifyDataSetChanged();
    }

    /**
     * Adds all the items to the current list
     *
     * @param c
     */
    public void addAll(final Collection<? extends CatalogProduct> c) {
        // Below API 11 products are added one at a time; both paths append in the collection's
        // iteration order before refreshing every row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            for (final CatalogProduct product : c) {
                mDataset.add(product);
            }
        } else {
            mDataset.addAll(c);
        }
        notifyDataSetChanged();
    }

    /**
     * Holders read this field on each click, so rows already on screen use the new listener right
     * away.
     */
    public void setOnClickListener(final UserProfileFragment.IUserProfileClick listener) {
        mElementClickListener = listener;
    }

    /**
     * Changes what getItemCount and getItemViewType return without notifying, so the caller has to
     * refresh the adapter for the loading row to appear or go. Turning it off also gives the known
     * parent a 70 dp bottom padding, converted with the screen density.
     */
    public void setBottomLoading(final boolean loading) {
        mHasLoadingBottom = loading;
        if (!loading && mParent != null) {
            mParent.setPadding(0, 0, 0, ViewUtils.dpToPx(70, mContext.getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Each callback receives the dataset index and product saved when the actions button was
     * pressed.
     */
    public interface IProductActionsClickListener {
        void onDeleteActionClick(final int position, final CatalogProduct product);

        void onEditActionClick(final int position, final CatalogProduct product);

        void onAddToCartActionClick(final int position, final CatalogProduct product);

        void onShareActionClick(final int position, final CatalogProduct product);
    }

    public interface IWishListManagement {
    }

    /**
     * Maps the chosen item id to one callback with the stored position and product; other ids, or
     * a missing listener, trigger nothing, and false is returned in every case.
     */
    private final CustomPopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new CustomPopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (null != mProductActionsClickListener) {
                if (R.id.shop_action_add_to_cart == item.getItemId()) {
                    mProductActionsClickListener.onAddToCartActionClick(mSelectedPosition, mSelectedProduct);
                } else if (R.id.shop_action_share == item.getItemId()) {
                    mProductActionsClickListener.onShareActionClick(mSelectedPosition, mSelectedProduct);
                } else if (R.id.shop_action_delete == item.getItemId()) {
                    mProductActionsClickListener.onDeleteActionClick(mSelectedPosition, mSelectedProduct);
                } else if (R.id.shop_action_edit == item.getItemId()) {
                    mProductActionsClickListener.onEditActionClick(mSelectedPosition, mSelectedProduct);
                }
            }
            return false;
        }
    };
}
