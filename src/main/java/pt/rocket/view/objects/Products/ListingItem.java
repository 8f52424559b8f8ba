/*
 * Models a listing in two roles. Gson fills the annotated fields from listing JSON, while the
 * transient fields, which Gson skips, hold the state of a multi-step creation form: category,
 * photos, item details, price and quality entries, payment, shipping, return policy, durations and
 * conditions. The Parcelable pair writes and reads the parent state and then most fields of both
 * roles in one fixed order, so form state survives being passed between components. The validation
 * methods combine the form objects' own validate() calls, with rules that depend on
 * mDuringProductCreationProcess.
 */
package pt.rocket.view.objects.Products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pt.rocket.view.createproduct.objects.ItemDetailsObject;
import pt.rocket.view.createproduct.objects.PaymentObject;
import pt.rocket.view.createproduct.objects.PhotosItemObject;
import pt.rocket.view.createproduct.objects.PriceQualityObject;
import pt.rocket.view.createproduct.objects.ReturnPolicyObject;
import pt.rocket.view.createproduct.objects.ShippingObject;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.ReturnPolicyListingtItem;

/**
 * The parent CatalogProduct supplies getName and its own Parcel state, which super.writeToParcel
 * writes first.
 */
public class ListingItem extends CatalogProduct implements Parcelable {

    /**
     * These are form field names in bracketed "ProductForm[...]" style, exposed for callers;
     * nothing in this class reads them.
     */
    public static final String NAME_BUNDLE_KEY = "ProductForm[name]";
    public static final String CONDITION_BUNDLE_KEY = "ProductForm[condition]";
    public static final String PRODUCT_TYPE_BUNDLE_KEY = "ProductForm[product_type]";
    public static final String CATEGORIES_BUNDLE_KEY = "ProductForm[categories]";
    public static final String ATTRIBUTE_SET_BUNDLE_KEY = "ProductForm[fk_catalog_attribute_set]";
    public static final String IS_MULTISIMPLE_BUNDLE_KEY = "ProductForm[is_multisimple]";
    /**
     * Android uses this creator to rebuild listings from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<ListingItem> CREATOR = new Creator<ListingItem>() {
        @Override
        public ListingItem createFromParcel(Parcel in) {
            return new ListingItem(in);
        }

        @Override
        public ListingItem[] newArray(int size) {
            return new ListingItem[size];
        }
    };
    /**
     * mListingId, mCategoriesIds, mBrandId, mAttributeSetId, mListingDuration and mAttributes are
     * filled by Gson but never written to the Parcel, so a parceled copy loses them.
     */
    @SerializedName("listing_id")
    private Long mListingId;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("simples")
    private ArrayList<SimpleProduct> mSimples;
    @SerializedName("listing_start")
    private String mListingStart;
    @SerializedName("listing_end")
    private String mListingEnd;
    @SerializedName("categories")
    private ArrayList<Integer> mCategoriesIds;
    @SerializedName("categories_labels")
    private ArrayList<String> mCategoriesLabels;
    @SerializedName("brand_id")
    private Integer mBrandId;
    @SerializedName("attribute_set_id")
    private Integer mAttributeSetId;
    @SerializedName("listing_duration")
    private Integer mListingDuration;
    @SerializedName("attributes")
    private HashMap<String, String> mAttributes;
    @SerializedName("condition_id")
    private String mConditionId;
    @SerializedName("return_policy")
    private ReturnPolicyListingtItem mReturnPolicy;
    @SerializedName("shippings")
    private ArrayList<String> mShippings;
    @SerializedName("payments")
    private ArrayList<String> mPayments;
    @SerializedName("quantity")
    private int mQuantity;
    @SerializedName("seller_name")
    private String mSellerName;
    /**
     * Fields marked transient are skipped by Gson, but every one except mListingType is still
     * written to the Parcel.
     */
    private transient ListingType mListingType;
    private transient Category mCategory;
    private transient GenericObject mType;
    private transient Date mCreationDate;
    /**
     * This field is neither transient nor annotated. It is parceled and changed only through
     * setCategoryLevel.
     */
    private int mCategoryLevel;
    /**
     * Form objects start as empty instances so form steps can read them before any selection. The
     * Parcel constructor replaces each one with whatever was written, which may be null.
     */
    private transient GenericObject mCreateListingDuration = new GenericObject();
    private transient GenericObject mListingCondition = new GenericObject();
    private transient PhotosItemObject mPhotosItemObject = new PhotosItemObject();
    private transient ItemDetailsObject mItemDetailsObject = new ItemDetailsObject();
    private transient ArrayList<PriceQualityObject> mPriceQualityObjectList = new ArrayList<>();
    private transient PaymentObject mPaymentObject = new PaymentObject();
    private transient ShippingObject mShippingObject = new ShippingObject();
    private transient String mShippingLabel = "";
    private transient String mPaymentLabel = "";
    private transient ReturnPolicyObject mReturnPolicyObject = new ReturnPolicyObject();

