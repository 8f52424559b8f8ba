package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

/**
 * Account data for the signed-in customer, filled by Gson from the server fields named below and
 * passed between Android components as a Parcelable.
 */
public class Customer implements Parcelable {
    @SuppressWarnings("unused")
    private static final String TAG = Customer.class.getSimpleName();

    @SerializedName("suggestedScreenName")
    private String mSuggestedScreenName;

    @SerializedName("id_customer")
    private final String mId;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("middle_name")
    private String mMiddleName;
    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("screen_name")
    private String screenName;

    @SerializedName("email")
    private String email;

    @SerializedName("confirmation_key")
    private String confirmationKey;

    @SerializedName("picture_url")
    private String profilePictureUrl;

    @SerializedName("wishlist_total")
    private int wishlistTotal;

    /**
     * Transient, so Gson neither reads nor writes it. It is also not parcelled, so a copy read
     * from a Parcel has a null birthday.
     */
    private transient Date birthday;

    /**
     * No annotation, so Gson maps it by its own field name. When it holds the Gender placeholder,
     * getGender derives the value from the raw gender string.
     */
    private CustomerGender customerGender;

    @Expose
    private String gender;

    @Expose
    private String password;

    @SerializedName("created_at")
    private String created_at;

    @SerializedName("api_token")
    private String apiToken;

    @SerializedName("address_collection")
    private ArrayList<Address> addresses;

    @Expose
    private ProductSeller seller;

    @SerializedName("total_orders")
    private int totalOrders;

    @SerializedName("total_listings")
    private int totalListings;

    @SerializedName("mobile_app_dial_code")
    private String appDialCode;

    @SerializedName("mobile_app_phone_number")
    private String appPhoneNumber;

    @SerializedName("is_validated")
    private final boolean isValidated;

    @SerializedName("total_unread_messages")
    private int numberOfUnreadMessages;

    @SerializedName("total_unseen_notifications")
    private int mNumberOfUnreadNotifications;

    /**
     * Defaults to true, both here and in the no-argument constructor, so a customer stays opted in
     * unless the server or a caller says otherwise.
     */
    @SerializedName("push_notifications_enabled")
    private boolean mPushNotificationsActive = true;

    @SerializedName("is_newsletter_subscribed")
    private boolean isNewsletterSubscribbed;

    /**
     * Defaults to true. Gson builds objects without calling constructors for classes without a
     * no-argument one, but this class has one, so the default holds when the field is missing from
     * the response.
     */
    @SerializedName("has_pda")
    private boolean mHasPDAActions = true;

    /**
     * Only checked against DELISTED in isDelisted. A null level, from an absent field, counts as
     * not delisted.
     */
    @SerializedName("level")
    private Level level;

    @SerializedName("pending_feedbacks_screen_redirected")
    private boolean pendingFeedbacksRedirect;

    @SerializedName("total_pending_reviews")
    private int mTotalPendingReviews;

    @SerializedName("total_pending_purchases")
    private int mTotalPendingPurchases;

    @SerializedName("total_pending_sales")
    private int mTotalPendingSales;

    /**
     * Blank customer: id "-1" keeps getId parseable, and strings start empty rather than null.
     * Addresses and seller stay null, so use hasAddresses instead of dereferencing getAddresses.
     */
    public Customer() {
        mId = "-1";
        mFirstName = "";
        mMiddleName = "";
        mLastName = "";
        screenName = "";
        email = "";
        birthday = new Date();
        // Gender is the placeholder value that makes getGender fall back to the raw gender string.
        customerGender = CustomerGender.Gender;
        password = "";
        // Goes through the setters, so any logic later added to them also runs for a blank
        // customer.
        setCreatedAt("");
        setApiToken("");
        addresses = null;
        seller = null;
        appDialCode = "";
        appPhoneNumber = "";
        isValidated = false;
        numberOfUnreadMessages = 0;
        mNumberOfUnreadNotifications = 0;
        isNewsletterSubscribbed = false;
        pendingFeedbacksRedirect = false;
        totalOrders = 0;
        totalListings = 0;
        confirmationKey = "";
        profilePictureUrl = "";
        wishlistTotal = 0;
        mPushNotificationsActive = true;
    }

