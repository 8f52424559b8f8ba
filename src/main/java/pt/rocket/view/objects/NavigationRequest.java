package pt.rocket.view.objects;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import pt.rocket.view.utils.tracking.DeepLinkManager.DeepLinkType;

/**
 * Describes where a deep link or in-app navigation should go, with the request type choosing the
 * screen and the other fields giving its target.
 */
public class NavigationRequest implements Parcelable {

    public static final Parcelable.Creator<NavigationRequest> CREATOR = new Parcelable.Creator<NavigationRequest>() {

        @Override
        public NavigationRequest createFromParcel(Parcel source) {
            return new NavigationRequest(source);
        }

        @Override
        public NavigationRequest[] newArray(int size) {
            return new NavigationRequest[size];
        }
    };
    private final DeepLinkType mDeepLinkType;
    public final String packageId;
    private final String countryCode;
    public final RequestType requestType;
    /**
     * Kept as the caller's array, not a copy, so changes made to it by the caller show through
     * this final field.
     */
    public final String[] requestParameters;
    public final ContentValues aditionalParameters;

    /**
     * @param deepLinkType
     *            the deep link type of this request.
     * @param packageId
     *            is the id that needs to be resolved, may be null or empty.
     * @param countryCode
     *            the country code, stored in upper case.
     * @param requestType
     *            define where to navigate.
     * @param requestParameters
     *            extra parameters to identify the object being pointing, might
     *            be single or many depending on requestType.
     * @param aditionalParameters
     *            parameters that specified some particular behavior during
     *            navigation.
     */

    public NavigationRequest(DeepLinkType deepLinkType, String packageId, String countryCode, RequestType requestType, String[] requestParameters,
            ContentValues aditionalParameters) {
        mDeepLinkType = deepLinkType;
        this.packageId = packageId;
        // Converted with the root locale, so the stored value does not depend on the device; a null country code
        // throws here, although a parcelled null survives and is covered by getCountryCode.
        this.countryCode = countryCode.toUpperCase(Locale.ROOT);
        this.requestType = requestType;
        this.requestParameters = requestParameters;
        this.aditionalParameters = aditionalParameters;
    }

    /**
     * Reads in the same order writeToParcel writes: deep link type, package id, country code,
     * request type, parameters, additional values. The country code is read as stored, so it stays
     * in upper case without converting again.
     */
    public NavigationRequest(Parcel source) {
        mDeepLinkType = (DeepLinkType) source.readSerializable();
        packageId = source.readString();
        countryCode = source.readString();
        requestType = (RequestType) source.readSerializable();
        requestParameters = source.createStringArray();
        aditionalParameters = source.readParcelable(ContentValues.class.getClassLoader());
    }

    /**
     * Returns an empty string in place of null so callers can compare or concatenate without a
     * null check.
     */
    public String getCountryCode() {
        return countryCode != null ? countryCode : "";
    }

    public DeepLinkType getDeepLinkType() {
        return mDeepLinkType;
    }

    /**
     * Each type carries a short action code; codes must stay unique because they identify the type
     * by text.
     */
    public static enum RequestType {
        /**
         * To return to home screen, packageId, requestParameters, aditional are
         * irrelevant.
         */
        HOMESCREEN("h"),

        /**
         * To navigate to catalog view, packageId, aditional are irrelevant.
         * Please set RequestParamenters to the title of category/collection and
         * field 1 of parameter should be type: 0 = category, 1 = collection. If
         * type is category you should define objectID in parameter 2 of array
         * else if is collection you should define dataSetKey in parameter 2 of
         * array parameters
         */
        CATALOG_VIEW("c"),

        /**
         * To navigate to catalog view, when browsing the full catalog, no
         * category, brands or trend are selected, packageId, requestParameters,
         * aditional are irrelevant.
         */
        CATALOG_BROWSE("n"),

        /**
         * To navigate to catalog view, based on search term. packageId,
         * requestParameters, aditional are irrelevant. Please set field 0 of
         * parameters to the search term
         */
        SEARCH_RESULTS("s"),

        /**
         * To navigate to a wishlist view. Package id as to be the userID.
         * requestParameters, aditional are irrelevant.
         */
        WISHLIST("w"),

        /**
         * To navigate to purchase view. Package id as to be the userID.
         * requestParameters, aditional are irrelevant.
         */
        MY_PURCHASE("o"),

        /**
         * To navigate to sales view. Package id as to be the userID.
         * requestParameters, aditional are irrelevant.
         */
        MY_SALES("ms"),

        /**
         * To navigate to product detail view. packageId as to be the productId.
         * requestParameters, aditional are irrelevant.
         */
        PRODUCT_DETAIL_VIEW("d"),

        /**
         * To navigate to log in screen. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        LOGIN("l"),

        /**
         * To navigate to register screen. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        REGISTER("r"),

        /**
         * To navigate to inbox screen. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        INBOX("i"),

        /**
         * To navigate to pending reviews. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        PENDING_REVIEWS("pr"),

        /**
         * To navigate to given reviews. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        GIVEN_REVIEWS("gr"),

        /**
         * To navigate to received reviews. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        RECEIVED_REVIEWS("rr"),

        /**
         * To navigate to verification. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        REGISTRATION_CONFIRMATION("v"),

        /**
         * To navigate to tranaction confirmation. Package is irrelevant.
         * requestParameters, aditional are irrelevant.
         */
        TRANSACTION_CONFIRMATION("b"),

        /**
         * To navigate to seller page. For this PackageID should be set to the
         * wanted URL.
         */
        SELLER_PAGE("sp"),

        /**
         * To navigate to specific catalog page. For this PackageID should be
         * set to the wanted URL.
         * requestParameters should receive the boxID.
         */
        HOMEPAGE_BOX("hb"),

        MESSAGE_DETAIL("md"),

        /**
         * To navigate to a campaing. packageID as to be the campaign link
         * requestParameters, aditional are irrelevant.
         */
        CAMPAIGN("cm"),

        /**
         * To navigate to my profile. No parameters needed, except source for
         * TrackingPage
         */
        PROFILE("p"),

        /**
         * To navigate to order detail. For this PackageID should be set to the
         * wanted URL.
         */
        ORDER_DETAIL("od"),

        /**
         * To navigate to followed products. For this PackageID should be set to
         * the wanted URL.
         */
        FOLLOWING_PRODUCTS("fs"),

        /**
         * To edit a product. For this PackageID should be set to the wanted
         * product URL.
         */
        EDIT_PRODUCT("ep"),

        CART("ct"),
        
        /**
         * Clears the application task and navigates back to CatalogGrid's entry page
         */
        CLEAR_APP("clear");

        /**
         * Short code for this type, for example "d" for PRODUCT_DETAIL_VIEW and "clear" for
         * CLEAR_APP.
         */
        public final String action;

        private RequestType(String action) {
            this.action = action;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both enums go through Java serialization, so renaming a constant breaks reading parcels
        // written before the rename.
        dest.writeSerializable(mDeepLinkType);
        dest.writeString(packageId);
        dest.writeString(countryCode);
        dest.writeSerializable(requestType);
        // writeStringArray also accepts null, which createStringArray reads back as null.
        dest.writeStringArray(requestParameters);
        dest.writeParcelable(aditionalParameters, flags);
    }

}
