/*
 * Holds the full product-detail payload. Gson fills the annotated fields from JSON keys such as
 * "simples", "attributes" and "ratings", and the shared catalog data comes from the parent
 * CatalogProduct. The Parcelable pair, writeToParcel and the Parcel constructor, carries only part
 * of this state: first the parent fields, then the detail lists, the return policy, the flag, the
 * category URL and the questions list, in one fixed order. The rest is plain getters and setters,
 * plus getDescription, which pulls one text value out of the attribute map.
 */
package pt.rocket.view.objects.Products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.view.objects.CustomerQuestions;
import pt.rocket.view.objects.CustomerQuestionsList;
import pt.rocket.view.objects.PaymentMethod;
import pt.rocket.view.objects.ProductAttribute;
import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.objects.ProductRatingUser;
import pt.rocket.view.objects.ReturnPolicy;

public class DetailedProduct extends CatalogProduct implements Parcelable {

    private static String DESCRIPTION_KEY = "description";
    private static String CONDITION_KEY = "condition";
    /**
     * Android uses this creator to rebuild instances from a Parcel. Each element delegates either
     * to the protected Parcel constructor or to a plain array allocation.
     */
    public static final Creator<DetailedProduct> CREATOR = new Creator<DetailedProduct>() {
        @Override
        public final DetailedProduct createFromParcel(Parcel in) {
            return new DetailedProduct(in);
        }

        @Override
        public final DetailedProduct[] newArray(int size) {
            return new DetailedProduct[size];
        }
    };
    @SerializedName("simples")
    private ArrayList<SimpleProduct> mProductSimples;
    @SerializedName("customer_questions")
    private ArrayList<CustomerQuestions> mCustomerQuestions;
    @SerializedName("attributes")
    private HashMap<String, ProductAttribute> mAttributes;
    /**
     * Ratings, total ratings and rating users, like mAttributes, are not written to the Parcel.
     * After a Parcel round trip they come back as null or 0.
     */
    @SerializedName("ratings")
    private ArrayList<ProductRating> mProductRatings;
    @SerializedName("total_ratings")
    private int mTotalRatings;
    @SerializedName("users")
    private ArrayList<ProductRatingUser> mRatingUsers;
    @SerializedName("payments")
    private ArrayList<PaymentMethod> mPaymentMethods;
    private CustomerQuestionsList mCustomerQuestionsList;
    @SerializedName("show_all_messages_button")
    private boolean mShowAllMessagesButton;
    @SerializedName("category_url")
    private String mCategoryUrl;
    @SerializedName("return_policy")
    private ReturnPolicy mReturnPolicy;

    public DetailedProduct() {
        super();
    }

    public DetailedProduct(CatalogProduct catalogProduct) {
        super(catalogProduct);
    }

    protected DetailedProduct(Parcel in) {
        // Reads must mirror writeToParcel exactly: parent state first, then each field in the same
        // order. Any mismatch makes every later value come from the wrong position.
        super(in);
        mProductSimples = in.createTypedArrayList(SimpleProduct.CREATOR);
        mCustomerQuestions = in.createTypedArrayList(CustomerQuestions.CREATOR);
        mPaymentMethods = in.createTypedArrayList(PaymentMethod.CREATOR);
        mReturnPolicy = in.readParcelable(ReturnPolicy.class.getClassLoader());
        // The boolean is stored as one byte, 1 for true and 0 for false, so any non-zero byte
        // reads back as true.
        mShowAllMessagesButton = in.readByte()!=0;
        mCategoryUrl = in.readString();
        mCustomerQuestionsList = in.readParcelable(CustomerQuestionsList.class.getClassLoader());
    }

    public ArrayList<ProductRating> getProductRatings() {
        return mProductRatings;
    }

    public void setProductRatings(final ArrayList<ProductRating> productRatings) {
        mProductRatings = productRatings;
    }

    public int getTotalRatings() {
        return mTotalRatings;
    }

    public void setTotalRatings(final int totalRatings) {
        mTotalRatings = totalRatings;
    }

    public ArrayList<ProductRatingUser> getRatingUsers() {
        return mRatingUsers;
    }

    public void setRatingUsers(final ArrayList<ProductRatingUser> users) {
        mRatingUsers = users;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // To parcel a new field, append it here and read it at the same position in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(mProductSimples);
        dest.writeTypedList(mCustomerQuestions);
        dest.writeTypedList(mPaymentMethods);
        dest.writeParcelable(mReturnPolicy, flags);
        dest.writeByte((byte) (mShowAllMessagesButton ? 1 : 0));
        dest.writeString(mCategoryUrl);
        dest.writeParcelable(mCustomerQuestionsList,flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public ArrayList<SimpleProduct> getProductSimples() {
        return mProductSimples;
    }

    public ArrayList<CustomerQuestions> getCustomerQuestions() {
        return mCustomerQuestions;
    }

    public HashMap<String, ProductAttribute> getAttributes() {
        return mAttributes;
    }

    public void setProductSimples(ArrayList<SimpleProduct> mProductSimples) {
        this.mProductSimples = mProductSimples;
    }



    public void setAttributes(HashMap<String, ProductAttribute> mAttributes) {
        this.mAttributes = mAttributes;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> mPaymentMethods) {
        this.mPaymentMethods = mPaymentMethods;
    }

    public CustomerQuestionsList getCustomerQuestionsList() {
        return mCustomerQuestionsList;
    }

    public void setCustomerQuestionsList(CustomerQuestionsList customerQuestionsList) {
        this.mCustomerQuestionsList = customerQuestionsList;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return mPaymentMethods;
    }

    /**
     * Returns the value of the "description" attribute. It returns an empty string when the
     * attribute map is null or has no such key; for example, a map holding only a "condition"
     * entry yields "".
     */
    public String getDescription() {
        String description = "";
        if(mAttributes != null) {
            ProductAttribute attribute = mAttributes.get(DESCRIPTION_KEY);
            if (attribute != null) {
                description = attribute.getValue();
            }
        }
        return description;
    }

    /**
     * The primitive flag is boxed on return, so callers always get a non-null Boolean.
     */
    public Boolean showAllMessagesButton() {
        return mShowAllMessagesButton;
    }

    public void setShowAllMessagesButton(boolean showAllMessagesButton) {
        mShowAllMessagesButton = showAllMessagesButton;
    }

    public String getCategoryUrl() {
        return mCategoryUrl;
    }

    public ReturnPolicy getReturnPolicy() {
        return mReturnPolicy;
    }

    public void setReturnPolicy(ReturnPolicy sellerReturnPolicy) {
        this.mReturnPolicy = sellerReturnPolicy;
    }

    public void setCustomerQuestions(final ArrayList<CustomerQuestions> customerQuestions) {
        mCustomerQuestions = customerQuestions;
    }
}