    /**
     * Constructor.
     *
     * @param idCustomer            The customer's id.
     * @param firstName             The customer's first name.
     * @param middleName            The customer's middle name.
     * @param lastName              The customer's last name.
     * @param email                 The customer's email.
     * @param password              The customer's password.
     * @param customerGender        The customer's gender.
     * @param birth                 The customer's birth date.
     * @param created               The customer's creation date.
     * @param addressList           The customer's addresses.
     * @param token                 The customer's authentication token.
     * @param seller                The customer's seller information.
     * @param totalOrdersAmount     The customer's total amount of orders.
     * @param dialCode              The customer's phone dial code.
     * @param appPhoneNumber        The rest of the customer's phone number after the dial code.
     * @param isNewsletterSubscribbed The newsletter subscription status of this customer.
     * @param totalListingsAmount   The customer's total amount of listings.
     */
    public Customer(final String idCustomer, final String firstName, final String middleName,
            final String lastName, final String email, final String password,
            final CustomerGender customerGender, final Date birth,
            final String created, final ArrayList<Address> addressList,
            final String token, final ProductSeller seller, final int totalOrdersAmount,
            final String dialCode, final String appPhoneNumber, final boolean isValidated,
            final boolean isNewsletterSubscribbed, final boolean pendingFeedbacksRedirect,
            final int totalListingsAmount, final boolean isNotificationsActive) {
        // The id is stored as given. A non-numeric id makes getId throw NumberFormatException.
        this.mId = idCustomer;
        this.mFirstName = firstName;
        this.mMiddleName = middleName;
        this.mLastName = lastName;
        this.email = email;
        this.birthday = birth;
        this.customerGender = customerGender;
        this.password = password;
        this.created_at = created;
        this.addresses = addressList;
        // Routed through the setter like the no-argument constructor, so both paths set the token
        // the same way.
        this.setApiToken(token);
        this.seller = seller;
        this.totalOrders = totalOrdersAmount;
        this.totalListings = totalListingsAmount;
        this.appDialCode = dialCode;
        this.appPhoneNumber = appPhoneNumber;
        // isValidated is final and is only set here, in the other constructors or by Gson.
        this.isValidated = isValidated;
        this.isNewsletterSubscribbed = isNewsletterSubscribbed;
        this.pendingFeedbacksRedirect = pendingFeedbacksRedirect;
        this.mPushNotificationsActive = isNotificationsActive;
    }

