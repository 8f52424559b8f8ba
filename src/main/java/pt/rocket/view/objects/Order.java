/*
 * Models one order as it arrives in JSON. Gson fills the annotated fields by their serialized
 * names. initializeHistoryOrder is a manual path that sets only the number, id, creation date,
 * grand total and payment URL from a JSONObject. Orders move between Android components as
 * Parcelables, so writeToParcel and the Parcel constructor must walk the same fields in the same
 * order, and OrderHistoric appends its own data after that sequence. Most getters return stored
 * values directly. The rest derive display values: a formatted date, a rounded currency total, a
 * total scaled by the current country's rate, or a "+"-prefixed phone number.
 */
package pt.rocket.view.objects;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.TextUtils;

public class Order implements Parcelable {
    public final static String TAG = Order.class.getSimpleName();

    @SerializedName("order_nr")
    private String mOrderNumber = "";

    @SerializedName("customer_first_name")
    private String mFirstName = "";

    @SerializedName("customer_last_name")
    private String mLastName = "";

    @SerializedName("next_steps")
    private NextStep mNextStep;

    @SerializedName("confirmation_key")
    private String mConfirmationKey = "";

    /**
     * Defaults to true when confirm_order is missing from the JSON; in a Parcel it travels as one
     * byte, 1 for true and 0 for false.
     */
    @SerializedName("confirm_order")
    private boolean mConfirmOrder = true;

    @SerializedName("success_message")
    private Messages mSuccessMessage;

    @SerializedName("product_images")
    private ArrayList<String> mProductImages;

    @SerializedName("product_skus")
    private ArrayList<String> mProductSkus;

    @SerializedName("order_id")
    private String mOrderId = "";

    @SerializedName("created_at")
    private String mCreatedAt = "";

    @SerializedName("grand_total")
    private String mGrandTotal = "";

    /**
     * Starts as null rather than "", but initializeHistoryOrder replaces it through optString,
     * which yields "" when url_payment is absent.
     */
    @SerializedName("url_payment")
    private String urlPayment = null;

    @SerializedName("actions")
    private ArrayList<OrderAction> orderActions;

    @SerializedName("payment")
    private PaymentMethod mPaymentMethod;

    @SerializedName("customer_dial_code")
    private String mBuyerPhoneDialCode = "";

    @SerializedName("customer_phone")
    private String mBuyerPhone = "";

    @SerializedName("call_button_enabled")
    private boolean mCallButton = false;

    @SerializedName("order_status")
    private String mOrderStatus;

    @SerializedName("order_status_id")
    private String mOrderStatusId;

    @SerializedName("order_status_changed_at")
    private String mOrderStatusChangedDate;

    @SerializedName("payment_status")
    private String mPaymentStatus;

    @SerializedName("product_count")
    private int mProductCount;

    @SerializedName("product_image")
    private String mProductImageUrl;

    @SerializedName("product_status")
    private ProductStatus mProductStatus;

    @SerializedName("voucher_amount")
    private double mVoucherAmount;

    @SerializedName("voucher_message")
    private String mVoucherMessage;

    @SerializedName("seller_screen_name")
    private String mSellerName = "";

    /**
     * Holds the title and the payment_cms_text of the success_message object; it is read only
     * through getSuccessTitle and getSuccessMessage.
     */
    private class Messages {
        @SerializedName("title")
        public String mTitle;

        @SerializedName("payment_cms_text")
        public String mMessage;

    }

    /**
     * Counts of products awaiting refund or replacement; when product_status is absent,
     * getPendingRefunds and getPendingReplacements report 0 instead.
     */
    private class ProductStatus {
        @SerializedName("pending_refund")
        private int mPendingRefund;

        @SerializedName("pending_replacement")
        private int mPendingReplacement;
    }

