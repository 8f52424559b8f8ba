/*
 * Binds a list of cart products to RecyclerView rows. Each row shows a product card with price and
 * discount data, a quantity control and a shipping-method control, plus a status line when stock,
 * COD or shipping rules flag the product. A Builder gathers the data set, flags and callback
 * interfaces, and the constructor copies them into fields that the inner holder and the two
 * spinner listeners read. When the list is editable, rows show quantity and shipping spinners;
 * their selections update the product object, write quantities through CartTableHelper and notify
 * the update, recalculation and edit-mode callbacks. Otherwise rows show plain quantity and
 * shipping text, and clicks on that text reach onClick. mChangedEnvironment and mIsEditMode are
 * shared between the listeners and binding.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.CartProductCard;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.SpinnerInteractionListener;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ShippingMethod;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ViewUtils;

/**
 * Implements View.OnClickListener so the read-only quantity text and shipping label bound below
 * can share one click handler.
 */
public class CartListAdapter extends RecyclerView.Adapter<CartListAdapter.SimpleViewHolder> implements View.OnClickListener {
    private final Context mContext;
    /**
     * Optional, and every call site null-checks it. Its presence also enables the
     * unavailable-shipping status for products whose shipping-method list is empty.
     */
    private final ITotalRecalculation mTotalRecalcListener;
    /**
     * Called without a null check by the quantity spinner's removal branch and by the remove
     * button, so it must be supplied whenever those can fire.
     */
    private final IRemoveFromCart mIRemoveFromCartListener;
    private final IUpdateCartQuantities mUpdateCartQuantitiesListener;
    private final IGoToPDV mGoToPDV;
    private ArrayList<ProductCartObject> mCartProducts;
    private boolean mProceed;
    private boolean mIsPickUpMode = false;
    private boolean mIsEditable = false;
    /**
     * Set true by shipping-method changes, the remove button and shipping label clicks, and false
     * by quantity changes and quantity text clicks. While true, binding hides COD notices for
     * products whose shipping method id is "6".
     */
    private boolean mIsEditMode = false;
    private boolean mMarkForRemovedEnabled = false;
    /**
     * Set by either spinner listener when a selection really changes something, then read in the
     * same callback to decide whether to ask for recalculation and edit mode.
     */
    private boolean mChangedEnvironment = false;
    private boolean mDividerEnabled;
    /**
     * Passed unchanged as the first argument of every ITotalRecalculation call made by this
     * adapter.
     */
    private int mCartOrderPosition;
    /**
     * Overwritten on every editable bind with the bound product's list, so it holds only the list
     * of the most recently bound row.
     */
    private ArrayList<ShippingMethod> mShippingMethodList;
    private boolean mAdjustQuantityLayout;
    private IStartEditMode mIStartEditModeListener;

