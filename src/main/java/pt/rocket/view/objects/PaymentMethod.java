package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class Payment method, it represents a payment method
 */
public class PaymentMethod extends GenericObject implements Serializable, Parcelable {
    // Automatically generated serialversionuid
    private static final long serialVersionUID = 1L;

    private static final String TAG = PaymentMethod.class.getSimpleName();

    public static final String ACCEPTED_PAYMENT_ID = "IntbidPostPayment";

    @SerializedName("fields")
    private ArrayList<Field> mPaymentFields;
    @Expose
    private String type;
    @SerializedName("more_info")
    private String moreInfo;
    @SerializedName("url")
    private String url;
    @SerializedName("image")
    private String imageUrl;

    // Code used for the automatic submission of the payment method
    private String mAutoSubmissionCode = "";

    /**
     * Creates an empty {@link PaymentMethod} object
     */
    public PaymentMethod() {
        // Passes empty id and label to the superclass; the real values come from init or from the
        // parcel.
        super("", "");
    }

    /**
     * Constructor creates a {@link PaymentMethod} object from a parcel.
     * @param parcel parcel used to build the current payment method
     */
    protected PaymentMethod(Parcel parcel) {
        // Reads fields in exactly the order writeToParcel writes them, after the superclass part;
        // any change to one side must be mirrored on the other or later fields are read from the
        // wrong offsets.
        super(parcel);
        mPaymentFields = parcel.createTypedArrayList(Field.CREATOR);
        type = parcel.readString();
        moreInfo = parcel.readString();
        url = parcel.readString();
        imageUrl = parcel.readString();
        mAutoSubmissionCode = parcel.readString();
    }

    public PaymentMethod(String id, String label, String type, String paymentAutoSubmission) {
        // Force enter the init method
        super("", "");
        // Fields stay null for payments created with this constructor.
        init(id, label, null, type, paymentAutoSubmission);
    }

    /**
     * Create a payment method with the given fields
     * 
     * @param id
     *            the payment method id
     * @param label
     *            the payment method label
     * @param fields
     *            the fields that have to be filled
     * @param type
     *            the payment method type
     * @param paymentAutoSubmission
     *            (see {@link #mAutoSubmissionCode}).
     */
    public PaymentMethod(String id, String label, ArrayList<Field> fields, String type, 
            String paymentAutoSubmission) {
        // Force enter the init method
        super("", "");
        init(id, label, fields, type, paymentAutoSubmission);
    }

    /**
     * Construct a Payment Method via a Payment Method
     * 
     * @param payment
     *            the payment method to copy
     */
    public PaymentMethod(PaymentMethod payment) {
        id = payment.getId();
        label = payment.getLabel();

        // A source without a fields list (e.g. built with the four-argument constructor) is
        // copied with an empty list.
        int numberOfFields = payment.getFields() != null ? payment.getFields().size() : 0;
        mPaymentFields = new ArrayList<Field>();
        for (int i = 0; i < numberOfFields; i++) {
            // Copies the list but not the Field objects, so both payment methods share the same
            // Field instances.
            mPaymentFields.add(payment.getFields().get(i));
        }
        // The auto submission code is copied as well.
        mAutoSubmissionCode = payment.getAutoSubmissionCode();
        type = payment.getType();
        moreInfo = payment.getMoreInfo();
        url = payment.getUrl();
        imageUrl = payment.getImageUrl();

        // Pushes the copied id and name through the superclass setters too, in addition to the
        // direct field assignments above.
        setId(id);
        setName(payment.getName());
    }

    /**
     * Method flatten this object in to a Parcel
     * @param dest : The Parcel in which the object should be written. 
     * @param flags : Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first because the parcel constructor calls super(parcel) before
        // reading anything else here.
        super.writeToParcel(dest, flags );
        // Writes the fields list with writeTypedList so it can be restored with Field.CREATOR; a
        // null list is written as a null marker and read back as null.
        dest.writeTypedList(mPaymentFields);
        dest.writeString(type);
        dest.writeString(moreInfo);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeString(mAutoSubmissionCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 
     * @param id
     *            the payment method id
     * @param label
     *            the payment method label
     * @param fields
     *            the fields that have to be filled
     * @param type
     *            the payment method type
     * @param paymentAutoSubmission
     *            (see {@link #mAutoSubmissionCode}).
     */
    private void init(String id, String label, ArrayList<Field> fields, String type,
            String paymentAutoSubmission) {
        // Assigns the inherited fields directly and then through the setters, so values held by
        // the superclass are kept in sync with the ones read by the getters below.
        this.id = id;
        this.label = label;
        // The list is stored as given, not copied, so later changes made by the caller show up in
        // this payment method.
        this.mPaymentFields = fields;
        this.type = type;
        this.mAutoSubmissionCode = paymentAutoSubmission;

        setId(id);
        setName(label);
    }

    /**
     * @return the id of this payment method
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * @return the label of this payment method
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Returns all the fields to fill for this payment method
     * 
     * @return payment method fields
     */
    public ArrayList<Field> getFields() {
        return mPaymentFields;
    }

    /**
     * @return the type of this payment method
     */
    public String getType() {
        return type;
    }

    /**
     * @return further information about this payment method
     */
    public String getMoreInfo() {
        return moreInfo;
    }

    /**
     * @return the url of this payment method
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return url to get the image related with this payment method
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public String getAutoSubmissionCode() {
        return mAutoSubmissionCode;
    }

    public void setAutoSubmissionCode(String autoSubmissionCode) {
        this.mAutoSubmissionCode = autoSubmissionCode;
    }

    /**
     * Mandatory definition for Parcelable object.
     */
    public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it from the given Parcel.
         * @return Return a new PaymentMethod instance.
         * @param source : The Parcel to read the object's data from. 
         */
        @Override
        public PaymentMethod createFromParcel(Parcel source) {
            return new PaymentMethod(source);
        }

        /**
         * Create a new array of the Parcelable class.
         * @return The new array.
         * @param size : The size of the array. 
         */
        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