    /**
     * Android looks up this static field by the name CREATOR when unparcelling an Order, and it
     * delegates to the Parcel constructor.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public Order() {
        mCallButton = false;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so moving, adding or
     * removing a read without the matching write shifts every later value. Booleans come back from
     * single bytes, where any nonzero byte means true. The constructor is protected so
     * OrderHistoric can run it before reading its own trailing list.
     */
    protected Order(Parcel in) {
        mOrderNumber = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mNextStep = in.readParcelable(NextStep.class.getClassLoader());
        this.mConfirmationKey = in.readString();
        this.mConfirmOrder = in.readByte() != 0;
        mProductImages = in.createStringArrayList();
        mProductSkus = in.createStringArrayList();
        mOrderId = in.readString();
        mCreatedAt = in.readString();
        mGrandTotal = in.readString();
        urlPayment = in.readString();
        orderActions = in.createTypedArrayList(OrderAction.CREATOR);
        mBuyerPhoneDialCode = in.readString();
        mBuyerPhone = in.readString();
        mCallButton = in.readByte() != 0;
        mOrderStatus = in.readString();
        mOrderStatusId = in.readString();
        mOrderStatusChangedDate = in.readString();
        mPaymentStatus = in.readString();
        mProductImageUrl = in.readString();
        mProductCount = in.readInt();
        mVoucherAmount = in.readDouble();
        mVoucherMessage = in.readString();
        mSellerName = in.readString();
    }

    public NextStep getNextStep() {
        return mNextStep;
    }

    public String getConfirmationKey() {
        return mConfirmationKey;
    }

    public void setConfirmationKey(String mConfirmationKey) {
        this.mConfirmationKey = mConfirmationKey;
    }