    /**
     * ************************************* PARCELABLE IMPLEMENTATION. **************************************
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The field order here must match Customer(Parcel) exactly, since Parcel has no field
        // names. Any field added, removed or moved must change both in the same position.
        parcel.writeString(mSuggestedScreenName);
        parcel.writeString(mId);
        parcel.writeString(mFirstName);
        parcel.writeString(mMiddleName);
        parcel.writeString(mLastName);
        parcel.writeString(screenName);
        parcel.writeString(email);
        parcel.writeString(gender);
        parcel.writeString(password);
        parcel.writeString(created_at);
        parcel.writeString(apiToken);
        parcel.writeInt(totalOrders);
        parcel.writeString(appDialCode);
        parcel.writeString(appPhoneNumber);
        // Booleans travel as a single byte, 1 or 0, and are read back as "not zero".
        parcel.writeByte((byte) (isValidated ? 1 : 0));
        parcel.writeString(confirmationKey);
        parcel.writeInt(wishlistTotal);
        // writeTypedList writes a null list as a marker, which createTypedArrayList reads back as
        // null. This keeps hasAddresses consistent after a round trip.
        parcel.writeTypedList(addresses);
        // Written with the Parcelable's own class name, so null is preserved and read back with
        // ProductSeller's class loader.
        parcel.writeParcelable(seller, flags);
        parcel.writeInt(numberOfUnreadMessages);
        parcel.writeInt(mNumberOfUnreadNotifications);
        parcel.writeByte((byte) (isNewsletterSubscribbed ? 1 : 0));
        parcel.writeByte((byte) (pendingFeedbacksRedirect ? 1 : 0));
        parcel.writeInt(totalListings);
        parcel.writeString(profilePictureUrl);
        parcel.writeByte((byte) (mPushNotificationsActive ? 1 : 0));
        parcel.writeInt(mTotalPendingReviews);
        parcel.writeInt(mTotalPendingPurchases);
        parcel.writeInt(mTotalPendingSales);
        parcel.writeByte((byte) (mHasPDAActions ? 1 : 0));
        parcel.writeSerializable(level);
        // Written last and as Serializable, because enums are serializable. The read side must
        // cast it back to CustomerGender in the same final position.
        parcel.writeSerializable(customerGender);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A mismatch silently shifts
     * every later value.
     */
    protected Customer(final Parcel parcel) {
        mSuggestedScreenName = parcel.readString();
        mId = parcel.readString();
        mFirstName = parcel.readString();
        mMiddleName = parcel.readString();
        mLastName = parcel.readString();
        screenName = parcel.readString();
        email = parcel.readString();
        gender = parcel.readString();
        password = parcel.readString();
        created_at = parcel.readString();
        apiToken = parcel.readString();
        totalOrders = parcel.readInt();
        appDialCode = parcel.readString();
        appPhoneNumber = parcel.readString();
        // isValidated is final, so it is assigned once here.
        isValidated = parcel.readByte() != 0;
        confirmationKey = parcel.readString();
        wishlistTotal = parcel.readInt();
        addresses = parcel.createTypedArrayList(Address.CREATOR);
        seller = parcel.readParcelable(ProductSeller.class.getClassLoader());
        numberOfUnreadMessages = parcel.readInt();
        mNumberOfUnreadNotifications = parcel.readInt();
        isNewsletterSubscribbed = parcel.readByte() != 0;
        pendingFeedbacksRedirect = parcel.readByte() != 0;
        totalListings = parcel.readInt();
        profilePictureUrl = parcel.readString();
        mPushNotificationsActive = parcel.readByte() != 0;
        mTotalPendingReviews = parcel.readInt();
        mTotalPendingPurchases = parcel.readInt();
        mTotalPendingSales = parcel.readInt();
        mHasPDAActions = parcel.readByte() != 0;
        level = (Level) parcel.readSerializable();
        customerGender = (CustomerGender) parcel.readSerializable();

    }

    /**
     * Required by Parcelable. The framework finds it by this exact name through reflection.
     */
    public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
        @Override
        public final Customer createFromParcel(final Parcel parcel) {
            return new Customer(parcel);
        }