    private transient ArrayList<GenericObject> mListingDurations = new ArrayList<>();
    private transient ArrayList<GenericObject> mListingConditions = new ArrayList<>();

    private transient boolean mCategoryWasSelected = false;
    /**
     * Defaults to true, so a new item is validated with the creation rules: no duration check, but
     * payment, shipping and a non-empty name are required.
     */
    private transient boolean mDuringProductCreationProcess = true;
    private transient boolean mProductIsDraft = false;

    /**
     * Sets the default state for a fresh listing: empty strings, a listing id of -1, a quantity of
     * 0 and an empty simples list.
     */
    public ListingItem() {
        super();
        mListingStart = "";
        mListingEnd = "";
        mListingId = -1L;
        mQuantity = 0;
        mSellerName = "";
        mUrl = "";
        mSimples = new ArrayList<>();
        mListingType = null;
        // Seeds one entry so the list has an index 0 for getMainPriceQualityObject and
        // setMainPriceQualityObject.
        mPriceQualityObjectList.add(new PriceQualityObject());
    }

    protected ListingItem(Parcel in) {
        // After the parent state, the read order must match writeToParcel field for field; a
        // mismatch shifts every later read.
        super(in);
        mCategoriesLabels = in.createStringArrayList();
        mListingStart = in.readString();
        mListingEnd = in.readString();
        mQuantity = in.readInt();
        mSellerName = in.readString();
        mUrl = in.readString();
        mConditionId = in.readString();
        mPayments = in.createStringArrayList();
        mShippings = in.createStringArrayList();
        mSimples = in.createTypedArrayList(SimpleProduct.CREATOR);
        mReturnPolicy = in.readParcelable(ReturnPolicyListingtItem.class.getClassLoader());
        mCategory = (Category) in.readParcelable(Category.class.getClassLoader());
        mType = (GenericObject) in.readParcelable(GenericObject.class.getClassLoader());
        mCreateListingDuration = in.readParcelable(GenericObject.class.getClassLoader());
        mListingCondition = in.readParcelable(GenericObject.class.getClassLoader());
        mPhotosItemObject = in.readParcelable(PhotosItemObject.class.getClassLoader());
        mItemDetailsObject = in.readParcelable(ItemDetailsObject.class.getClassLoader());
        mPriceQualityObjectList = in.createTypedArrayList(PriceQualityObject.CREATOR);
        mPaymentObject = in.readParcelable(PaymentObject.class.getClassLoader());
        mShippingObject = in.readParcelable(ShippingObject.class.getClassLoader());
        mShippingLabel = in.readString();
        mPaymentLabel = in.readString();
        mReturnPolicyObject = in.readParcelable(ReturnPolicyObject.class.getClassLoader());
        mListingDurations = in.createTypedArrayList(GenericObject.CREATOR);
        mListingConditions = in.createTypedArrayList(GenericObject.CREATOR);
        mCategoryWasSelected = in.readByte() != 0;
        mDuringProductCreationProcess = in.readByte() != 0;
        mProductIsDraft = in.readByte() != 0;
        // The date travels as a Serializable, so it may be null and is cast back to Date.
        mCreationDate = (Date) in.readSerializable();
        mCategoryLevel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // To parcel a new field, append it here and read it at the same position in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeStringList(mCategoriesLabels);
        dest.writeString(mListingStart);
        dest.writeString(mListingEnd);
        dest.writeInt(mQuantity);
        dest.writeString(mSellerName);
        dest.writeString(mUrl);
        dest.writeString(mConditionId);
        dest.writeStringList(mPayments);
        dest.writeStringList(mShippings);
        dest.writeTypedList(mSimples);
        dest.writeParcelable(mReturnPolicy, flags);
        dest.writeParcelable(mCategory, flags);
        dest.writeParcelable(mType, flags);
        dest.writeParcelable(mCreateListingDuration, flags);
        dest.writeParcelable(mListingCondition, flags);
        dest.writeParcelable(mPhotosItemObject, flags);
        dest.writeParcelable(mItemDetailsObject, flags);
        dest.writeTypedList(mPriceQualityObjectList);
        dest.writeParcelable(mPaymentObject, flags);
        dest.writeParcelable(mShippingObject, flags);
        dest.writeString(mShippingLabel);
        dest.writeString(mPaymentLabel);
        dest.writeParcelable(mReturnPolicyObject, flags);
        dest.writeTypedList(mListingDurations);
        dest.writeTypedList(mListingConditions);
        // Each flag is written as one byte, 1 or 0.
        dest.writeByte((byte) (mCategoryWasSelected ? 1 : 0));
        dest.writeByte((byte) (mDuringProductCreationProcess ? 1 : 0));
        dest.writeByte((byte) (mProductIsDraft ? 1 : 0));
        dest.writeSerializable(mCreationDate);
        dest.writeInt(mCategoryLevel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int mQuantity) {
        this.mQuantity = mQuantity;
    }

    public String getSellerName() {
        return mSellerName;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    public ListingType getListingType() {
        return mListingType;
    }

    public void setListingType(ListingType listingType) {
        this.mListingType = listingType;
    }

    public Integer getAttributeSetId() {
        return mAttributeSetId;
    }


    public ArrayList<Integer> getCategoriesIds() {
        return mCategoriesIds;
    }

    public Integer getBrandId() {
        return mBrandId;
    }

    public String getConditionId() {
        return mConditionId;
    }

    public void setPaymentObject(PaymentObject mPaymentObject) {
        this.mPaymentObject = mPaymentObject;
    }


    public String getShippingLabel() {
        return mShippingLabel;
    }

    public void setShippingLabel(String mShippingLabel) {
        this.mShippingLabel = mShippingLabel;
    }

    public String getPaymentLabel() {
        return mPaymentLabel;
    }

    public void setPaymentLabel(String mPaymentLabel) {
        this.mPaymentLabel = mPaymentLabel;
    }

    public Integer getListingDuration() {
        return mListingDuration;
    }

    /**
     * Returns the same map as getAttributes.
     */
    public HashMap<String, String> getListingAttributes() {
        return mAttributes;
    }

    public void setAttributes(HashMap<String, String> mAttributes) {
        this.mAttributes = mAttributes;
    }

    public ArrayList<String> getPayments() {
        return mPayments;
    }


    public ArrayList<String> getShippings() {
        return mShippings;
    }

    public ArrayList<SimpleProduct> getSimples() {
        return mSimples;
    }

    public ArrayList<String> getCategoriesLabels() {
        return mCategoriesLabels;
    }

    public int getCategoryLevel() {
        return mCategoryLevel;
    }

    public void setCategoryLevel(int mCategoryLevel) {
        this.mCategoryLevel = mCategoryLevel;
    }

    public HashMap<String, String> getAttributes() {
        return mAttributes;
    }

    public ReturnPolicyListingtItem getReturnPolicy() {
        return mReturnPolicy;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category mCategory) {
        this.mCategory = mCategory;
    }

    public GenericObject getType() {
        return mType;
    }

    public void setType(GenericObject mType) {
        this.mType = mType;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date mCreationDate) {
        this.mCreationDate = mCreationDate;
    }

    /**
     * validateProductItemFields reads this flag to choose between the creation rules and the
     * listing rules.
     */
    public boolean isDuringProductCreationProcess() {
        return mDuringProductCreationProcess;
    }

    public void setDuringProductCreationProcess(boolean mIsDuringProductCreationProcess) {
        this.mDuringProductCreationProcess = mIsDuringProductCreationProcess;
    }

    public boolean isProductADraft() {
        return mProductIsDraft;
    }

    public void setProductIsDraft(boolean isDraft) {
        this.mProductIsDraft = isDraft;
    }

    public PhotosItemObject getPhotosItemObject() {
        return mPhotosItemObject;
    }

    public void setPhotosItemObject(PhotosItemObject photosItemObject) {
        this.mPhotosItemObject = photosItemObject;
    }

    public ItemDetailsObject getItemDetailsObject() {
        return mItemDetailsObject;
    }

    /**
     * Returns the list held by this object, so a caller's changes affect validation, the joined
     * strings and the main entry.
     */
    public ArrayList<PriceQualityObject> getPriceQualityObjectList() {
        return mPriceQualityObjectList;
    }

    /**
     * Returns the first entry, treated as the main one, or null when the list is null or empty.
     */
    public PriceQualityObject getMainPriceQualityObject() {
        if (mPriceQualityObjectList != null && !mPriceQualityObjectList.isEmpty()) {
            return mPriceQualityObjectList.get(0);
        }
        return null;
    }

    /**
     * Joins the names of the entries' sizes with ", ", skipping entries with no size and sizes
     * with empty names. For example, sizes S, none, "" and M give "S, M". A separator is added
     * only when the builder already holds text, so there is no leading comma.
     */
    public String getPriceQualityObjectsSizes() {
        StringBuilder strBuilder = new StringBuilder();
        if (mPriceQualityObjectList != null) {
            for (int i = 0; i < mPriceQualityObjectList.size(); i++) {
                if(mPriceQualityObjectList.get(i).getSize() != null) {
                    String size = mPriceQualityObjectList.get(i).getSize().getName();
                    if (!size.isEmpty()
                            ) {
                        if (strBuilder.length() > 0) {
                            strBuilder.append(", ");
                        }
                        strBuilder.append(size);
                    }
                }
            }
        }

        return strBuilder.toString();
    }

    /**
     * Joins non-empty descriptions with " / ". For example, "Red", "" and "Blue" give "Red /
     * Blue", and a list of empty descriptions gives "".
     */
    public String getPriceQualityObjectsDescription() {
        StringBuilder strBuilder = new StringBuilder();
        if (mPriceQualityObjectList != null) {
            for (int i = 0; i < mPriceQualityObjectList.size(); i++) {
                String description = mPriceQualityObjectList.get(i).getDescription();
                if (
                        !description.isEmpty()
                        ) {
                    if (strBuilder.length() > 0) {
                        strBuilder.append(" / ");
                    }
                    strBuilder.append(description);
                }
            }
        }

        return strBuilder.toString();
    }

    /**
     * Stops at the first entry whose validate() fails; an empty list counts as valid.
     */
    public boolean validatePriceQualityObjects() {
        for (PriceQualityObject object : mPriceQualityObjectList) {
            if (!object.validate())
                return false;
        }
        return true;
    }

    /**
     * Replaces index 0, so it needs a non-empty list. ArrayList.set throws
     * IndexOutOfBoundsException otherwise; the entry seeded by the default constructor covers this
     * until the list is replaced.
     */
    public void setMainPriceQualityObject(PriceQualityObject priceQualityObject) {
        mPriceQualityObjectList.set(0, priceQualityObject);
    }

    public ShippingObject getShippingObject() {
        return mShippingObject;
    }

    public void setShippingObject(ShippingObject mShippingObject) {
        this.mShippingObject = mShippingObject;
    }

    public PaymentObject getPaymentObject() {
        return mPaymentObject;
    }

    public GenericObject getCreateListingDuration() {
        return mCreateListingDuration;
    }

    /**
     * Parses the chosen duration's name as a whole number; a name of "30" stores 30. A non-numeric
     * name makes Integer.valueOf throw NumberFormatException. With null, the selection is cleared
     * but the previous numeric duration stays.
     */
    public void setListingDuration(GenericObject listingDuration) {
        if(listingDuration != null) {
            this.mListingDuration = Integer.valueOf(listingDuration.getName());
        }
        this.mCreateListingDuration = listingDuration;
    }

    public ArrayList<GenericObject> getListingDurations() {
        return mListingDurations;
    }

    public void setListingDurations(ArrayList<GenericObject> mListingDurations) {
        this.mListingDurations = mListingDurations;
    }

    /**
     * A duration counts as chosen only when the object exists and has a name.
     */
    public boolean validateListingDuration() {
        return mCreateListingDuration != null && mCreateListingDuration.getName() != null;
    }

    public boolean validateCategory() {
        return mCategory != null;
    }

    public boolean isCategoryWasSelected() {
        return mCategoryWasSelected;
    }

    public void setCategoryWasSelected(boolean mCategoryWasSelected) {
        this.mCategoryWasSelected = mCategoryWasSelected;
    }

    public ArrayList<GenericObject> getListingConditions() {
        return mListingConditions;
    }

    public void setListingConditions(ArrayList<GenericObject> mListingConditions) {
        this.mListingConditions = mListingConditions;
    }

    public GenericObject getListingCondition() {
        return mListingCondition;
    }

    public void setListingCondition(GenericObject mListingCondition) {
        this.mListingCondition = mListingCondition;
    }

    public ReturnPolicyObject getReturnPolicyObject() {
        return mReturnPolicyObject;
    }

    public void setReturnPolicyObject(ReturnPolicyObject mReturnPolicyObject) {
        this.mReturnPolicyObject = mReturnPolicyObject;
    }

    /**
     * The full check: all form fields plus the photos step.
     */
    public boolean validate() {
        return validateProductItemFields() && getPhotosItemObject().validate();
    }

    public boolean validateExceptPhoto() {
        return validateProductItemFields() && !getPhotosItemObject().validate();
    }

    /**
     * Every sub-check is computed up front, so each validate() runs even when the category check
     * would already fail.
     */
    private boolean validateProductItemFields() {
        boolean isDuringCreation = isDuringProductCreationProcess();
        boolean isValidateDuration = validateListingDuration();
        // A null item details or return policy object makes validation fail instead of throwing.
        boolean isValidateItemDetailsObject = getItemDetailsObject() != null ? getItemDetailsObject().validate() : false;
        boolean isValidateReturnPolicyObject = getReturnPolicyObject() != null ? getReturnPolicyObject().validate() : false;
        boolean isValidatePriceObjects = validatePriceQualityObjects();

        // The duration clause reduces to one rule: a duration is required only outside the
        // creation process. During creation, payment, shipping and a non-empty inherited name are
        // also required. Category, item details, price entries and return policy must pass in both
        // cases.
        return validateCategory() &&
                ((!isDuringCreation && isValidateDuration) || isDuringCreation) &&
                isValidateItemDetailsObject &&
                isValidatePriceObjects &&
                isValidateReturnPolicyObject &&
                (!isDuringCreation || (getPaymentObject().validate() && getShippingObject().validate() && !getName().isEmpty()));
    }

    /**
     * Uses the same early-exit walk as validatePriceQualityObjects, but with each entry's
     * high-price check; an empty list passes.
     */
    public boolean validateHighPrices() {
        for (PriceQualityObject object : mPriceQualityObjectList) {
            if (!object.validateHighPrices())
                return false;
        }
        return true;
    }

    public void setPriceQualityObjectList(ArrayList<PriceQualityObject> mPriceQualityObjectList) {
        this.mPriceQualityObjectList = mPriceQualityObjectList;
    }

    /**
     * Status of a listing. mListingType is transient and not parceled, so it stays null after Gson
     * parsing or a Parcel round trip unless setListingType sets it.
     */
    public enum ListingType {
        ACTIVE,
        CANCELLED,
        WAITTING_APPROVAL,
        REJECTED
    }
}