    public String getOrderNumber() {
        return mOrderNumber;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setOrderNumber(String orderNumber) {
        this.mOrderNumber = orderNumber;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUrlPayment() {
        return urlPayment;
    }

    public String getSuccessMessage() {
        return mSuccessMessage.mMessage;
    }

    public String getSuccessTitle() {
        return mSuccessMessage.mTitle;
    }

    public ArrayList<OrderAction> getOrderActions() {
        return orderActions;
    }

    public double getVoucherAmount() {
        return mVoucherAmount;
    }

    public String getVoucherMessage() {
        return mVoucherMessage;
    }

    public String getBuyerPhone() {
        // Joins the dial code and number through TextUtils.formatPhoneNumber and always puts "+"
        // in front of whatever that returns.
        return "+" + TextUtils.formatPhoneNumber(mBuyerPhoneDialCode, mBuyerPhone);
    }

    public Boolean getCallBuyerState() {
        return (Boolean) mCallButton;
    }

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public String getSellerScreenName() {
        return mSellerName;
    }

    public ArrayList<String> getProductImages() {
        return mProductImages;
    }

    public void setProductImages(ArrayList<String> productImages) {
        mProductImages = productImages;
    }

    public ArrayList<String> getProductSkus() {
        return mProductSkus;
    }

    /**
     * Scans orderActions in list order and stops at the first action whose id equals the argument;
     * since the argument is the receiver of equals, an element with a null action id is simply not
     * matched.
     */
    public boolean hasAction(String action) {
        boolean result = false;

        Iterator<OrderAction> it = orderActions.iterator();

        while (it.hasNext()) {
            if (action.equals(it.next().getActionId())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean hasActions() {
        // True only when the list exists and holds at least one action; JSON without an actions
        // key leaves the list null.
        return orderActions != null && 0 < orderActions.size();
    }

    @SuppressLint("SimpleDateFormat")
    public String getCreatedAtFormated() {

        // Hands the raw created_at string and the pattern it is parsed with to
        // TextUtils.formatShortDate, which returns the display text.
        return TextUtils.formatShortDate(mCreatedAt, "yyyy-MM-dd hh:mm:ss");
    }

    public String getGrandTotal() {
        return mGrandTotal;
    }

    /**
     * Parses mGrandTotal with US separators, rounds it to the nearest whole unit and formats that
     * long as currency. For example, "1,234.56" parses to 1234.56 and rounds to 1235. An
     * unparseable total such as "" throws ParseException inside the try, so the -1 default is
     * formatted instead.
     */
    public String getGrandTotalFormated() {
        Long result = -1L;
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        try {
            Number n = nf.parse(mGrandTotal);
            double d = n.doubleValue();
            result = Math.round(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return CurrencyFormatter.formatCurrency(result.longValue());
    }

    /**
     * Parses the same way as getGrandTotalFormated, but multiplies by the current country's rate
     * before rounding and returns the raw Long. For example, "10.5" with a rate of 2 gives
     * Math.round(21.0) = 21. A total that cannot be parsed returns -1.
     */
    public Long getGrandTotalLongConverted() {
        Long result = -1L;
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        try {
            Number n = nf.parse(mGrandTotal);
            double d = n.doubleValue();
            result = Math.round(d * CustomApplication.INSTANCE.getCountry().getRate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getOrderStatus() {
        return mOrderStatus;
    }

    public String getOrderStatusId() {
        return mOrderStatusId;
    }

    public String getOrderStatusChangedDate() {
        // Formats the status change date with the same pattern and helper that
        // getCreatedAtFormated uses for created_at.
        return TextUtils.formatShortDate(mOrderStatusChangedDate, "yyyy-MM-dd hh:mm:ss");
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }

    public String getProductImageUrl() {
        return mProductImageUrl;
    }

    public int getProductCount() {
        return mProductCount;
    }

    public int getPendingRefunds() {
        if (mProductStatus != null) {
            return mProductStatus.mPendingRefund;
        }

        return 0;
    }

    public int getPendingReplacements() {
        if (mProductStatus != null) {
            return mProductStatus.mPendingReplacement;
        }

        return 0;
    }

    public void setGrandTotal(String grandTotal) {
        mGrandTotal = grandTotal;
    }

    /**
     * initializes an object of Order Historic
     */
    protected boolean initializeHistoryOrder(JSONObject jsonObject)
            throws JSONException {
        // getString throws JSONException when any of these four keys is missing, which stops
        // before the later fields are set. Only url_payment is optional. The method returns true
        // whenever no exception is thrown.
        mOrderNumber = jsonObject.getString("order_nr");
        mOrderId = jsonObject.getString("order_id");
        mCreatedAt = jsonObject.getString("created_at");
        mGrandTotal = jsonObject.getString("grand_total");
        urlPayment = jsonObject.optString("url_payment");
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Lists go through writeStringList and writeTypedList so the reader can rebuild them with
        // createStringArrayList and createTypedArrayList. writeParcelable records mNextStep's
        // class, so readParcelable can restore it with NextStep's class loader.
        dest.writeString(mOrderNumber);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeParcelable(mNextStep, flags);
        dest.writeString(this.mConfirmationKey);
        dest.writeByte((byte) (this.mConfirmOrder ? 0x01 : 0x00));
        dest.writeStringList(mProductImages);
        dest.writeStringList(mProductSkus);
        dest.writeString(mOrderId);
        dest.writeString(mCreatedAt);
        dest.writeString(mGrandTotal);
        dest.writeString(urlPayment);
        dest.writeTypedList(orderActions);
        dest.writeString(mBuyerPhoneDialCode);
        dest.writeString(mBuyerPhone);
        dest.writeByte((byte) (mCallButton ? 0x01 : 0x00));
        dest.writeString(mOrderStatus);
        dest.writeString(mOrderStatusId);
        dest.writeString(mOrderStatusChangedDate);
        dest.writeString(mPaymentStatus);
        dest.writeString(mProductImageUrl);
        dest.writeInt(mProductCount);
        dest.writeDouble(mVoucherAmount);
        dest.writeString(mVoucherMessage);
        dest.writeString(mSellerName);
    }

    public boolean isConfirmOrder() {
        return mConfirmOrder;
    }

    public void setConfirmOrder(boolean confirmOrder) {
        this.mConfirmOrder = confirmOrder;
    }
}
