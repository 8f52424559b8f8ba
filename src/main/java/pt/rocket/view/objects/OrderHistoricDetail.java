/*
 * Holds one order's detail, filled from JSON by Gson through the SerializedName keys, and lets it
 * pass between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * read and write the same values in the same order and types. The nested address, shipping,
 * payment and voucher values are flattened into the outer parcel field by field rather than
 * parcelled as objects. Getters expose those values, format money with CurrencyFormatter and dates
 * as day-month-year, and lazily find and cache three pending order actions by scanning the
 * status's action list. writeToParcel calls those getters, so it reads mStatus.mActions whenever a
 * cache is still empty.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.CurrencyFormatter;

/**
 * Instances come either from Gson or from CREATOR through the Parcel constructor; most getters
 * dereference the nested status, address, shipping and payment objects without a null check, so
 * both paths need to leave them set.
 */
public class OrderHistoricDetail implements Parcelable {


    /**
     * Android calls CREATOR to rebuild an instance from a parcel written by writeToParcel;
     * newArray only allocates an empty typed array of the requested size.
     */
    public static final Creator<OrderHistoricDetail> CREATOR = new Creator<OrderHistoricDetail>() {
        @Override
        public OrderHistoricDetail createFromParcel(final Parcel in) {
            return new OrderHistoricDetail(in);
        }

        @Override
        public OrderHistoricDetail[] newArray(final int size) {
            return new OrderHistoricDetail[size];
        }
    };

    @SerializedName("products") private final ArrayList<HistoricProduct> mProductList;
    @SerializedName("status_info") private final HistoricStatus mStatus;
    /**
     * Stays false unless the call_button_enabled JSON value or the last byte of the parcel sets
     * it.
     */
    @SerializedName("call_button_enabled") private boolean mCallButton = false;
    @SerializedName("shipping_info") private final HistoricShippingInfo mShippingInfo;
    @SerializedName("created_at") private final String mDateCreatedAt;
    @SerializedName("last_status_change") private final String mDateLastChange;
    /**
     * Boxed so a missing grand_total stays null after parsing; getTotalValueFormatted relies on
     * that null check.
     */
    @SerializedName("grand_total") private final Double mTotalValue;
    @SerializedName("buyer") private final HistoricBuyer mProductBuyer;
    @SerializedName("seller") private final HistoricBuyer mProductSeller;
    @SerializedName("seller_contact_info") private final HistoricContactInfo mContactInfo;
    @SerializedName("order_id") private String mOrderId;
    @Expose @SerializedName("address") private final HistoricAddress mAddress;
    @SerializedName("payment_info") private final HistoricPaymentInfo mPaymentInfo;
    /**
     * Null when the JSON has no voucher_info, but the Parcel constructor always creates one, so
     * hasVoucher also checks the coupon code.
     */
    @SerializedName("voucher_info") @Nullable private final HistoricVoucherInfo mVoucherInfo;
    /**
     * Caches for the pending-action lookups; null means either not searched yet or not found, so a
     * missing action is searched for again on every call.
     */
    private OrderAction mActionPendingValidation = null;
    private OrderAction mActionPendingConfirmPayment = null;
    private OrderAction mActionPendingConfirmShipping = null;