    /**
     * Handles quantity spinner picks. It acts only when the inherited userSelect flag is set, and
     * it reads the row index back from the spinner tag that onBindViewHolder stores. Any item
     * whose id is not "-1" must have a label that parses as an integer. An item with id "-1" leads
     * to the removal path instead.
     */
    private final SpinnerInteractionListener mOnQuantitySelectedListener = new SpinnerInteractionListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (userSelect) {
                int viewPosition = (int) parent.getTag();
                GenericObject item = ((GenericSpinnerAdapter) parent.getAdapter()).getItem(position);

                if (!item.getId().equals("-1")) {
                    // The list can shrink after a removal while a spinner still holds an old
                    // position tag. This guard prevents an IndexOutOfBoundsException in the
                    // quantity branch, and the removal branch checks the same bound.
                    if (viewPosition < mCartProducts.size()) {
                        ProductCartObject currentProduct = mCartProducts.get(viewPosition);
                        int lastSelection = currentProduct.getCartItemQuantity();
                        // Example: picking label "4" for a product holding 2 sets the quantity to
                        // 4 and stores 4 for its simple SKU, then runs the update callback.
                        // Picking the current quantity again changes nothing.
                        int selectedQuantity = Integer.valueOf(item.getLabel());
                        if (lastSelection != selectedQuantity) {
                            mChangedEnvironment = true;
                            currentProduct.setCartItemQuantity(selectedQuantity);
                            CartTableHelper.setQuantOfProduct(currentProduct.getSimpleSku(), Integer.valueOf(item.getLabel()));
                            if (mUpdateCartQuantitiesListener != null)
                                mUpdateCartQuantitiesListener.updateCartQuantities();
                        }
                    }
                } else if (viewPosition < mCartProducts.size()) {
                    // The removal branch ignores a stale tag beyond the list. A
                    // product whose shipping method is not "6" is removed in every mode. A product
                    // with no method, or with method "6", is removed only when not in pick-up
                    // mode.
                    if (mCartProducts.get(viewPosition).getSelectedShippingMethod() != null && !mCartProducts.get(viewPosition).getSelectedShippingMethod().getId().equals("6")) {
                        mIRemoveFromCartListener.removeFromCart(mCartProducts.get(viewPosition).getSimpleSku());
                        if (mTotalRecalcListener != null) {
                            mChangedEnvironment = true;
                            mTotalRecalcListener.removeFromCartRecalculation(mCartOrderPosition, mCartProducts.get(viewPosition));
                        }
                    } else if (!mIsPickUpMode) {
                        mIRemoveFromCartListener.removeFromCart(mCartProducts.get(viewPosition).getSimpleSku());
                        if (mTotalRecalcListener != null) {
                            mChangedEnvironment = true;
                            mTotalRecalcListener.removeFromCartRecalculation(mCartOrderPosition, mCartProducts.get(viewPosition));
                        }
                    }
                }

                // The flag is cleared first, then the pending recalculation is requested and edit
                // mode restarts with mIsEditMode false. The next bind may therefore show COD
                // notices for method "6" products again.
                if (mChangedEnvironment) {
                    mChangedEnvironment = false;
                    if (mTotalRecalcListener != null)
                        mTotalRecalcListener.pendingRecalculation(mCartOrderPosition);
                    if (mIStartEditModeListener != null) {
                        mIsEditMode = false;
                        mIStartEditModeListener.startEditMode();
                    }

                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public interface IUpdateCartQuantities {
        void updateCartQuantities();
    }

    public interface IGoToPDV {
        void goToPDV(String sku);
    }

    public interface IRemoveFromCart {
        void removeFromCart(String sku);
    }

    public interface ITotalRecalculation {

        void pendingRecalculation(int _cartOrderPosition);

        void removeFromCartRecalculation(int _cartOrderPosition, ProductCartObject item);
    }

    public interface IStartEditMode {
        void startEditMode();
    }

    /**
     * Handles shipping-method picks. The picked position indexes getShippingMethodList() directly,
     * so the spinner adapter built from getShippingMethodsSpinnerList() must list methods in the
     * same order.
     */
    private final SpinnerInteractionListener mOnShippingMethodSelectedListener = new SpinnerInteractionListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (userSelect) {
                int viewPosition = (int) parent.getTag();

                if (viewPosition < mCartProducts.size()) {
                    ProductCartObject productCartObject = mCartProducts.get(viewPosition);
                    ShippingMethod currentShippingMethod = productCartObject.getSelectedShippingMethod();
                    ShippingMethod newShippingMethod = productCartObject.getShippingMethodList().get(position);
                    // Methods are compared by id, so picking the method already selected leaves
                    // the product untouched and triggers no callback. The current selection must
                    // be non-null here; onBindViewHolder sets it whenever it fills this spinner.
                    if (!currentShippingMethod.getId().equals(newShippingMethod.getId())) {
                        mChangedEnvironment = true;
                        productCartObject.setSelectedShippingMethod(productCartObject.getShippingMethodList().get(position));
                    }
                }

                if (mTotalRecalcListener != null && mChangedEnvironment)
                    mTotalRecalcListener.pendingRecalculation(mCartOrderPosition);

                // Unlike the quantity listener, this path turns edit mode on before notifying the
                // listener.
                if (mIStartEditModeListener != null && mChangedEnvironment) {
                    mIsEditMode = true;
                    mIStartEditModeListener.startEditMode();
                    mChangedEnvironment = false;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * An inner, non-static class, because it reads the adapter's mContext, mAdjustQuantityLayout
     * and mIsEditable and wires the adapter's spinner listeners. The constructor sets all of them
     * before any holder is created.
     */
    public class SimpleViewHolder extends RecyclerView.ViewHolder {

        final CartProductCard mCartProductCard;
        final View mRemoveFromCart;
        final TextView mRemoveOverlay;
        final CustomSpinner mQuantitySpinner;
        final CustomSpinner mShippingMethodsSpinner;
        final TextView mCheckoutQuantity;
        final View mQuantitySpinnerContainer;
        final View mOverlay;
        final View mShippingMethodsSpinnerContainer;
        final TextView mShippingLabel;
        final View mContainer;

        private TextView mProductStatus;

        public SimpleViewHolder(View view) {
            super(view);
            mCartProductCard = (CartProductCard) view.findViewById(R.id.cart_item_card);
            mQuantitySpinner = (CustomSpinner) view.findViewById(R.id.product_quantity_spinner);
            mRemoveFromCart = view.findViewById(R.id.actions_container);
            mQuantitySpinnerContainer = view.findViewById(R.id.quantity_spinner_container);
            mOverlay = view.findViewById(R.id.overlay);
            mRemoveOverlay = (TextView) view.findViewById(R.id.remove_overlay);
            // Several views are looked up inside the product card rather than the row, so both row
            // layouts must nest them under cart_item_card.
            mCheckoutQuantity = (TextView) mCartProductCard.findViewById(R.id.checkout_quantity);
            mProductStatus = (TextView) view.findViewById(R.id.product_status);
            mShippingMethodsSpinner = (CustomSpinner) mCartProductCard.findViewById(R.id.shipping_method_spinner);
            mShippingMethodsSpinnerContainer = mCartProductCard.findViewById(R.id.shipping_method_spinner_container);
            mShippingLabel = (TextView) mCartProductCard.findViewById(R.id.shipping_label);
            mQuantitySpinner.setOnItemSelectedListener(mOnQuantitySelectedListener);
            mQuantitySpinner.setOnTouchListener(mOnQuantitySelectedListener);
            // On API 23 and above the quantity spinner gets a wider width, taken from the
            // dimension already converted to pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The cast requires the quantity spinner's parent to be a LinearLayout in both
                // layouts on these API levels.
                LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams) mQuantitySpinner.getLayoutParams();
                newParams.width = mContext.getResources().getDimensionPixelOffset(R.dimen.quantity_spinner_width_marshmellow);
                mQuantitySpinner.setLayoutParams(newParams);
            }

            // Only holders built for the checkout layout wire the shipping spinner. In the other
            // layout a pick on that spinner reaches no listener.
            if(mAdjustQuantityLayout) {
                mShippingMethodsSpinner.setOnItemSelectedListener(mOnShippingMethodSelectedListener);
                mShippingMethodsSpinner.setOnTouchListener(mOnShippingMethodSelectedListener);
            }

            mContainer = view.findViewById(R.id.product_cart_container);

            // Visibility is fixed when the holder is created, since mIsEditable is assigned only
            // in the constructor.
            if (!mIsEditable)
                mRemoveFromCart.setVisibility(View.GONE);
            else
                mRemoveFromCart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies every builder value once. The data set is kept by reference, so the caller's list and
     * the adapter share the same list object. The builder's Boolean getters are unboxed here from
     * primitive fields.
     */
    public CartListAdapter(final Context context, final Builder builder) {
        mContext = context;
        mCartProducts = builder.getDataSet();
        mUpdateCartQuantitiesListener = builder.getUpdateCartQuantitiesListener();
        mProceed = builder.getProceedStatus();
        mIRemoveFromCartListener = builder.getRemoveFromCartListener();
        mIsPickUpMode = builder.isPickUpMode();
        mGoToPDV = builder.getToPDVListener();
        mIsEditable = builder.isEditable();
        mTotalRecalcListener = builder.getTotalRecalcListener();
        mMarkForRemovedEnabled = builder.isMarkForRemovedEnabled();
        mCartOrderPosition = builder.getCartOrderPosition();
        mDividerEnabled = builder.getDividerEnabled();
        mAdjustQuantityLayout = builder.isAdjustQuantityLayout();
        mIStartEditModeListener = builder.getEditModeListener();
    }

    /**
     * Receives clicks from the read-only quantity text and shipping label. Only the quantity text
     * leaves mIsEditMode false; any other view sets it true before the callback. Without an
     * edit-mode listener, clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        if (mIStartEditModeListener != null) {
            if (v.getId() == R.id.checkout_quantity) {
                mIStartEditModeListener.startEditMode();
                mIsEditMode = false;
            } else {
                mIsEditMode = true;
                mIStartEditModeListener.startEditMode();
            }
        }
    }

    /**
     * viewType is ignored and mAdjustQuantityLayout alone picks the layout, so every row in one
     * adapter uses the same layout.
     */
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if(!mAdjustQuantityLayout) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cart_list_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.checkout_cart_list_item, parent, false);
        }
        return new SimpleViewHolder(view);
    }

    /**
     * Only shows the overlay; callers set its text first.
     */
    private void removalUiActions(SimpleViewHolder holder) {
        holder.mRemoveOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Resets each view it touches for the product at this position, because holders are recycled.
     * It then picks at most one status message in a fixed order: not buyable, quantity above stock
     * or changed maximum, shipping method without COD, product without COD, and finally an empty
     * shipping list.
     */
    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {

        final ProductCartObject cartProduct = mCartProducts.get(position);

        // The overlay is shown for marked products and hidden otherwise, so a recycled holder
        // does not keep a stale removal overlay.
        if (cartProduct.isMarkedForWishlist()) {
            holder.mRemoveOverlay.setText(mContext.getString(R.string.STRING_CART_ITEM_ADD_TO_WISHLIST));
            removalUiActions(holder);
        } else if (cartProduct.isMarkedForDelete()) {
            holder.mRemoveOverlay.setText(mContext.getString(R.string.STRING_CART_ITEM_MARK_FOR_REMOVE));
            removalUiActions(holder);
        } else {
            holder.mRemoveOverlay.setVisibility(View.GONE);
        }

        // A new listener is created on each bind and captures this row's product, so a recycled
        // holder opens the product it now shows.
        holder.mCartProductCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoToPDV != null) {
                    mGoToPDV.goToPDV(cartProduct.getSku());
                }
            }
        });

        holder.mCartProductCard.setProductName(cartProduct.getName());

        // Discount and voucher text are shown only when non-zero and hidden otherwise, so recycled
        // rows don't keep values from an earlier product.
        if (cartProduct.getMaxSavingPercentage() != 0)
            holder.mCartProductCard.setDiscountText(CurrencyFormatter.formatPercentage(cartProduct.getMaxSavingPercentage()));
        else {
            holder.mCartProductCard.findViewById(R.id.discount_text).setVisibility(View.GONE);
            holder.mCartProductCard.findViewById(R.id.vertical_divider).setVisibility(View.GONE);
        }

        if (cartProduct.getCouponValueMoney() != 0) {
            holder.mCartProductCard.setVoucherText("-" + CurrencyFormatter.formatCurrency(cartProduct.getCouponValueMoney()));
        } else {
            holder.mCartProductCard.findViewById(R.id.voucher_text).setVisibility(View.GONE);
        }

        // The second argument tells the card whether a non-zero special price exists.
        holder.mCartProductCard.setPriceText(cartProduct.getSpecialPriceFormatted(), cartProduct.getSpecialPrice() != 0);

        if (mIsEditable) {
            // The spinner is rebuilt on each bind from the quantity available, and it is tagged
            // with the position that the spinner listeners read back.
            GenericSpinnerAdapter itemQuantityAdapter = new GenericSpinnerAdapter(mContext, "", cartProduct.generateQuantitiesList(cartProduct.getQuantityAvailable()));
            holder.mQuantitySpinner.setAdapter(itemQuantityAdapter);
            holder.mQuantitySpinner.setTag(position);
            // The selection index is capped at 10: a quantity of 3 selects index 3, and a quantity
            // of 14 selects index 10.
            holder.mQuantitySpinner.setSelection(cartProduct.getCartItemQuantity() > 10 ? 10 : cartProduct.getCartItemQuantity());
            holder.mQuantitySpinnerContainer.setVisibility(View.VISIBLE);
            holder.mCheckoutQuantity.setVisibility(View.GONE);

            mShippingMethodList = cartProduct.getShippingMethodList();
            if(mShippingMethodList != null && !mShippingMethodList.isEmpty()) {
                holder.mShippingMethodsSpinnerContainer.setVisibility(View.VISIBLE);
                holder.mShippingLabel.setVisibility(View.GONE);
                GenericSpinnerAdapter shippingMethodsAdapter = new GenericSpinnerAdapter(mContext, "", cartProduct.getShippingMethodsSpinnerList());
                holder.mShippingMethodsSpinner.setAdapter(shippingMethodsAdapter);
                holder.mShippingMethodsSpinner.setTag(position);
                // Example: with method ids A, B and C and B selected, index 1 is chosen. The
                // chosen method is written back to the product, so a product with no selection, or
                // with one not in the list, ends up with the first method.
                int defaultShippingMethodIndex = getShippingMethodIndex(mShippingMethodList, cartProduct.getSelectedShippingMethod());
                if(defaultShippingMethodIndex == -1) {
                    defaultShippingMethodIndex = 0;
                }
                holder.mShippingMethodsSpinner.setSelection(defaultShippingMethodIndex);
                cartProduct.setSelectedShippingMethod(mShippingMethodList.get(defaultShippingMethodIndex));
            }
        } else {
            holder.mShippingMethodsSpinnerContainer.setVisibility(View.GONE);
            holder.mShippingLabel.setVisibility(View.VISIBLE);
            // In read-only mode both texts route to this adapter's onClick, which tells them apart
            // by view id.
            holder.mShippingLabel.setOnClickListener(this);
            if(cartProduct.getSelectedShippingMethod() != null) {
                holder.mShippingLabel.setText(cartProduct.getSelectedShippingMethod().getLabel());
            }
            holder.mQuantitySpinnerContainer.setVisibility(View.GONE);
            holder.mCheckoutQuantity.setVisibility(View.VISIBLE);
            holder.mCheckoutQuantity.setOnClickListener(this);
            holder.mCheckoutQuantity.setText(String.valueOf(cartProduct.getCartItemQuantity()));
        }

        holder.mCartProductCard.setSizeText(cartProduct.getSizeVariation());

        // With mark-for-remove enabled, the parent SKU is reported instead of the simple SKU. The
        // recalculation callback gets the product itself, and edit mode starts with mIsEditMode
        // true.
        holder.mRemoveFromCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMarkForRemovedEnabled) {
                    mIRemoveFromCartListener.removeFromCart(cartProduct.getSku());
                } else {
                    mIRemoveFromCartListener.removeFromCart(cartProduct.getSimpleSku());
                }

                if (mTotalRecalcListener != null) {
                    mTotalRecalcListener.removeFromCartRecalculation(mCartOrderPosition, cartProduct);
                }

                if (mIStartEditModeListener != null) {
                    mIsEditMode = true;
                    mIStartEditModeListener.startEditMode();
                }
            }
        });

            // The product image id becomes a full URL via the helper with "img_catalog" as its
            // second argument. The loader receives the card's image, progress bar and no-image
            // views.
            RocketImageLoader.getInstance().loadImage(ImageResolutionHelper.getCompleteImageUrlForId(cartProduct.getProductImage(), "img_catalog"), holder.mCartProductCard.getProductImage(), holder.mCartProductCard.getProgressBar(), holder.mCartProductCard.getNoImageView());


        // The overlay and status start hidden; each branch below shows what it needs, and the
        // final else keeps them hidden.
        holder.mOverlay.setVisibility(View.GONE);
        holder.mProductStatus.setVisibility(View.GONE);
        boolean product_updated = false;
        // A product that is not buyable gets the overlay, and its stored quantity is set to what
        // is available. Its spinner is then reset to index 0.
        if (!cartProduct.isBuyable()) {
            holder.mProductStatus.setText(mContext.getString(R.string.STRING_PRODUCT_UNAVAILABLE));
            holder.mProductStatus.setVisibility(View.VISIBLE);
            holder.mOverlay.setVisibility(View.VISIBLE);
            CartTableHelper.setQuantOfProduct(cartProduct.getSimpleSku(), cartProduct.getQuantityAvailable());
            if (mUpdateCartQuantitiesListener != null)
                mUpdateCartQuantitiesListener.updateCartQuantities();
            GenericSpinnerAdapter itemQuantityAdapter = new GenericSpinnerAdapter(mContext, "", cartProduct.generateQuantitiesList(cartProduct.getQuantityAvailable()));
            holder.mQuantitySpinner.setAdapter(itemQuantityAdapter);
            holder.mQuantitySpinner.setTag(position);
            holder.mQuantitySpinner.setSelection(0);
            product_updated = true;
        } else if (cartProduct.getCartItemQuantity() > cartProduct.getQuantityAvailable() || cartProduct.getMaxQuantityChangedState()) {
            holder.mProductStatus.setText(mContext.getString(R.string.STRING_CART_MAX_ITEMS_CHANGED));
            holder.mProductStatus.setVisibility(View.VISIBLE);
            GenericSpinnerAdapter itemQuantityAdapter = new GenericSpinnerAdapter(mContext, "", cartProduct.generateQuantitiesList(cartProduct.getQuantityAvailable()));
            holder.mQuantitySpinner.setAdapter(itemQuantityAdapter);
            holder.mQuantitySpinner.setTag(position);
            holder.mQuantitySpinner.setSelection(cartProduct.getQuantityAvailable());
            CartTableHelper.setQuantOfProduct(cartProduct.getSimpleSku(), cartProduct.getQuantityAvailable());
            if (mUpdateCartQuantitiesListener != null)
                mUpdateCartQuantitiesListener.updateCartQuantities();
            product_updated = true;

        } else if (cartProduct.getSelectedShippingMethod() != null && !cartProduct.getSelectedShippingMethod().allowsCOD() && !cartProduct.getShippingMethodList().isEmpty()) {
            if (!cartProduct.getSelectedShippingMethod().getId().equals("6")) {
                holder.mProductStatus.setText(mContext.getString(R.string.STRING_CART_COD_UNAVAILABLE_SHIPPING));
                holder.mProductStatus.setVisibility(View.VISIBLE);
                product_updated = true;
            } else {
                if (!mIsPickUpMode && !mIsEditMode) {
                    holder.mProductStatus.setText(mContext.getString(R.string.STRING_CART_COD_UNAVAILABLE_SHIPPING));
                    holder.mProductStatus.setVisibility(View.VISIBLE);
                    product_updated = true;
                }
            }
        } else if (!cartProduct.isAllowCod()) {
            if (cartProduct.getSelectedShippingMethod() != null && cartProduct.getSelectedShippingMethod().getId().equals("6")) {
                if (!mIsPickUpMode && !mIsEditMode) {
                    holder.mProductStatus.setText(mContext.getString(R.string.STRING_CART_COD_UNAVAILABLE));
                    holder.mProductStatus.setVisibility(View.VISIBLE);
                    product_updated = true;
                }
            } else {
                holder.mProductStatus.setText(mContext.getString(R.string.STRING_CART_COD_UNAVAILABLE));
                holder.mProductStatus.setVisibility(View.VISIBLE);
                product_updated = true;
            }
        } else if (cartProduct.getShippingMethodList().isEmpty() && mTotalRecalcListener != null) {
            holder.mProductStatus.setText(mContext.getString(R.string.STRING_CART_UNAVAILABLE_SHIPPING));
            holder.mProductStatus.setVisibility(View.VISIBLE);
            holder.mOverlay.setVisibility(View.VISIBLE);
            product_updated = true;
        } else {
            holder.mProductStatus.setVisibility(View.GONE);
        }

        // The container's selected state marks rows with any status and is cleared otherwise, so
        // recycled rows don't keep it.
        if (product_updated) {
            holder.mContainer.setSelected(true);
        } else {
            holder.mContainer.setSelected(false);

        }

    }

    @Override
    public long getItemId(final int position) {
        // Uses the position as the id, so after a removal an id follows the row, not the product.
        return position;
    }

    @Override
    public int getItemCount() {
        // The builder must be given a data set, since it is read here and in binding without a
        // check.
        return mCartProducts.size();
    }

    /**
     * Matches ids ignoring case, and with several matches the last one wins. It returns 0 when
     * defaultMethod is null or nothing matches. Example: ids "A" and "B" with a selected id of "b"
     * give 1.
     */
    private int getShippingMethodIndex(ArrayList<ShippingMethod> shippingMethodList, ShippingMethod defaultMethod) {
        int result = 0;
        for (int i = 0, n = shippingMethodList.size(); i < n; i++) {
            ShippingMethod shippingMethod = shippingMethodList.get(i);
            if (defaultMethod != null && shippingMethod.getId().equalsIgnoreCase(defaultMethod.getId())) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Collects options through chained setters, and fields left unset stay null, false or 0. build
     * passes the builder itself to the adapter constructor, which reads each value once.
     */
    public static class Builder {

        private ArrayList<ProductCartObject> mCartProducts;

        private IUpdateCartQuantities mUpdateCartQuantitiesListener;

        private IRemoveFromCart mRemoveListener;

        private IGoToPDV mGoToPDV;

        private boolean mIsPickUpMode = false;

        /**
         * Optional; besides the recalculation calls, it also gates the empty-shipping-list notice.
         */
        private ITotalRecalculation mTotalRecalcListener;

        private boolean mIsEditable;

        /**
         * When true, the remove button reports the parent SKU instead of the simple SKU.
         */
        private boolean mMarkForRemoved;

        private int mCartOrderPosition;

        private boolean mDividerEnabled;

        private boolean mProceed;

        /**
         * Chooses the checkout row layout and decides whether the shipping spinner listener is
         * wired.
         */
        private boolean mAdjustQuantityLayout;

        private IStartEditMode mEditModeListener;

        public Boolean isEditable() {
            return mIsEditable;
        }

        public ArrayList<ProductCartObject> getDataSet() {
            return mCartProducts;
        }

        public IUpdateCartQuantities getUpdateCartQuantitiesListener() {
            return mUpdateCartQuantitiesListener;
        }

        public IRemoveFromCart getRemoveFromCartListener() {
            return mRemoveListener;
        }

        public CartListAdapter build(Context context) {
            return new CartListAdapter(context, this);
        }

        public IGoToPDV getToPDVListener() {
            return mGoToPDV;
        }

        public ITotalRecalculation getTotalRecalcListener() {
            return mTotalRecalcListener;
        }

        public Boolean isMarkForRemovedEnabled() {
            return mMarkForRemoved;
        }

        public int getCartOrderPosition() {
            return mCartOrderPosition;
        }

        public boolean isPickUpMode() {
            return mIsPickUpMode;
        }

        public Boolean getDividerEnabled() {
            return mDividerEnabled;
        }

        public boolean getProceedStatus() { return mProceed;}

        public boolean isAdjustQuantityLayout() {
            return mAdjustQuantityLayout;
        }

        public Builder setPickUpMode(boolean isPickUpMode) {
            mIsPickUpMode = isPickUpMode;
            return this;
        }

        public IStartEditMode getEditModeListener() {
            return mEditModeListener;
        }

        public Builder withDataSet(ArrayList<ProductCartObject> dataSet) {
            mCartProducts = dataSet;
            return this;
        }

        public Builder withUpdateCartQuantitesListener(IUpdateCartQuantities listener) {
            mUpdateCartQuantitiesListener = listener;
            return this;
        }

        public Builder withRemoveFromCartListener(IRemoveFromCart listener) {
            mRemoveListener = listener;
            return this;
        }

        public Builder withPDVListener(IGoToPDV listener) {
            mGoToPDV = listener;
            return this;
        }

        public Builder setEditable(boolean isEditable) {
            mIsEditable = isEditable;
            return this;
        }

        public Builder withRecalculationListener(ITotalRecalculation listener) {
            mTotalRecalcListener = listener;
            return this;
        }

        public Builder markForRemoveEnabled(boolean enabled) {
            mMarkForRemoved = enabled;
            return this;
        }

        public Builder withCartOrderDetailsPosition(int position) {
            mCartOrderPosition = position;
            return this;
        }

        public Builder withDividerEnabled(boolean enabled) {
            mDividerEnabled = enabled;
            return this;
        }

        public Builder setToProceed(boolean proceed) {
            mProceed = proceed;
            return this;
        }

        public Builder setAdjustedQuantityLayout(boolean enabled) {
            mAdjustQuantityLayout = enabled;
            return this;
        }

        public Builder setStartEditModeListener(IStartEditMode listener) {
            mEditModeListener = listener;
            return this;
        }
    }
}