        @Override
        public final Customer[] newArray(final int size) {
            return new Customer[size];
        }
    };

    /**
     * ************************************* CLASS IMPLEMENTATION. **************************************
     */
    /**
     * Gets the customer's id.
     *
     * @return The customer's id.
     */
    public int getId() {
        // Throws NumberFormatException when the id is not an integer string, such as an empty
        // string or a null id from a parcel. Use getIdAsString when the raw value is enough.
        return Integer.parseInt(mId);
    }

    public String getIdAsString() {
        return mId;
    }

    /**
     * Gets the customer's first name.
     *
     * @return The customer's first name.
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Gets the customer's middle name.
     *
     * @return The customer's middle name.
     */
    public String getMiddleName() {
        return mMiddleName;
    }

    /**
     * Gets the customer's last name.
     *
     * @return The customer's last name.
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * Gets the customer's screen name.
     *
     * @return The customer's screen name.
     */
    public String getScreenName() {
        return this.screenName;
    }

    /**
     * Gets the customer's email.
     *
     * @return The customer's email.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Gets the customer's total amount of listings.
     *
     * @return The customer's total amount of listings.
     */
    public int getTotalListings() {
        return totalListings;
    }

    /**
     * Gets the confirmation key.
     *
     * @return The confirmation key string.
     */
    public String getConfirmationKey() {
        return confirmationKey;
    }

    /**
     * Gets the profile picture url.
     *
     * @return The profile picture url.
     */
    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    /**
     * Sets the profile picture url.
     */
    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    /**
     * Gets the wishlist total.
     *
     * @return The wishlist total.
     */
    public int getWishlistTotal() {
        return wishlistTotal;
    }

    /**
     * Method to get the push notification status for customer
     *
     * @return Boolean which indicates whether push notifications are active or not;
     */
    public boolean getPushNotiStatus() {
        return mPushNotificationsActive;
    }

    /**
     * The result is cached in customerGender, so the string is only consulted while the field
     * still holds the Gender placeholder. For example, "Male" or "MALE" becomes Male, null becomes
     * UNKNOWN, and any other text stays Gender. Other is never produced here.
     */
    public CustomerGender getGender() {
        if (customerGender == CustomerGender.Gender) {
            if (gender == null) {
                customerGender = CustomerGender.UNKNOWN;
            } else if (gender.equalsIgnoreCase("male")) {
                customerGender = CustomerGender.Male;
            } else if (gender.equalsIgnoreCase("female")) {
                customerGender = CustomerGender.Female;
            } else {
                // Leaves the placeholder in place, so later calls retry the string match.
                customerGender = CustomerGender.Gender;
            }
        }
        return customerGender;
    }

    /**
     * Gets the costumer's password.
     *
     * @return The costumer's password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Gets the date of birth.
     *
     * @return The date of birth.
     */
    public Date getBirthday() {
        return birthday;
    }

    /**
     * Gets the number of unread messages.
     *
     * @return The number of unread messages. Default 0 unless set.
     */
    public int getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    /**
     * Gets the number of unread notifications.
     *
     * @return The number of unread notifications. Default 0 unless set.
     */
    public int getNumberOfUnreadNotifications() {
        return mNumberOfUnreadNotifications;
    }

    public String getSuggestedScreenName() {
        return mSuggestedScreenName;
    }

    public boolean hasPDAActions() {
        return mHasPDAActions;
    }

    public void setHasPDAActions(final boolean hasPDAActions) {
        mHasPDAActions = hasPDAActions;
    }

    /**
     * Sets the costumer's date of birth.
     *
     * @param birthday The costumer's date of birth,
     */
    public void setBirthday(final Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Sets the customer's first name.
     *
     * @param firstName The customer's first name.
     */
    public void setFirstName(final String firstName) {
        this.mFirstName = firstName;
    }

    /**
     * Sets the customer's middle name.
     *
     * @param middleName the customer's middle name.
     */
    public void setMiddleName(final String middleName) {
        this.mMiddleName = middleName;
    }

    /**
     * Sets the customer's last name.
     *
     * @param lastName the customer's last name.
     */
    public void setLastName(final String lastName) {
        this.mLastName = lastName;
    }

    /**
     * Sets the customer's screen name.
     *
     * @param screeName the customer's screen name.
     */
    public void setScreenName(final String screeName) {
        this.screenName = screeName;
    }

    /**
     * Sets the customer's email.
     *
     * @param email the customer's email.
     */
    public void setEmail(String email) { this.email = email; }

    /**
     * Sets the costumer's gender.
     *
     * @param gender The costumer's gender.
     */
    public void setGender(final CustomerGender gender) {
        this.customerGender = gender;
    }

    /**
     * Sets the costumer's password.
     *
     * @param password The costumer's password.
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Gets the creation date.
     *
     * @return The customer's creation date.
     */
    public String getCreatedAt() {
        return this.created_at;
    }

    public void setCreatedAt(final String createdAt) {
        this.created_at = createdAt;
    }

    /**
     * Gets the customer's addresses.
     *
     * @return The customer's addresses.
     */
    public ArrayList<Address> getAddresses() {
        return this.addresses;
    }

    /**
     * The list is stored by reference, so later changes by the caller show up here too.
     */
    public void setAddresses(final ArrayList<Address> addresses) {
        this.addresses = addresses;

    }

    /**
     * Check if customer has at least one address.
     *
     * @return True when has at least one, false otherwise.
     */
    public boolean hasAddresses() {
        // True only for a non-null, non-empty list. A null list, as left by the no-argument
        // constructor, counts as none.
        return !(this.addresses == null || this.addresses.isEmpty());
    }

    /**
     * Gets the customer's seller information.
     *
     * @return The customer's seller information.
     */
    public ProductSeller getSeller() {
        return seller;
    }

    public void setSeller(final ProductSeller seller) {
        this.seller = seller;
    }

    /**
     * Gets the customer's total amount of orders.
     *
     * @return The customer's total amount of orders.
     */
    public int getTotalOrders() {
        return totalOrders;
    }

    public void setTotalOrders(final int totalOrders) {
        this.totalOrders = totalOrders;
    }

    public void setTotalListings(final int totalListings) {
        this.totalListings = totalListings;
    }

    /**
     * Gets the customer's phone dial code.
     *
     * @return The customer's phone dial code.
     */
    public String getDialCode() {
        return appDialCode;
    }

    public void setDialCode(final String appDialCode) {
        this.appDialCode = appDialCode;
    }

    /**
     * Gets the customer's phone number.
     *
     * @return The customer's phone number.
     */
    public String getPhoneNumber() {
        return appPhoneNumber;
    }

    public void setPhoneNumber(final String appPhoneNumber) {
        this.appPhoneNumber = appPhoneNumber;
    }

    /**
     * Gets the validation status of this customer.
     *
     * @return the validation status of this customer.
     */
    public boolean getIsValidated() {
        return isValidated;
    }

    /**
     * Gets the subscription status to the newsletter.
     *
     * @return true if subscribed, false otherwise
     */
    public boolean isNewsletterSubscribbed() {
        return isNewsletterSubscribbed;
    }

    /**
     * Gets the pending feedback redirect status.
     *
     * @return true if we want to redirect, false otherwise
     */
    public boolean isPendingFeedbacksRedirect() {
        return pendingFeedbacksRedirect;
    }

    /**
     * Updates the newsletter status.
     *
     * @param isSubscripted status to update
     */
    public void setNewsletterSubscription(boolean isSubscripted) {
        this.isNewsletterSubscribbed = isSubscripted;
    }

    /**
     * Updates the pending feedback status.
     *
     * @param isPendingFeedbackAllowed pending feedback status to update
     */
    public void setPendingFeedbacksRedirect(final boolean isPendingFeedbackAllowed) {
        this.pendingFeedbacksRedirect = isPendingFeedbackAllowed;
    }

    /**
     * @return True if is delisted, false otherwise
     */
    public boolean isDelisted() {
        // Null-safe: an unset level compares unequal to DELISTED.
        return level == Level.DELISTED;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setTotalPendingReviews(int mTotalPendingReviews) {
        this.mTotalPendingReviews = mTotalPendingReviews;
    }

    /**
     * @return The user's total number of pending reviews.
     */
    public int getTotalPendingReviews() {
        return mTotalPendingReviews;
    }

    public void setTotalPendingPurchases(int mTotalPendingPurchases) {
        this.mTotalPendingPurchases = mTotalPendingPurchases;
    }

    public void setTotalPendingSales(int mTotalPendingSales) {
        this.mTotalPendingSales = mTotalPendingSales;
    }
    /**
     * @return The user's total number of pending purchases
     */
    public int getTotalPendingPurchases() {
        return mTotalPendingPurchases;
    }
    /**
     * @return The user's total number of pending sales
     */
    public int getTotalPendingSales() {
        return mTotalPendingSales;
    }



    /**
     * Gets the Authentication token.
     *
     * @return The Authentication token.
     */
    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(final String apiToken) {
        this.apiToken = apiToken;
    }



    /**
     * Server account levels. The SerializedName values are the exact strings Gson matches, so an
     * unknown string in the response leaves level null.
     */
    public enum Level {
        @SerializedName("ACTIVE") ACTIVE("ACTIVE"),
        @SerializedName("DELISTED") DELISTED("DELISTED");

        private String value;

        public final String getValue() {
            return value;
        }

        Level(String value) {
            this.value = value;
        }
    }
}