    /**
     * Reads in exactly the order writeToParcel writes; a change on one side must be mirrored on
     * the other, or every later value is read from the wrong bytes.
     */
    public OrderHistoricDetail(final Parcel parcel) {
        // readParcelable uses the class loader to resolve the class name that writeParcelable
        // stored, and a null written there comes back as null.
        mContactInfo = parcel.readParcelable(HistoricContactInfo.class.getClassLoader());
        mProductBuyer = parcel.readParcelable(HistoricBuyer.class.getClassLoader());
        mProductSeller = parcel.readParcelable(HistoricBuyer.class.getClassLoader());

        mDateCreatedAt = parcel.readString();
        mDateLastChange = parcel.readString();
        // readDouble yields a primitive that is boxed here, so a restored total is never null.
        mTotalValue = parcel.readDouble();

        // readTypedList fills an existing list, so the list is created first; each entry is
        // rebuilt through HistoricProduct.CREATOR.
        mProductList = new ArrayList<>();
        parcel.readTypedList(mProductList, HistoricProduct.CREATOR);

        mStatus = parcel.readParcelable(HistoricStatus.class.getClassLoader());
        // Restoring the cached actions lets the getters skip the scan on the new copy when the
        // action had been found before writing.
        mActionPendingValidation = parcel.readParcelable(OrderAction.class.getClassLoader());
        mActionPendingConfirmPayment = parcel.readParcelable(OrderAction.class.getClassLoader());
        mActionPendingConfirmShipping = parcel.readParcelable(OrderAction.class.getClassLoader());

        // The address, shipping and payment holders are not Parcelable, so fresh objects are
        // created and their fields read one by one; the station field initializers run here but
        // are overwritten by the reads.
        mAddress = new HistoricAddress();
        mAddress.mAddressName = parcel.readString();
        mAddress.mAddressAddress1 = parcel.readString();
        mAddress.mAddressAddress2 = parcel.readString();
        mAddress.mAddressRegion = parcel.readString();
        mAddress.mAddressPhone = parcel.readString();
        mAddress.mAddressDialCode = parcel.readString();
        mAddress.mAddressCity = parcel.readString();
        mAddress.mAddressStationOpeningHours = parcel.readString();
        mAddress.mAddressStationPhoneNumber = parcel.readString();
        mAddress.mAddressStationPlace = parcel.readString();

        mShippingInfo = new HistoricShippingInfo();
        mShippingInfo.mShippingFee = parcel.readDouble();
        mShippingInfo.mShippingFeeString = parcel.readString();
        mShippingInfo.mShippingTrackingId = parcel.readString();
        mShippingInfo.mShippingCompany = parcel.readString();
        mShippingInfo.mShippingDeliveredDate = parcel.readString();
        mShippingInfo.mDeliveryExpectedDate = parcel.readString();
        // Booleans travel as one byte; only 1 reads back as true.
        mShippingInfo.mFreeShipping = (1 == parcel.readByte());
        mShippingInfo.mIsPickupStation = (1 == parcel.readByte());
        mShippingInfo.mShippingDate = parcel.readString();
        mShippingInfo.mServiceCosts = parcel.readDouble();
        mShippingInfo.mServiceInfo = parcel.readString();

        mPaymentInfo = new HistoricPaymentInfo();
        mPaymentInfo.mPaymentType = parcel.readString();

        // Created even when the presence byte below is 0, leaving the coupon code null so
        // hasVoucher returns false.
        mVoucherInfo = new HistoricVoucherInfo();

        // writeToParcel writes this flag first and the four voucher values only when it is 1;
        // reading them without the flag would consume the order id's bytes.
        if (1 == parcel.readByte()) {
            mVoucherInfo.mCouponCode = parcel.readString();
            // readValue keeps a coupon value that was null before writing as null.
            mVoucherInfo.mCouponValue = (Double) parcel.readValue(Double.class.getClassLoader());
            mVoucherInfo.mTotalBeforeCoupon = (Double) parcel.readValue(Double.class.getClassLoader());
            mVoucherInfo.mTotalAfterCoupon = (Double) parcel.readValue(Double.class.getClassLoader());
        }

        // The order id and the call-button byte come last, matching the tail of writeToParcel.
        mOrderId = parcel.readString();

        mCallButton = (1 == parcel.readByte());
    }

