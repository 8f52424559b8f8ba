/*
 * A product row for the cart or checkout that picks one of two layouts from the showCheckout
 * attribute and is filled through setters. The price, discount, voucher and size setters prepend a
 * localized label and pass the combined string to getSpannableText. That method enlarges, and
 * optionally colours, only the part after the label. The image, placeholder and progress views are
 * exposed through getters so callers can load the product image themselves.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.rocket.view.R;

public class CartProductCard extends RelativeLayout {

    protected TextView mProductName;
    protected TextView mDiscountText;
    protected TextView mProductPrice;
    protected TextView mProductSize;
    protected TextView mVoucherText;
    protected TextView mCheckoutQuantity;
    protected CustomSpinner mQuantitySpinner;
    protected ImageView mProductImage;
    protected ImageView mNoImageView;
    protected RelativeLayout mImageContainer;
    protected ProgressBar mProgressBar;
    protected View mVerticalDivider;
    protected View mBottomDivider;

    public CartProductCard(final Context context) {
        this(context, null);
    }

    public CartProductCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CartProductCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // showCheckout picks the layout, cart or checkout, before inflating. Views missing from the
        // chosen layout come back null from findViewById.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CartProductCard);
        boolean showCheckout = ta.getBoolean(R.styleable.CartProductCard_showCheckout, false);
        ta.recycle();

        if(!showCheckout) {
            inflate(context, R.layout.cart_product_card, this);
        } else {
            inflate(context, R.layout.checkout_product_cart, this);
        }

        mProductImage = (ImageView) findViewById(R.id.product_image);
        mProductName = (TextView) findViewById(R.id.product_name);
        mProductPrice = (TextView) findViewById(R.id.product_price);
        mQuantitySpinner = (CustomSpinner) findViewById(R.id.product_quantity_spinner);
        mNoImageView = (ImageView) findViewById(R.id.empty_image);
        mDiscountText = (TextView) findViewById(R.id.discount_text);
        mVerticalDivider = findViewById(R.id.vertical_divider);
        mProductSize = (TextView) findViewById(R.id.product_size);
        mImageContainer = (RelativeLayout) findViewById(R.id.image_container);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_progress_view);
        mCheckoutQuantity = (TextView) findViewById(R.id.checkout_quantity);
        mBottomDivider = findViewById(R.id.divider);
        mVoucherText = (TextView) findViewById(R.id.voucher_text);
    }

    /**
     * Always shows the name, even when the text is empty, unlike the setters that go through
     * setLineText.
     */
    public void setProductName(String productName){
        mProductName.setVisibility(VISIBLE);
        mProductName.setText(productName);
    }

    public ImageView getProductImage(){
        return mProductImage;
    }

    public ProgressBar getProgressBar(){
        return mProgressBar;
    }

    public ImageView getNoImageView() {
        return mNoImageView;
    }

    /**
     * The label's length marks where styling starts. For example, a 10-character label plus "20%"
     * is styled from index 10 to 13, so only "20%" is enlarged and coloured. The vertical divider
     * is shown here and no setter in this class hides it again.
     */
    public void setDiscountText(String discountText){
        discountText = getResources().getString(R.string.STRING_CART_DISCOUNT_LABEL) + discountText;
        CharSequence itemDiscount = getSpannableText(discountText, getResources().getString(R.string.STRING_CART_DISCOUNT_LABEL).length(),true);
        mVerticalDivider.setVisibility(View.VISIBLE);
        setLineText(this.mDiscountText, itemDiscount);
    }

    public void setVoucherText(String voucherText){
        // The span starts one past the label to skip the separating space. For example, a label of
        // length 7 starts the span at index 8.
        voucherText = getResources().getString(R.string.STRING_VOUCHER_DISCOUNT) + ' ' + voucherText;
        CharSequence voucherDiscount = getSpannableText(voucherText, getResources().getString(R.string.STRING_VOUCHER_DISCOUNT).length()+1,true);
        setLineText(this.mVoucherText, voucherDiscount);
    }

    /**
     * Null or empty size hides the line directly, because the prefixed label would otherwise make
     * the text non-empty. The size value is enlarged but never coloured.
     */
    public void setSizeText(String sizeText){

        if(sizeText != null && !sizeText.isEmpty()) {
            sizeText = getResources().getString(R.string.STRING_CART_SIZE_LABEL) + sizeText;
            CharSequence size = getSpannableText(sizeText, getResources().getString(R.string.STRING_CART_SIZE_LABEL).length(),false);
            setLineText(this.mProductSize, size);
        } else {
            mProductSize.setVisibility(GONE);
        }
    }

    /**
     * embolden decides only the colour span; the size span is applied either way.
     */
    public void setPriceText(String priceText, final Boolean embolden){
        priceText = getResources().getString(R.string.STRING_CART_PRICE_LABEL) + priceText;
        CharSequence spannedPrice = getSpannableText(priceText, getResources().getString(R.string.STRING_CART_PRICE_LABEL).length(),embolden);
        setLineText(this.mProductPrice, spannedPrice);
    }

    public void setCheckoutQuantity(String textQuantity){
        // The quantity is passed without a label or spans, so empty text hides this line.
        setLineText(this.mCheckoutQuantity, textQuantity);
    }

    public void setLineText(TextView line, CharSequence text){
        if(!TextUtils.isEmpty(text)) {
            line.setVisibility(VISIBLE);
            line.setText(text);
        } else {
            line.setVisibility(GONE);
        }
    }

    /**
     * Both spans run from spanFromIndex to the end of the text with SPAN_EXCLUSIVE_EXCLUSIVE. Any
     * exception from setSpan is caught and printed, and the text is returned with whatever spans
     * were already set.
     */
    private Spannable getSpannableText(String text, int spanFromIndex, final boolean embolden){
        Spannable spannedText = new SpannableString(text);

        try {
            if(embolden) {
                spannedText.setSpan(new ForegroundColorSpan(android.graphics.Color.parseColor("#e31711")), spanFromIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A factor of 1.25f draws the value 25% larger than the label text.
            spannedText.setSpan((new RelativeSizeSpan(1.25f)), spanFromIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e){
            e.printStackTrace();
        }

        return spannedText;
    }

}