    public ArrayList<HistoricProduct> getProductList() {
        return mProductList;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public boolean getCallButtonState() {
        return mCallButton;
    }

    public HistoricStatus getStatus() {
        return mStatus;
    }

    /**
     * Calling this also fills the validation cache as a side effect of getPendingValidationAction.
     */
    public boolean getIsPendingValidation() {
        return (null != getPendingValidationAction());
    }

    /**
     * Keeps the first action whose type equals BaseAction.ACTION_TYPE_VALIDATION; with actions
     * [other, validation A, validation B], A is cached and later calls return it without looping.
     * When nothing matches, null is returned and the next call scans again.
     */
    public OrderAction getPendingValidationAction() {
        if (null == mActionPendingValidation) {
            for (final OrderAction oa : mStatus.mActions) {
                if (BaseAction.ACTION_TYPE_VALIDATION == oa.getActionType()) {
                    mActionPendingValidation = oa;
                    break;
                }
            }
        }
        return mActionPendingValidation;
    }

    public boolean getIsPendingConfirmPayment() {
        return (null != getPendingConfirmPaymentAction());
    }
    /**
     * Same lazy scan as the validation lookup, but it matches the action id exactly against a
     * fixed string; calling equals on the literal tolerates a null id.
     */
    public OrderAction getPendingConfirmPaymentAction() {
        if (null == mActionPendingConfirmPayment) {
            for (final OrderAction oa : mStatus.mActions) {
                if ("ConfirmedMoneyReceived_seller".equals(oa.getActionId())) {
                    mActionPendingConfirmPayment = oa;
                    break;
                }
            }
        }
        return mActionPendingConfirmPayment;
    }

    public boolean getIsPendingConfirmShipping() {
        return (null != getPendingConfirmShippingAction());
    }

    /**
     * Same lazy scan again, matching the dispatch-confirmation action id exactly.
     */
    public OrderAction getPendingConfirmShippingAction() {
        if (null == mActionPendingConfirmShipping) {
            for (final OrderAction oa : mStatus.mActions) {
                if ("ConfirmDispatch_seller".equals(oa.getActionId())) {
                    mActionPendingConfirmShipping = oa;
                    break;
                }
            }
        }
        return mActionPendingConfirmShipping;
    }

    /**
     * Returns the status's own list rather than a copy, so changes made through it are seen by the
     * pending-action scans.
     */
    public ArrayList<OrderAction> getOrderActions() {
        return mStatus.mActions;
    }

    public String getAddressName() {
        return mAddress.mAddressName;
    }

    public String getAddressAddress1() {
        return mAddress.mAddressAddress1;
    }

    public String getAddressAddress2() {
        return mAddress.mAddressAddress2;
    }

    public String getAddressRegion() {
        return mAddress.mAddressRegion;
    }

    public String getAddressPhone() {
        return mAddress.mAddressPhone;
    }

    public String getAddressCity() {
        return mAddress.mAddressCity;
    }

    public String getAddressStationOpeningHours() {
        return mAddress.mAddressStationOpeningHours;
    }

    public String getAddressStationPhoneNumber() {
        return mAddress.mAddressStationPhoneNumber;
    }

    public String getAddressStationPlace() {
        return mAddress.mAddressStationPlace;
    }

    /**
     * Falls back to the app's current country code when the address has none, then adds a leading
     * "+" only if none appears anywhere in the string: "44" becomes "+44" and "+44" stays as is.
     * The fallback code needs to be non-null for the contains check.
     */
    public String getAddressDialCode() {
        String dialCode = mAddress.mAddressDialCode;
        if(dialCode == null){
            dialCode = CustomApplication.INSTANCE.getCountry().getCountryCode();
        }
        if(!dialCode.contains("+")) {
            dialCode = "+" + dialCode;
        }

        return dialCode;
    }

    /**
     * Numeric fee as parsed; getShippingFeeString gives the formatted text.
     */
    public double getShippingFee() {
        return mShippingInfo.mShippingFee;
    }

    /**
     * On the first call with a null or empty string, formats the numeric fee with
     * CurrencyFormatter and stores the result, so later calls reuse it. The stored string is also
     * written to the parcel, so a restored copy keeps it.
     */
    public String getShippingFeeString() {
        if (TextUtils.isEmpty(mShippingInfo.mShippingFeeString)) {
            mShippingInfo.mShippingFeeString = CurrencyFormatter.formatCurrency(mShippingInfo.mShippingFee);
        }
        return mShippingInfo.mShippingFeeString;
    }

    public String getShippingTrackingId() {
        return mShippingInfo.mShippingTrackingId;
    }

    public String getShippingCompany() {
        return mShippingInfo.mShippingCompany;
    }

    /**
     * The project's own TextUtils is named in full because android.text.TextUtils is imported; the
     * received date is reformatted to day-month-year, and null is returned when none was received.
     */
    public String getShippingDeliveredDate() {
        if (null != mShippingInfo.mShippingDeliveredDate) {
            return pt.rocket.view.utils.TextUtils.formatDate(mShippingInfo.mShippingDeliveredDate,
                    "dd-MM-yyyy");
        }
        return null;
    }

    /**
     * Same reformatting as the delivered date, applied to the shipping date, with null passed
     * through.
     */
    public String getShippingDate() {
        if (null != mShippingInfo.mShippingDate) {
            return pt.rocket.view.utils.TextUtils.formatDate(mShippingInfo.mShippingDate,
                    "dd-MM-yyyy");
        }
        return null;
    }

    public double getShippingCost() {
        return mShippingInfo.mServiceCosts;
    }

    /**
     * Same lazy formatting as the fee string, but mServiceCostsString is not written to the
     * parcel, so each restored copy formats it again on first use.
     */
    public String getShippingCostString() {
        if (TextUtils.isEmpty(mShippingInfo.mServiceCostsString)) {
            mShippingInfo.mServiceCostsString = CurrencyFormatter.formatCurrency(mShippingInfo.mServiceCosts);
        }
        return mShippingInfo.mServiceCostsString;
    }

    public String getShippingInfo() {
        return mShippingInfo.mServiceInfo;
    }

    /**
     * Unlike the other shipping getters, this one returns null instead of failing when the
     * shipping object is absent.
     */
    public String getShippingExpectedDate() {
        if (null != mShippingInfo) {
            return mShippingInfo.mDeliveryExpectedDate;
        }
        return null;
    }

    public boolean hasFreeShipping() {
        return mShippingInfo.mFreeShipping;
    }

    public boolean isPikupStation() {
        return mShippingInfo.mIsPickupStation;
    }

    /**
     * A voucher counts only when a coupon code is set; the empty voucher object that the Parcel
     * constructor builds when the flag byte is 0 counts as none.
     */
    public boolean hasVoucher() {
        return null != mVoucherInfo && (null != mVoucherInfo.mCouponCode);
    }

    /**
     * Returns "" rather than null when there is no voucher.
     */
    public String getVoucherCode() {
        return hasVoucher() ? mVoucherInfo.mCouponCode : "";
    }

    /**
     * Null both when there is no voucher and when a voucher has a code but no coupon value.
     */
    public Double getVoucherValue() {
        return hasVoucher() ? mVoucherInfo.mCouponValue : null;
    }

    public String getStatusId() {
        return mStatus.mStateId;
    }

    public String getDateCreatedAt() {
        return mDateCreatedAt;
    }

    public String getDateLastChange() {
        return mDateLastChange;
    }

    public Double getTotalValue() {
        return mTotalValue;
    }

    /**
     * A missing total gives null instead of formatted text.
     */
    public String getTotalValueFormatted() {
        return (null != mTotalValue) ? CurrencyFormatter.formatCurrency(mTotalValue) : null;
    }

    public HistoricBuyer getProductBuyer() {
        return mProductBuyer;
    }

    public HistoricBuyer getProductSeller() {
        return mProductSeller;
    }

    public HistoricContactInfo getContactInfo() {
        return mContactInfo;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    public String getPaymentType() {
        // Tolerates missing payment info, returning null.
        if (null != mPaymentInfo) {
            return mPaymentInfo.mPaymentType;
        }
        return null;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mContactInfo, 0);
        dest.writeParcelable(mProductBuyer, 0);
        dest.writeParcelable(mProductSeller, 0);

        dest.writeString(mDateCreatedAt);
        dest.writeString(mDateLastChange);
        // writeDouble takes a primitive, so the boxed total is unboxed here.
        dest.writeDouble(mTotalValue);

        dest.writeTypedList(mProductList);
        dest.writeParcelable(mStatus, 0);
        // Uses the getters rather than the fields so any matching action is found and written,
        // letting the restored copy start with its caches already set.
        dest.writeParcelable(getPendingValidationAction(), 0);
        dest.writeParcelable(getPendingConfirmPaymentAction(), 0);
        dest.writeParcelable(getPendingConfirmShippingAction(), 0);

        // Address, shipping and payment values are written field by field, matching the reads into
        // fresh holder objects.
        dest.writeString(mAddress.mAddressName);
        dest.writeString(mAddress.mAddressAddress1);
        dest.writeString(mAddress.mAddressAddress2);
        dest.writeString(mAddress.mAddressRegion);
        dest.writeString(mAddress.mAddressPhone);
        dest.writeString(mAddress.mAddressDialCode);
        dest.writeString(mAddress.mAddressCity);
        dest.writeString(mAddress.mAddressStationOpeningHours);
        dest.writeString(mAddress.mAddressStationPhoneNumber);
        dest.writeString(mAddress.mAddressStationPlace);

        dest.writeDouble(mShippingInfo.mShippingFee);
        dest.writeString(mShippingInfo.mShippingFeeString);
        dest.writeString(mShippingInfo.mShippingTrackingId);
        dest.writeString(mShippingInfo.mShippingCompany);
        dest.writeString(mShippingInfo.mShippingDeliveredDate);
        dest.writeString(mShippingInfo.mDeliveryExpectedDate);
        // Booleans as one byte, 1 or 0, which the constructor compares against 1.
        dest.writeByte((byte) (mShippingInfo.mFreeShipping ? 1 : 0));
        dest.writeByte((byte) (mShippingInfo.mIsPickupStation ? 1 : 0));
        dest.writeString(mShippingInfo.mShippingDate);
        dest.writeDouble(mShippingInfo.mServiceCosts);
        dest.writeString(mShippingInfo.mServiceInfo);

        dest.writeString(mPaymentInfo.mPaymentType);

        // Presence byte: 1 is followed by the code and three values, 0 by nothing. writeValue
        // stores a type tag with each value, so a null Double is read back as null.
        dest.writeByte((byte) (null != mVoucherInfo ? 1 : 0));
        if (null != mVoucherInfo) {
            dest.writeString(mVoucherInfo.mCouponCode);
            dest.writeValue(mVoucherInfo.mCouponValue);
            dest.writeValue(mVoucherInfo.mTotalBeforeCoupon);
            dest.writeValue(mVoucherInfo.mTotalAfterCoupon);
        }

        dest.writeString(mOrderId);

        dest.writeByte((byte) (mCallButton ? 1 : 0));
    }

    /**
     * Status label, available actions, cancel reason, buyer comment, group state id and an error
     * flag; used for the whole order and for each product.
     */
    public static class HistoricStatus implements Parcelable {
        @SerializedName("status") private final String mStatus;
        @SerializedName("actions") private final ArrayList<OrderAction> mActions;
        @SerializedName("cancel_reason") private final String mCancelReason;
        @SerializedName("buyer_comment") private final String mBuyerComment;
        @SerializedName("group_state_id") private final String mStateId;
        @SerializedName("status_error") private final boolean mStatusError;

        protected HistoricStatus(final Parcel in) {
            mStatus = in.readString();
            // createTypedArrayList builds a new list through OrderAction.CREATOR and gives null
            // back when writeTypedList was given null.
            mActions = in.createTypedArrayList(OrderAction.CREATOR);
            mCancelReason = in.readString();
            mBuyerComment = in.readString();
            mStateId = in.readString();
            // Any nonzero byte reads as true, which matches the 1 or 0 written below.
            mStatusError = (0 != in.readByte());
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mStatus);
            dest.writeTypedList(mActions);
            dest.writeString(mCancelReason);
            dest.writeString(mBuyerComment);
            dest.writeString(mStateId);
            dest.writeByte((byte) (mStatusError ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getStatusLabel() {
            return mStatus;
        }

        public ArrayList<OrderAction> getActions() {
            return mActions;
        }

        public String getCancelReason() {
            return mCancelReason;
        }

        public String getBuyerComment() {
            return mBuyerComment;
        }

        public String getStateId() {
            return mStateId;
        }

        public boolean isStatusError() {
            return mStatusError;
        }

        public static final Creator<HistoricStatus> CREATOR = new Creator<HistoricStatus>() {
            @Override
            public HistoricStatus createFromParcel(final Parcel in) {
                return new HistoricStatus(in);
            }

            @Override
            public HistoricStatus[] newArray(final int size) {
                return new HistoricStatus[size];
            }
        };
    }

    /**
     * One product line of the order, with its own nested status; mExpanded has no JSON key mapping
     * here but is parcelled as the final byte.
     */
    public static class HistoricProduct implements Parcelable {
        @SerializedName("brand") private final String mProductBrand;
        @SerializedName("price") private final double mProductPrice;
        @SerializedName("url") private final String mProductUrl;
        @SerializedName("condition") private final String mProductCondition;
        @SerializedName("seller_screen_name") private final String mProductSellerScreenName;
        @SerializedName("seller_image") private final String mSellerImage;
        @SerializedName("status_info") private final HistoricStatus mProductInfoStatus;
        @SerializedName("name") private final String mProductName;
        @SerializedName("sku") private final String mProductSku;
        @SerializedName("return_policy") private final String mReturnPolicy;
        @SerializedName("size") private final String mProductSize;
        @SerializedName("seller") private final String mProductSeller;
        @SerializedName("image") private final String mProductImage;
        @SerializedName("quantity") private final int mProductQuantity;
        @SerializedName("coupon_money_value") private final double mProductVoucherAmount;
        private final boolean mExpanded;

        /**
         * The read order follows writeToParcel, not the field declarations: the return policy
         * comes right after the seller image and before the nested status.
         */
        protected HistoricProduct(final Parcel in) {
            mProductBrand = in.readString();
            mProductPrice = in.readDouble();
            mProductUrl = in.readString();
            mProductCondition = in.readString();
            mProductSellerScreenName = in.readString();
            mSellerImage = in.readString();
            mReturnPolicy = in.readString();
            mProductInfoStatus = in.readParcelable(HistoricStatus.class.getClassLoader());
            mProductName = in.readString();
            mProductSku = in.readString();
            mProductSize = in.readString();
            mProductSeller = in.readString();
            mProductImage = in.readString();
            mProductQuantity = in.readInt();
            mProductVoucherAmount = in.readDouble();
            mExpanded = (0 != in.readByte());
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mProductBrand);
            dest.writeDouble(mProductPrice);
            dest.writeString(mProductUrl);
            dest.writeString(mProductCondition);
            dest.writeString(mProductSellerScreenName);
            dest.writeString(mSellerImage);
            dest.writeString(mReturnPolicy);
            // Passes the caller's flags through to the nested status, unlike the outer class,
            // which always uses 0.
            dest.writeParcelable(mProductInfoStatus, flags);
            dest.writeString(mProductName);
            dest.writeString(mProductSku);
            dest.writeString(mProductSize);
            dest.writeString(mProductSeller);
            dest.writeString(mProductImage);
            dest.writeInt(mProductQuantity);
            dest.writeDouble(mProductVoucherAmount);
            dest.writeByte((byte) (mExpanded ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getProductBrand() {
            return mProductBrand;
        }

        public double getProductPrice() {
            return mProductPrice;
        }

        public double getProductVoucherAmount() {
            return mProductVoucherAmount;
        }

        /**
         * Formats the price on every call, with no caching.
         */
        public String getProductPriceFormated() {
            return CurrencyFormatter.formatCurrency(mProductPrice);
        }

        public String getProductUrl() {
            return mProductUrl;
        }

        public String getProductCondition() {
            return mProductCondition;
        }

        public String getProductSellerScreenName() {
            return mProductSellerScreenName;
        }

        public String getSellerImage() {
            return mSellerImage;
        }

        public HistoricStatus getProductInfoStatus() {
            return mProductInfoStatus;
        }

        public String getProductName() {
            return mProductName;
        }

        public String getProductSku() {
            return mProductSku;
        }

        public String getProductReturnPolicy() {
            return mReturnPolicy;
        }

        public String getProductSize() {
            return mProductSize;
        }

        public String getProductSeller() {
            return mProductSeller;
        }

        public String getProductImage() {
            return mProductImage;
        }

        public int getProductQuantity() {
            return mProductQuantity;
        }

        public static final Creator<HistoricProduct> CREATOR = new Creator<HistoricProduct>() {
            @Override
            public HistoricProduct createFromParcel(final Parcel in) {
                return new HistoricProduct(in);
            }

            @Override
            public HistoricProduct[] newArray(final int size) {
                return new HistoricProduct[size];
            }
        };
    }

    /**
     * Used for both the buyer and the seller of an order; six strings are parcelled in a fixed
     * order.
     */
    public static class HistoricBuyer implements Parcelable {
        @SerializedName("name") private final String mProductBuyerName;
        @SerializedName("image") private final String mProductBuyerImage;
        @SerializedName("screen_name") private final String mProductBuyerScreenName;
        @SerializedName("email") private final String mProductBuyerEmail;
        @SerializedName("contact_phone") private final String mContactPhone;
        @SerializedName("dial_code") private final String mDialCode;

        protected HistoricBuyer(final Parcel in) {
            mProductBuyerName = in.readString();
            mProductBuyerImage = in.readString();
            mProductBuyerScreenName = in.readString();
            mProductBuyerEmail = in.readString();
            mContactPhone = in.readString();
            mDialCode = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mProductBuyerName);
            dest.writeString(mProductBuyerImage);
            dest.writeString(mProductBuyerScreenName);
            dest.writeString(mProductBuyerEmail);
            dest.writeString(mContactPhone);
            dest.writeString(mDialCode);
        }

        public String getName() {
            return mProductBuyerName;
        }

        public String getProductBuyerImage() {
            return mProductBuyerImage;
        }

        public String getProductBuyerScreenName() {
            return mProductBuyerScreenName;
        }

        public String getProductBuyerEmail() {
            return mProductBuyerEmail;
        }

        public String getContactPhone() {
            return mContactPhone;
        }

        public String getDialCode() {
            return mDialCode;
        }

        public static final Creator<HistoricBuyer> CREATOR = new Creator<HistoricBuyer>() {
            @Override
            public HistoricBuyer createFromParcel(final Parcel in) {
                return new HistoricBuyer(in);
            }

            @Override
            public HistoricBuyer[] newArray(final int size) {
                return new HistoricBuyer[size];
            }
        };
    }

    /**
     * The dial code is parcelled before the phone, the reverse of the field order, and both sides
     * agree on it.
     */
    public static class HistoricContactInfo implements Parcelable {
        @SerializedName("phone") private final String mPhone;
        @SerializedName("dial_code") private final String mDialCode;

        protected HistoricContactInfo(final Parcel in) {
            mDialCode = in.readString();
            mPhone = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mDialCode);
            dest.writeString(mPhone);
        }

        public static final Creator<HistoricContactInfo> CREATOR =
                new Creator<HistoricContactInfo>() {
                    @Override
                    public HistoricContactInfo createFromParcel(final Parcel in) {
                        return new HistoricContactInfo(in);
                    }

                    @Override
                    public HistoricContactInfo[] newArray(final int size) {
                        return new HistoricContactInfo[size];
                    }
                };

        public String getDialCode() {
            return mDialCode;
        }

        public String getPhone() {
            return mPhone;
        }
    }

    /**
     * A non-static inner class that is not Parcelable; the outer class reads and writes its fields
     * directly. When it is created with new, the station fields start as "".
     */
    private class HistoricAddress {
        @SerializedName("name") private String mAddressName;
        @SerializedName("address1") private String mAddressAddress1;
        @SerializedName("address2") private String mAddressAddress2;
        @SerializedName("region") private String mAddressRegion;
        @SerializedName("phone") private String mAddressPhone;
        @SerializedName("dial_code") private String mAddressDialCode;
        @SerializedName("city") private String mAddressCity;
        @SerializedName("station_phone_number") private String mAddressStationPhoneNumber ="";
        @SerializedName("station_opening_hours") private String mAddressStationOpeningHours = "";
        @SerializedName("station_place") private String mAddressStationPlace = "";
    }

    /**
     * Gson skips transient fields, so both formatted strings start null after parsing and are
     * filled by the formatting getters.
     */
    private class HistoricShippingInfo {
        @SerializedName("fee") private double mShippingFee;
        private transient String mShippingFeeString;
        @SerializedName("tracking_id") private String mShippingTrackingId;
        @SerializedName("name") private String mShippingCompany;
        @SerializedName("delivered_date") private String mShippingDeliveredDate;
        @SerializedName("delivery_expected_date") private String mDeliveryExpectedDate;
        @SerializedName("free_shipping") private boolean mFreeShipping;
        @SerializedName("is_pickup") private boolean mIsPickupStation;
        @SerializedName("date") private String mShippingDate;
        @SerializedName("service_costs") private double mServiceCosts;
        private transient String mServiceCostsString;
        @SerializedName("service_info") private String mServiceInfo;
    }

    private class HistoricPaymentInfo {
        @SerializedName("payment_type") private String mPaymentType;
    }

    /**
     * Boxed Doubles keep absent JSON values as null rather than 0, and writeValue and readValue
     * preserve that null through the parcel.
     */
    private class HistoricVoucherInfo {
        @SerializedName("coupon_value") private Double mCouponValue;
        @SerializedName("total_before_coupon") private Double mTotalBeforeCoupon;
        @SerializedName("total_after_coupon") private Double mTotalAfterCoupon;
        @SerializedName("coupon_code") private String mCouponCode;
    }
}
