/*
 * Holds one country's storefront settings (currency format, locale, contact data and many feature
 * flags). Gson fills them from JSON, or the constructors set them, and Android components pass
 * them around as a Parcelable whose fields travel inside one Bundle keyed by the string constants
 * below. The two private init methods hold the assignments for the constructors. updateValues
 * refreshes an existing instance from a newer one but keeps its name, url, flag and countryIso. A
 * few values are derived: row counts floored at 1, an upload size parsed from text such as 500K,
 * and two server flags gated by the installed app version.
 */
package pt.rocket.view.objects;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.Operator;

/**
 * Carries two persistence paths side by side: Java serialization, which writes the fields
 * directly, and Parcelable, which goes through the Bundle built in writeToParcel. A new field
 * needs its own handling on the Parcelable path in writeToParcel, the Parcel constructor and
 * updateValues, or it is lost when an instance is parcelled or refreshed.
 */
public class Country implements Serializable, Parcelable {

    /**
     * Source retention means the compiler discards this marker, so it has no runtime effect. The
     * allowed values are the int constants GREEN_THEME and ORANGE_THEME that mCountryTheme holds.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ColorTheme {
    }

    /**
     * 0 is also the default of an int field. A Country made by the no-arg constructor without a
     * color_theme value therefore reads as GREEN_THEME.
     */
    public static final int GREEN_THEME = 0;
    public static final int ORANGE_THEME = 1;

    /**
     * Held constant so Java serialization accepts streams written by any class layout carrying
     * this same value. Fields added or removed between layouts are then filled with defaults or
     * skipped rather than rejected.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = Country.class.getSimpleName();

    private static final String BRAND_CONFIG = "cms_homepage_brands";
    /**
     * Used only as a Bundle key. Gson reads the same field, mSupportsSingleCredentials, under the
     * JSON name sso, so the parcel name and the JSON name differ.
     */
    private static final String HAS_SINLGE_CREDENTIALS = "has_single_credentials";
    private static final String SERVER_MESSAGE_ACTIVE = "start_message_active_and";
    private static final String SERVER_MESSAGE_KILL_SWITCH = "start_message_kill_app_and";
    private static final String CART_MAX_ITEMS = "cart_max_items";
    private static final String MINIMUM_CATEGORY_LEVEL = "minimum_category_level";
    private static final String MABAYA_ENABLED_HOMEPAGE = "mabaya_enabled_homepage";
    private static final String MABAYA_ENABLED_CATALOG = "mabaya_enabled_catalog";
    private static final String MABAYA_ENABLED_PDV = "mabaya_enabled_pdp";
    private static final String MABAYA_STORE_HASH = "mabaya_store_hash";
    /**
     * Serves both as the Bundle key and as the JSON name of mVersionConfig, which
     * versionValidation depends on.
     */
    private static final String VERSION_CONFIG = "version_config_android";
    private static final String RATINGS_CRITICAL_MODE = "pdv_hide_ratings";
    private static final String BLACK_FRIDAY_FLAG = "black_friday_active";

    /**
     * Bundle keys only. Several differ from the JSON name of the same field:
     * COUNTRY_NUMBER_OF_DECIMALS_KEY is number_of_decimals while Gson reads no_decimals, and
     * COUNTRY_COUNTRY_CODE_KEY is country_code while Gson reads dial_code. Editing one never
     * affects the other.
     */
    private static final String COUNTRY_CREATE_NUMBER_OF_ROWS_SMARTPHONE = "number_of_rows_smartphone";
    private static final String COUNTRY_CREATE_NUMBER_OF_ROWS_TABLET = "number_of_rows_tablet";
    private static final String COUNTRY_NAME_KEY = "name";
    private static final String COUNTRY_URL_KEY = "url";
    private static final String COUNTRY_FLAG_KEY = "flag";
    /**
     * The parcel key is country_theme, while Gson fills mCountryTheme from color_theme.
     */
    private static final String COUNTRY_THEME = "country_theme";
    private static final String COUNTRY_CURRENCY_ISO_KEY = "currency_iso";
    private static final String COUNTRY_CURRENCY_POSITIONKEY = "currency_position";
    private static final String COUNTRY_CURRENCY_SYMBOL_KEY = "currency_symbol";
    private static final String COUNTRY_COUNTRY_ISO_KEY = "country_iso";
    private static final String COUNTRY_MAX_PROD_COUNTRY_KEY = "create_max_product_quantity";
    private static final String COUNTRY_NUMBER_OF_DECIMALS_KEY = "number_of_decimals";
    private static final String COUNTRY_THOUSANDS_SEPARATOR_KEY = "thousands_separator";
    private static final String COUNTRY_DECIMALS_SEPARATOR_KEY = "decimals_separator";
    private static final String COUNTRY_LOCALE_KEY = "locale";
    private static final String COUNTRY_TIMEZONE_KEY = "timezone";
    private static final String COUNTRY_LANGUAGES_KEY = "languages";
    private static final String COUNTRY_PHONE_NUMBER_KEY = "phone_number";
    private static final String COUNTRY_CS_EMAIL_KEY = "cs_email";
    private static final String COUNTRY_MAX_TOP_CATEGORIES = "max_top_categories";
    private static final String COUNTRY_GTM_ID_KEY = "gtm_id";
    private static final String COUNTRY_MAX_WAITING_TIME_KEY = "max_waiting_time";
    private static final String COUNTRY_SMS_ALIAS_BY_UMS_KEY = "sms_alias_by_ums";
    private static final String COUNTRY_TYPE_OF_LOCATION_KEY = "type_of_location";
    private static final String COUNTRY_COUNTRY_CODE_KEY = "country_code";
    private static final String COUNTRY_VOLUME_METRIC_KEY = "volume_metric";
    private static final String COUNTRY_WEIGHT_METRIC_KEY = "weight_metric";
    private static final String COUNTRY_PARTNERS_ACTIVE_KEY = "partners_active";
    private static final String COUNTRY_RESOLUTION_BIGGEST_PRODUCT_IMAGE_KEY = "resolution_biggest_product_image";
    private static final String COUNTRY_DISTRICT_REQUIRED_KEY = "district_required";
    private static final String COUNTRY_CREATE_SELLING_IS_AVAILABLE_KEY = "create_selling_is_available";
    private static final String COUNTRY_VOLUME_UNIT_BASE_ENABLED = "volume_unit_base_enabled";

    private static final String COUNTRY_FACEBOOK_AVAILABLE = "facebook_is_available";

    private static final String COUNTRY_GOOGLE_AVAILABLE = "google_is_available";
    /**
     * The two live chat keys differ from their JSON names, livechat_group and livechat_id. The
     * licence id is stored with putLong and read with getLong because the field is a long.
     */
    private static final String COUNTRY_LIVECHAT_GROUP_ID = "live_chat_group_id";
    private static final String COUNTRY_LIVECHAT_LICENCE_ID = "live_chat_licence_id";
    private static final String COUNTRY_ZOPIM_ACCOUNT_KEY_ID = "zopim_account_key_id";
    private static final String COUNTRY_ZOPIM_DEPARTMENT = "zopim_department";
    private static final String COUNTRY_MESSAGE_IS_PUBLIC_BY_DEFAULT = "message_is_public_by_default";
    private static final String COUNTRY_BUYER_CAN_CHANGE_MESSAGE_VISIBILITY = "buyer_can_change_message_visibility";
    private static final String COUNTRY_SHOW_TERMS_REGISTRATION = "show_terms_conditions_registration";
    private static final String COUNTRY_SHOW_TERMS_CHECKOUT = "show_terms_conditions_checkout";
    /**
     * The parcel key for mProductResolution. The JSON name is product_min_resolution.
     */
    private static final String COUNTRY_PRODUCT_RESOLUTION = "product_resolution";
    private static final String COUNTRY_CART_ENABLED = "cart_enabled";
    private static final String EXPRESS_CHECKOUT = "express_checkout_enabled";
    private static final String SHIPPING_CALCULATOR_AVAILABLE = "is_shipping_calculator_available";
    /* Seller Certification */
    private static final String SELLER_CERTIFICATION_ACTIVE = "is_seller_certification_active";
    /* Create Product Config */
    private static final String CREATE_PRODUCT_DESCRIPTION_MIN_CHARS = "create_prod_min_description_chars";
    private static final String CREATE_PRODUCT_DESCRIPTION_MAX_CHARS = "create_prod_max_description_chars";
    private static final String CREATE_PRODUCT_MIN_PHOTOS = "create_prod_min_photos";

    /**
     * Expected to hold GREEN_THEME or ORANGE_THEME. Nothing here checks the range, so any int from
     * JSON, a Bundle or init is kept as given.
     */
    @SerializedName("color_theme")
    private int mCountryTheme;

    /**
     * Parcelled under BRAND_CONFIG, whose text equals this JSON name, and copied in updateValues.
     */
    @SerializedName("cms_homepage_brands")
    private boolean mBrandConfig;

    public void setBrandConfig(boolean isEnabled) {
        mBrandConfig = isEnabled;
    }

    public boolean getBrandConfig() {
        return mBrandConfig;
    }

    /**
     * Parcelled under HAS_SINLGE_CREDENTIALS. The 4-argument and full constructors never set it,
     * so they leave it false.
     */
    @SerializedName("sso")
    private boolean mSupportsSingleCredentials;

    /**
     * Gson calls this no-argument constructor when it builds a Country from JSON. Only countryIso
     * is set here. Every other field keeps its Java default or its field initializer
     * (hasFreeShipping false, both show-terms flags false, a 0 by 0 ProductResolution) until a
     * JSON value overwrites it.
     */
    public Country() {
        countryIso = "";
    }

    /**
     * Rebuilds an instance from the single Bundle written by writeToParcel. The Country class
     * loader is passed so the Language, ProductResolution and VersionConfig entries can be
     * instantiated. Bundle getters return 0, false or null for an absent key, so a key renamed on
     * only one side quietly yields defaults. rate and hasFreeShipping are not read, so a parcelled
     * copy has rate 0.0 and hasFreeShipping false from its initializer.
     */
    protected Country(Parcel in) {
        Bundle bundle = in.readBundle(Country.class.getClassLoader());
        this.createMaxProdQuant = bundle.getInt(COUNTRY_MAX_PROD_COUNTRY_KEY);
        this.name = bundle.getString(COUNTRY_NAME_KEY);
        this.url = bundle.getString(COUNTRY_URL_KEY);
        this.flag = bundle.getString(COUNTRY_FLAG_KEY);
        this.countryIso = bundle.getString(COUNTRY_COUNTRY_ISO_KEY);
        this.currencySymbol = bundle.getString(COUNTRY_CURRENCY_SYMBOL_KEY);
        this.currencyPosition = bundle.getString(COUNTRY_CURRENCY_POSITIONKEY);
        this.currencyIso = bundle.getString(COUNTRY_CURRENCY_ISO_KEY);
        this.numberOfDecimals = bundle.getInt(COUNTRY_NUMBER_OF_DECIMALS_KEY);
        this.thousandsSeparator = bundle.getString(COUNTRY_THOUSANDS_SEPARATOR_KEY);
        this.decimalsSeparator = bundle.getString(COUNTRY_DECIMALS_SEPARATOR_KEY);
        this.locale = bundle.getString(COUNTRY_LOCALE_KEY);
        this.timezone = bundle.getString(COUNTRY_TIMEZONE_KEY);
        // Null when the key is absent. updateValues would later fail on such a source, because it
        // copies this list with addAll.
        this.languages = bundle.getParcelableArrayList(COUNTRY_LANGUAGES_KEY);
        this.phoneNumber = bundle.getString(COUNTRY_PHONE_NUMBER_KEY);
        this.csEmail = bundle.getString(COUNTRY_CS_EMAIL_KEY);
        this.gtmId = bundle.getString(COUNTRY_GTM_ID_KEY);
        this.maxWaitingTime = bundle.getInt(COUNTRY_MAX_WAITING_TIME_KEY);
        this.smsAliasByUms = bundle.getString(COUNTRY_SMS_ALIAS_BY_UMS_KEY);
        this.typeOfLocation = bundle.getString(COUNTRY_TYPE_OF_LOCATION_KEY);
        this.countryCode = bundle.getString(COUNTRY_COUNTRY_CODE_KEY);
        this.volumeMetric = bundle.getString(COUNTRY_VOLUME_METRIC_KEY);
        this.weightMetric = bundle.getString(COUNTRY_WEIGHT_METRIC_KEY);
        this.partnersActive = bundle.getBoolean(COUNTRY_PARTNERS_ACTIVE_KEY);
        this.resolutionBiggestProductImage = bundle.getInt(COUNTRY_RESOLUTION_BIGGEST_PRODUCT_IMAGE_KEY);
        this.isDistrictRequired = bundle.getBoolean(COUNTRY_DISTRICT_REQUIRED_KEY);
        this.createSellingIsAvailable = bundle.getBoolean(COUNTRY_CREATE_SELLING_IS_AVAILABLE_KEY);
        this.volumeUnitBaseEnabled = bundle.getBoolean(COUNTRY_VOLUME_UNIT_BASE_ENABLED);
        this.numberOfRowsSmartphone = bundle.getInt(COUNTRY_CREATE_NUMBER_OF_ROWS_SMARTPHONE);
        this.numberOfRowsTablet = bundle.getInt(COUNTRY_CREATE_NUMBER_OF_ROWS_TABLET);
        this.facebookAvailable = bundle.getBoolean(Country.COUNTRY_FACEBOOK_AVAILABLE);
        this.liveChatGroupId = bundle.getInt(Country.COUNTRY_LIVECHAT_GROUP_ID);
        // The getter type must match the put type in writeToParcel. Bundle returns the default
        // value, not the stored one, when the types differ.
        this.liveChatLicenceId = bundle.getLong(Country.COUNTRY_LIVECHAT_LICENCE_ID);
        this.zopimAccountKey = bundle.getString(Country.COUNTRY_ZOPIM_ACCOUNT_KEY_ID);
        this.zopimDepartment = bundle.getString(Country.COUNTRY_ZOPIM_DEPARTMENT);
        // These literal keys have no constant. writeToParcel repeats the same literals, so both
        // places must change together.
        this.specialPriceEnabled = bundle.getBoolean("special_price_enabled");
        this.forceUploadPictureEnabled = bundle.getBoolean("force_upload_picture");
        this.loginAtLastStep = bundle.getBoolean("login_at_last_step");
        this.imageUploadSize = bundle.getString("image_upload_size");
        this.googleAvailable = bundle.getBoolean(COUNTRY_GOOGLE_AVAILABLE);
        this.vouchersEnabled = bundle.getBoolean("vouchers");
        this.geolocationEnabled = bundle.getBoolean("geolocation_is_active");
        this.messagePublicByDefault = bundle.getBoolean(COUNTRY_MESSAGE_IS_PUBLIC_BY_DEFAULT);
        this.buyerChangeMessageVisibility = bundle.getBoolean(COUNTRY_BUYER_CAN_CHANGE_MESSAGE_VISIBILITY);
        this.maxTopCategories = bundle.getInt(COUNTRY_MAX_TOP_CATEGORIES);
        this.mShowTermsRegistration = bundle.getBoolean(COUNTRY_SHOW_TERMS_REGISTRATION);
        this.mShowTermsCheckout = bundle.getBoolean(COUNTRY_SHOW_TERMS_CHECKOUT);
        // Replaces the field initializer's instance. If the key were missing, this would leave the
        // field null.
        this.mProductResolution = bundle.getParcelable(COUNTRY_PRODUCT_RESOLUTION);
        this.cartEnabled = bundle.getBoolean(COUNTRY_CART_ENABLED);
        this.mSupportsSingleCredentials = bundle.getBoolean(HAS_SINLGE_CREDENTIALS);
        this.mServerMessageActive = bundle.getBoolean(SERVER_MESSAGE_ACTIVE);
        this.mServerKillSwitchActive = bundle.getBoolean(SERVER_MESSAGE_KILL_SWITCH);
        this.mCartMaxItems = bundle.getInt(CART_MAX_ITEMS);
        this.mMinimumCategoryLevel = bundle.getInt(MINIMUM_CATEGORY_LEVEL);
        // The explicit false is the same value getBoolean returns for an absent key anyway.
        this.mExpressCheckoutEnabled = bundle.getBoolean(EXPRESS_CHECKOUT, false);
        this.mVersionConfig = bundle.getParcelable(VERSION_CONFIG);
        this.mMabayaEnabledHomePage = bundle.getBoolean(MABAYA_ENABLED_HOMEPAGE);
        this.mMabayaEnabledCatalog = bundle.getBoolean(MABAYA_ENABLED_CATALOG);
        this.mMabayaEnabledPDV = bundle.getBoolean(MABAYA_ENABLED_PDV);
        this.mMabayaStoreHash = bundle.getString(MABAYA_STORE_HASH);
        this.mBlackFridayActive = bundle.getBoolean(BLACK_FRIDAY_FLAG);
        this.mShippingCalculatorAvailable = bundle.getBoolean(SHIPPING_CALCULATOR_AVAILABLE);
        this.mCountryTheme = bundle.getInt(COUNTRY_THEME);
        this.mBrandConfig = bundle.getBoolean(BRAND_CONFIG);
        this.mSellerCertificationActive = bundle.getBoolean(SELLER_CERTIFICATION_ACTIVE);
        this.mHideRatings = bundle.getBoolean(RATINGS_CRITICAL_MODE);
        this.mCreateProductDescrMinChars = bundle.getInt(CREATE_PRODUCT_DESCRIPTION_MIN_CHARS);
        this.mCreateProductDescrMaxChars = bundle.getInt(CREATE_PRODUCT_DESCRIPTION_MAX_CHARS);
        this.mCreateProductMinPhotos = bundle.getInt(CREATE_PRODUCT_MIN_PHOTOS);
    }

    @Expose
    private String name;
    @Expose
    private String url;
    @Expose
    private String flag;

    @SerializedName("currency_iso")
    private String currencyIso;
    @SerializedName("currency_symbol")
    private String currencySymbol;
    @SerializedName("currency_position")
    private String currencyPosition;
    @SerializedName("country_iso")
    private String countryIso;
    /**
     * Read from JSON no_decimals but parcelled as number_of_decimals.
     */
    @SerializedName("no_decimals")
    private int numberOfDecimals;
    @SerializedName("thousands_sep")
    private String thousandsSeparator;
    @SerializedName("decimals_sep")
    private String decimalsSeparator;
    @Expose
    private String locale;
    @Expose
    private String timezone;
    @Expose
    private ArrayList<Language> languages;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("cs_email")
    private String csEmail;
    @SerializedName("gtm_id")
    private String gtmId;
    @SerializedName("max_waiting_time")
    private int maxWaitingTime;
    @SerializedName("sms_alias_by_ums")
    private String smsAliasByUms;
    @SerializedName("type_of_location")
    private String typeOfLocation;
    /**
     * The field is countryCode, but its JSON source is dial_code.
     */
    @SerializedName("dial_code")
    private String countryCode;
    @SerializedName("volume_metric")
    private String volumeMetric;
    @SerializedName("weight_metric")
    private String weightMetric;
    @SerializedName("partners_active")
    private boolean partnersActive;
    @SerializedName("resolution_biggest_product_image")
    private int resolutionBiggestProductImage;
    @SerializedName("district_required")
    private boolean isDistrictRequired;
    @SerializedName("create_selling_is_available")
    private boolean createSellingIsAvailable;
    @SerializedName("volume_unit_base_enabled")
    private boolean volumeUnitBaseEnabled;
    @SerializedName("number_of_rows_smartphone")
    private int numberOfRowsSmartphone;
    @SerializedName("number_of_rows_tablet")
    private int numberOfRowsTablet;
    @SerializedName("facebook_is_available")
    private boolean facebookAvailable;
    @SerializedName("livechat_group")
    private int liveChatGroupId;
    /**
     * A long, while both multi-argument constructors accept this value as an int and widen it on
     * assignment.
     */
    @SerializedName("livechat_id")
    private long liveChatLicenceId;
    @SerializedName("zopim_account_key")
    private String zopimAccountKey;
    @SerializedName("zopim_department")
    private String zopimDepartment;
    @SerializedName("special_price_enabled")
    private boolean specialPriceEnabled;

    @SerializedName("force_upload_picture")
    private boolean forceUploadPictureEnabled;

    @SerializedName("login_at_last_step")
    private boolean loginAtLastStep;

    /**
     * Text such as 500K or 2M. getImageUploadSizeInBytes turns it into a byte count each time it
     * is called; nothing parses it on assignment.
     */
    @SerializedName("image_upload_size")
    private String imageUploadSize;

    /**
     * Read from JSON currency_rate_eur. It is not in the Bundle, so it survives updateValues and
     * Java serialization but not a parcel round trip.
     */
    @SerializedName("currency_rate_eur")
    private double rate;

    @SerializedName("google_is_available")
    private boolean googleAvailable;

    @SerializedName("vouchers")
    private boolean vouchersEnabled;

    @SerializedName("geolocation_is_active")
    private boolean geolocationEnabled;

    @SerializedName("message_is_public_by_default")
    private boolean messagePublicByDefault;

    @SerializedName("buyer_can_change_message_visibility")
    private boolean buyerChangeMessageVisibility;

    @SerializedName("max_top_categories")
    private int maxTopCategories;

    @SerializedName("cart_enabled")
    private boolean cartEnabled;

    public String getName() {
        return name;
    }

    /**
     * A boxed Boolean. Every constructor here leaves it false, while updateValues copies whatever
     * the source holds, null included.
     */
    @SerializedName("free_shipping")
    private Boolean hasFreeShipping = false;

    @SerializedName("create_max_product_quantity")
    private int createMaxProdQuant;

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getFlag() {
        return flag;
    }

    public String getCurrencyIso() {
        return currencyIso;
    }

    public void setCurrencyIso(String currencyIso) {
        this.currencyIso = currencyIso;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyPosition() {
        return currencyPosition;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public int getNumberOfDecimals() {
        return numberOfDecimals;
    }

    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    public String getDecimalsSeparator() {
        return decimalsSeparator;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public String getLocale() {
        return locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCsEmail() {
        return csEmail;
    }

    public String getGtmId() {
        return gtmId;
    }

    public int getMaxWaitingTime() {
        return maxWaitingTime;
    }

    public String getSmsAliasByUms() {
        return smsAliasByUms;
    }

    public String getTypeOfLocation() {
        return typeOfLocation;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getVolumeMetric() {
        return volumeMetric;
    }

    public String getWeightMetric() {
        return weightMetric;
    }

    public boolean isMabayaEnabledHomePage() {
        return mMabayaEnabledHomePage;
    }

    public boolean isMabayaEnabledCatalog() {
        return mMabayaEnabledCatalog;
    }

    public boolean isMabayaEnabledPDV() {
        return mMabayaEnabledPDV;
    }

    public boolean isPartnersActive() {
        return partnersActive;
    }

    public int getResolutionBiggestProductImage() {
        return resolutionBiggestProductImage;
    }

    public boolean isSellerCertificationActive() {
        return mSellerCertificationActive;
    }

    /**
     * Filled from JSON pdv_hide_ratings through RATINGS_CRITICAL_MODE, which is also its parcel
     * key.
     */
    public boolean hideRatings() {
        return mHideRatings;
    }

    public void setRatingsHidden(boolean shouldHideRatings) {
        this.mHideRatings = shouldHideRatings;
    }

    public void setResolutionBiggestProductImage(int resolution) {
        this.resolutionBiggestProductImage = resolution;
    }

    public int getNumberOfRowsSmartphone() {
        // Floors the stored count at 1: a stored 0 or -2 returns 1, a stored 3 returns 3. The raw
        // field itself is parcelled and copied unchanged.
        return numberOfRowsSmartphone > 0 ? numberOfRowsSmartphone : 1;
    }

    public void setNumberOfRowsSmartphone(int numberOfRowsSmartphone) {
        this.numberOfRowsSmartphone = numberOfRowsSmartphone;
    }

    public int getCreateMaxProdQuant() {
        return createMaxProdQuant;
    }

    public int getNumberOfRowsTablet() {
        // The same floor as the smartphone count: a value of 0 or below reads as 1.
        return numberOfRowsTablet > 0 ? numberOfRowsTablet : 1;
    }

    public void setNumberOfRowsTablet(int numberOfRowsTablet) {
        this.numberOfRowsTablet = numberOfRowsTablet;
    }

    public boolean isVolumeUnitBaseEnabled() {
        return volumeUnitBaseEnabled;
    }

    public void setVolumeUnitBaseEnabled(boolean volumeUnitBaseEnabled) {
        this.volumeUnitBaseEnabled = volumeUnitBaseEnabled;
    }

    public boolean isDistrictRequired() {
        return isDistrictRequired;
    }

    public void setDistrictRequired(boolean districtRequired) {
        isDistrictRequired = districtRequired;
    }

    public boolean isBlackFridayActive() {
        return mBlackFridayActive;
    }

    public boolean isDistrictEnabled() {
        // Case-insensitive match on typeOfLocation. District and DISTRICT both give true, and a
        // null typeOfLocation gives false without calling equalsIgnoreCase.
        return typeOfLocation != null && typeOfLocation.equalsIgnoreCase("district");
    }

    public boolean createSellingIsAvailable() {
        return createSellingIsAvailable;
    }

    public void setCreateSellingIsAvailable(boolean createSellingIsAvailable) {
        this.createSellingIsAvailable = createSellingIsAvailable;
    }

    public void setSellerCertificationActive(boolean isSellerCertificationActive){
        mSellerCertificationActive = isSellerCertificationActive;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getLiveChatGroupId() {
        return liveChatGroupId;
    }

    public long getLiveChatLicenceId() {
        return liveChatLicenceId;
    }

    public String getZopimAccountKey() {
        return zopimAccountKey;
    }

    public String getZopimDepartment() {
        return zopimDepartment;
    }

    public boolean isFacebookAvailable() {
        return facebookAvailable;
    }

    public boolean isGoogleAvailable() {
        return googleAvailable;
    }

    public boolean isSpecialPriceEnabled() {
        return specialPriceEnabled;
    }

    public boolean isForceUploadPictureEnabled() {
        return forceUploadPictureEnabled;
    }

    public boolean isLoginAtLastStep() {
        return loginAtLastStep;
    }

    /**
     * Returns the boxed value. A caller unboxing it gets a NullPointerException if updateValues
     * copied a null from its source.
     */
    public Boolean hasFreeShipping() {
        return hasFreeShipping;
    }

    public boolean isCartEnabled() {
        return cartEnabled;
    }

    public int getCartMaxItems() {
        return mCartMaxItems;
    }

    public int getMinimumCategoryLevel() {
        return mMinimumCategoryLevel;
    }

    public boolean isExpressCheckoutEnabled() {
        return mExpressCheckoutEnabled;
    }

    public String getMabayaStoreHash() {
        return mMabayaStoreHash;
    }

    public boolean isShippingCalculatorAvailable() {
        return mShippingCalculatorAvailable;
    }

    public int getCountryTheme() {
        return mCountryTheme;
    }

    /**
     * Defaults to 2000 when imageUploadSize is null, for example on an instance built by the
     * 4-argument constructor, which never sets it. Otherwise the text is trimmed and upper-cased,
     * so a lower-case suffix works: " 2m " becomes 2M. Suffixes use decimal multipliers of 1000,
     * not 1024.
     */
    public long getImageUploadSizeInBytes() {
        long imageUploadSize = 2000;
        if (this.imageUploadSize != null) {
            String sizeString = this.imageUploadSize.trim().toUpperCase();
            if (sizeString.endsWith("K")) {
                // replace drops every K, not only the trailing one. 500K becomes 500 and then
                // 500000 bytes.
                imageUploadSize = Long.parseLong(sizeString.replace("K", "")) * 1000;
            } else if (sizeString.endsWith("M")) {
                // 2M becomes 2 and then 2 * 1000 * 1000 = 2000000 bytes. The arithmetic is in long
                // because parseLong returns a long.
                imageUploadSize = Long.parseLong(sizeString.replace("M", "")) * 1000 * 1000;
            } else if (sizeString.endsWith("G")) {
                // 1G gives 1000000000, which already exceeds nothing in long range but would in
                // int; the long result keeps it exact.
                imageUploadSize = Long.parseLong(sizeString.replace("G", "")) * 1000 * 1000 * 1000;
            } else {
                // With no suffix the text is a plain byte count: 1500 returns 1500. Fractional
                // text such as 1.5M, or any other non-digit text, makes Long.parseLong throw
                // NumberFormatException, which this method does not catch.
                imageUploadSize = Long.parseLong(sizeString);
            }
        }
        return imageUploadSize;
    }

    public String getImageUploadSize() {
        return imageUploadSize;
    }

    public void setImageUploadSize(String imageUploadSize) {
        this.imageUploadSize = imageUploadSize;
    }

    public int getCreateProductDescrMaxChars() {
        return mCreateProductDescrMaxChars;
    }

    public void setCreateProductDescrMaxChars(int descrMaxChars) {
        mCreateProductDescrMaxChars = descrMaxChars;
    }

    public int getCreateProductDescrMinChars() {
        return mCreateProductDescrMinChars;
    }

    public void setCreateProductDescrMinChars(int descrMinChars) {
        mCreateProductDescrMinChars = descrMinChars;
    }

    public int getCreateProductMinPhotos() {
        return mCreateProductMinPhotos;
    }

    public void setmCreateProductMinPhotos(int minPhotos) {
        mCreateProductMinPhotos = minPhotos;
    }

    public boolean isVouchersEnabled() {
        return vouchersEnabled;
    }

    public boolean isGeolocationEnabled() {
        return geolocationEnabled;
    }

    public boolean isMessagePublicByDefault() {
        return messagePublicByDefault;
    }

    public boolean isBuyerChangeMessageVisibility() {
        return buyerChangeMessageVisibility;
    }

    public int getMaxTopCategories() {
        return maxTopCategories;
    }

    public boolean getShowTermsRegistration() {
        return mShowTermsRegistration;
    }

    public boolean getShowTermsCheckout() {
        return mShowTermsCheckout;
    }

    /**
     * Non-null on a fresh instance thanks to the field initializer. The Parcel constructor and
     * updateValues assign whatever their source holds.
     */
    public ProductResolution getProductResolution() {
        return mProductResolution;
    }

    public boolean getSupportsSingleCredentials() {
        return mSupportsSingleCredentials;
    }

    /**
     * Null on an instance from the no-arg constructor until JSON supplies it, whereas the
     * 4-argument constructor sets an empty VersionConfig. versionValidation returns false while it
     * is null.
     */
    public VersionConfig getVersionConfig() {
        return mVersionConfig;
    }

    /**
     * Returns this so setters can be chained, as the other fluent setters below do.
     */
    public Country setSupportsSingleCredentials(boolean supportsSingleCredentials) {
        mSupportsSingleCredentials = supportsSingleCredentials;
        return this;
    }

    @SerializedName("show_terms_conditions_registration")
    private boolean mShowTermsRegistration = false;

    @SerializedName("show_terms_conditions_checkout")
    private boolean mShowTermsCheckout = false;

    @SerializedName("start_message_active_and")
    private boolean mServerMessageActive;

    @SerializedName("start_message_kill_app_and")
    private boolean mServerKillSwitchActive;

    @SerializedName("cart_max_products")
    private int mCartMaxItems;

    @SerializedName("create_minimum_category_level")
    private int mMinimumCategoryLevel;

    /**
     * The raw flag is checked first, so the short-circuit && runs the package lookup in
     * versionValidation only when the server message flag is set.
     */
    public boolean isServerMessageActive(Context context) {
        return mServerMessageActive && versionValidation(context);
    }

    /**
     * Starts from false and turns true only when three things hold: the installed package info is
     * found, mVersionConfig is non-null, and both the package-name and version-code checks pass.
     * Any failure, including a missing package, leaves the result false.
     */
    private boolean versionValidation(Context context) {
        boolean versionValid = false;
        PackageInfo packageInfo = null;
        try {
            // Flag 0 requests no extra package details; only versionCode is read below.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is printed and swallowed, so packageInfo stays null and the method
            // returns false instead of failing.
            e.printStackTrace();
        }
        if (packageInfo != null && mVersionConfig != null) {
            int appVersionCode = packageInfo.versionCode;
            // Two checks, both required. First, the running application's package name must equal
            // the package named in mVersionConfig. Second, Operator.executeOperation must accept
            // the configured operator with this app's versionCode and the configured value. The
            // value string goes through Integer.valueOf, which throws NumberFormatException on
            // non-integer text; nothing here catches it.
            if (CustomApplication.INSTANCE.getPackageName().equals(mVersionConfig.getVersionPackage())
                    && Operator.executeOperation(mVersionConfig.getVersionOperator(),
                    appVersionCode, Integer.valueOf(mVersionConfig.getVersionValue()))) {
                versionValid = true;
            }
        }
        return versionValid;
    }

    public Country setServerMessageActive(boolean value) {
        mServerMessageActive = value;
        return this;
    }

    /**
     * The same gate as isServerMessageActive: the kill switch takes effect only when the flag is
     * set and versionValidation passes.
     */
    public boolean isServerKillSwitchActive(Context context) {
        return mServerKillSwitchActive && versionValidation(context);
    }

    public Country setServerKillSwitchActive(boolean value) {
        mServerKillSwitchActive = value;
        return this;
    }

    public Country setCartMaxItems(int cartMaxItems) {
        mCartMaxItems = cartMaxItems;
        return this;
    }

    public Country setMinimumCategoryLevel(int minimumCategoryLevel) {
        mMinimumCategoryLevel = minimumCategoryLevel;
        return this;
    }

    /**
     * Starts as a 0 by 0 resolution, so getProductResolution is non-null unless a later assignment
     * replaces it with null.
     */
    @SerializedName("product_min_resolution")
    private ProductResolution mProductResolution = new ProductResolution();

    @SerializedName("express_checkout_enabled")
    private boolean mExpressCheckoutEnabled;

    /**
     * Annotated with the constant, so the JSON name and the Bundle key are the same text,
     * version_config_android.
     */
    @SerializedName(VERSION_CONFIG)
    private VersionConfig mVersionConfig;

    @SerializedName(MABAYA_ENABLED_HOMEPAGE)
    private boolean mMabayaEnabledHomePage;

    @SerializedName(MABAYA_ENABLED_CATALOG)
    private boolean mMabayaEnabledCatalog;

    @SerializedName(MABAYA_ENABLED_PDV)
    private boolean mMabayaEnabledPDV;

    @SerializedName(MABAYA_STORE_HASH)
    private String mMabayaStoreHash;

    @SerializedName(BLACK_FRIDAY_FLAG)
    private boolean mBlackFridayActive;

    @SerializedName(SHIPPING_CALCULATOR_AVAILABLE)
    private boolean mShippingCalculatorAvailable;

    @SerializedName(SELLER_CERTIFICATION_ACTIVE)
    private boolean mSellerCertificationActive;

    @SerializedName(RATINGS_CRITICAL_MODE)
    private boolean mHideRatings;

    @SerializedName(Country.CREATE_PRODUCT_DESCRIPTION_MIN_CHARS)
    private int mCreateProductDescrMinChars;

    @SerializedName(Country.CREATE_PRODUCT_DESCRIPTION_MAX_CHARS)
    private int mCreateProductDescrMaxChars;

    @SerializedName(Country.CREATE_PRODUCT_MIN_PHOTOS)
    private int mCreateProductMinPhotos;

    /**
     * Required by Android to rebuild Country objects from a Parcel. It delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            // Allocates an empty array of the requested size; its slots are null until filled.
            return new Country[size];
        }
    };

    /**
     * Sets only name, url, flag and countryIso; the private init sets fixed defaults for many
     * other fields.
     */
    public Country(String name, String url, String flag,
                   String countryIso) {
        init(name, url, flag, countryIso);
    }

    /**
     * Takes every setting as an argument and forwards them, in the same order, to the long init.
     * The product resolution arrives as separate width and height ints. liveChatLicenceId arrives
     * as an int and is widened into the long field.
     */
    public Country(String name, String url, String flag,
                   String currencyIso, String currencySymbol,
                   String currencyPosition, String countryIso,
                   int numberOfDecimals, String thousandsSeparator,
                   String decimalsSeparator, ArrayList<Language> languages,
                   String locale, String timezone,
                   String phoneNumber, String csEmail, String gtmId,
                   int maxWaitingTime, String smsAliasByUms, String typeOfLocation,
                   String countryCode, String volumeMetric, String weightMetric, boolean partnersActive,
                   int resolutionBiggestProductImage, boolean districtRequired, boolean createSellingIsAvailable,
                   double rate, boolean volumeUnitBaseEnabled, int numberOfRowsSmartphone, int numberOfRowsTablet,
                   boolean facebookAvailable, int liveChatGroupId, int liveChatLicenceId, String zopimAccountKey,
                   String zopimDepartment, boolean specialPriceEnabled,
                   boolean forceUploadPictureEnabled, boolean loginAtLastStep,
                   String imageUploadSize, boolean googleAvailable, boolean vouchersEnabled,
                   boolean geolocationEnabled, boolean messagePublicByDefault,
                   boolean buyerChangeMessageVisibility, int maxTopCategories,
                   boolean hasFreeShipping, int createMaxProdQuant, boolean showTermsRegistration,
                   boolean showTermsCheckout, int productResolutionWidth, int productResolutionHeight,
                   boolean cartEnabled, boolean expressCheckoutEnabled, VersionConfig versionConfig,
                   boolean mabayaEnabledHomePage, boolean mabayaEnabledCatalog,
                   boolean mabayaEnabledPDV, String mabayaStoreHash, boolean blackFridayActive,
                   boolean shippingCalculatorActive, int countryTheme, boolean brandConfig,
                   boolean sellerCertificationActive, boolean hideRatings, int createProductDescrMinChars,
                   int createProductDescrMaxChars, int createProductMinPhotos) {

        init(name, url, flag, currencyIso, currencySymbol, currencyPosition, countryIso,
                numberOfDecimals, thousandsSeparator,
                decimalsSeparator, languages,
                locale, timezone,
                phoneNumber, csEmail, gtmId,
                maxWaitingTime, smsAliasByUms, typeOfLocation,
                countryCode, volumeMetric, weightMetric, partnersActive,
                resolutionBiggestProductImage, districtRequired, createSellingIsAvailable, rate,
                volumeUnitBaseEnabled, numberOfRowsSmartphone, numberOfRowsTablet,
                facebookAvailable, liveChatGroupId, liveChatLicenceId, zopimAccountKey, zopimDepartment,
                specialPriceEnabled, forceUploadPictureEnabled, loginAtLastStep, imageUploadSize, googleAvailable, vouchersEnabled,
                geolocationEnabled, messagePublicByDefault, buyerChangeMessageVisibility,
                maxTopCategories, hasFreeShipping, createMaxProdQuant,
                showTermsRegistration, showTermsCheckout,
                productResolutionWidth, productResolutionHeight,
                cartEnabled, expressCheckoutEnabled, versionConfig, mabayaEnabledHomePage,
                mabayaEnabledCatalog, mabayaEnabledPDV, mabayaStoreHash, blackFridayActive,
                shippingCalculatorActive, countryTheme, brandConfig, sellerCertificationActive,
                hideRatings, createProductDescrMinChars, createProductDescrMaxChars,
                createProductMinPhotos);

    }

    /**
     * Resets many fields to fixed values, for example rows 1, maxTopCategories 3, theme
     * GREEN_THEME and an empty VersionConfig. Fields it does not list, such as facebookAvailable,
     * imageUploadSize or mSupportsSingleCredentials, keep their Java defaults. Such an instance
     * therefore reports a 2000-byte upload size.
     */
    private void init(String name, String url, String flag,
                      String countryIso) {
        this.name = name;
        this.url = url;
        this.flag = flag;
        this.countryIso = countryIso;
        currencyIso = null;
        currencySymbol = null;
        currencyPosition = null;
        numberOfDecimals = 0;
        thousandsSeparator = null;
        decimalsSeparator = null;
        locale = null;
        timezone = null;
        // A new empty list rather than null, so updateValues can copy from an instance built this
        // way without failing in addAll.
        languages = new ArrayList<>();
        phoneNumber = null;
        csEmail = null;
        gtmId = null;
        maxWaitingTime = 0;
        smsAliasByUms = null;
        typeOfLocation = null;
        countryCode = null;
        volumeMetric = null;
        weightMetric = null;
        partnersActive = false;
        isDistrictRequired = false;
        // The only boolean this method turns on; the other flags start false.
        createSellingIsAvailable = true;
        rate = 0;
        volumeUnitBaseEnabled = false;
        numberOfRowsSmartphone = 1;
        numberOfRowsTablet = 1;
        maxTopCategories = 3;
        hasFreeShipping = false;
        mShowTermsRegistration = false;
        mShowTermsCheckout = false;
        mProductResolution = new ProductResolution();
        cartEnabled = false;
        mExpressCheckoutEnabled = false;
        // Non-null, so versionValidation gets past its null check and goes on to compare the
        // package name.
        mVersionConfig = new VersionConfig();
        mMabayaEnabledHomePage = false;
        mMabayaEnabledCatalog = false;
        mMabayaEnabledPDV = false;
        mMabayaStoreHash = "";
        mBlackFridayActive = false;
        mShippingCalculatorAvailable = false;
        mCountryTheme = GREEN_THEME;
        mBrandConfig = false;
        mSellerCertificationActive = false;
        mHideRatings = false;
        mCreateProductDescrMinChars = 0;
        mCreateProductDescrMaxChars = 0;
        mCreateProductMinPhotos = 0;
    }

    /**
     * Plain field-by-field assignment. languages and versionConfig are stored as the caller's
     * objects, so later changes to them by the caller are visible here.
     */
    private void init(String name, String url, String flag,
                      String currencyIso, String currencySymbol,
                      String currencyPosition, String countryIso,
                      int numberOfDecimals, String thousandsSeparator,
                      String decimalsSeparator, ArrayList<Language> languages,
                      String locale, String timezone,
                      String phoneNumber, String csEmail, String gtmId,
                      int maxWaitingTime, String smsAliasByUms, String typeOfLocation,
                      String countryCode, String volumeMetric, String weightMetric, boolean partnersActive,
                      int resolutionBiggestProductImage, boolean districtRequired, boolean createSellingIsAvailable,
                      double rate, boolean volumeUnitBaseEnabled, int numberOfRowsSmartphone,
                      int numberOfRowsTablet, boolean facebookAvailable, int liveChatGroupId, int liveChatLicenceId, String zopimAccountKey,
                      String zopimDepartment, boolean specialPriceEnabled,
                      boolean forceUploadPictureEnabled, boolean loginAtLastStep,
                      String imageUploadSize, boolean googleAvailable, boolean vouchersEnabled,
                      boolean geolocationEnabled, boolean messagePublicByDefault,
                      boolean buyerChangeMessageVisibility, int maxTopCategories, boolean hasFreeShipping,
                      int createMaxProdQuant, boolean showTermsRegistration,
                      boolean showTermsCheckout, int productResolutionWidth,
                      int productResolutionHeight, boolean cartEnabled,
                      boolean expressCheckoutEnabled, VersionConfig versionConfig,
                      boolean mabayaEnabledHomePage, boolean mabayaEnabledCatalog,
                      boolean mabayaEnabledPDV,
                      String mabayaStoreHash, boolean blackFridayActive,
                      boolean shippingCalculatorAvailable, int countryTheme,
                      boolean brandConfig, boolean sellerCertificationActive, boolean hideRatings,
                      int createProductDescrMinChars, int createProductDescrMaxChars,
                      int createProductMinPhotos) {
        this.name = name;
        this.url = url;
        this.flag = flag;
        this.currencyIso = currencyIso;
        this.currencySymbol = currencySymbol;
        this.currencyPosition = currencyPosition;
        this.countryIso = countryIso;
        this.numberOfDecimals = numberOfDecimals;
        this.thousandsSeparator = thousandsSeparator;
        this.decimalsSeparator = decimalsSeparator;
        this.languages = languages;
        this.locale = locale;
        this.timezone = timezone;
        this.phoneNumber = phoneNumber;
        this.csEmail = csEmail;
        this.gtmId = gtmId;
        this.maxWaitingTime = maxWaitingTime;
        this.smsAliasByUms = smsAliasByUms;
        this.typeOfLocation = typeOfLocation;
        this.countryCode = countryCode;
        this.volumeMetric = volumeMetric;
        this.weightMetric = weightMetric;
        this.partnersActive = partnersActive;
        this.resolutionBiggestProductImage = resolutionBiggestProductImage;
        this.isDistrictRequired = districtRequired;
        this.createSellingIsAvailable = createSellingIsAvailable;
        this.rate = rate;
        this.volumeUnitBaseEnabled = volumeUnitBaseEnabled;
        this.numberOfRowsSmartphone = numberOfRowsSmartphone;
        this.numberOfRowsTablet = numberOfRowsTablet;
        this.facebookAvailable = facebookAvailable;
        this.googleAvailable = googleAvailable;
        this.specialPriceEnabled = specialPriceEnabled;
        this.liveChatGroupId = liveChatGroupId;
        this.liveChatLicenceId = liveChatLicenceId;
        this.zopimAccountKey = zopimAccountKey;
        this.zopimDepartment = zopimDepartment;
        this.forceUploadPictureEnabled = forceUploadPictureEnabled;
        this.loginAtLastStep = loginAtLastStep;
        this.imageUploadSize = imageUploadSize;
        this.vouchersEnabled = vouchersEnabled;
        this.geolocationEnabled = geolocationEnabled;
        this.messagePublicByDefault = messagePublicByDefault;
        this.buyerChangeMessageVisibility = buyerChangeMessageVisibility;
        this.maxTopCategories = maxTopCategories;
        this.hasFreeShipping = hasFreeShipping;
        this.createMaxProdQuant = createMaxProdQuant;
        this.mShowTermsRegistration = showTermsRegistration;
        this.mShowTermsCheckout = showTermsCheckout;
        // The only place the two resolution ints become a ProductResolution; the other paths
        // receive a ready object.
        this.mProductResolution = new ProductResolution(productResolutionWidth, productResolutionHeight);
        this.cartEnabled = cartEnabled;
        this.mExpressCheckoutEnabled = expressCheckoutEnabled;
        this.mVersionConfig = versionConfig;
        this.mMabayaEnabledHomePage = mabayaEnabledHomePage;
        this.mMabayaEnabledCatalog = mabayaEnabledCatalog;
        this.mMabayaEnabledPDV = mabayaEnabledPDV;
        this.mMabayaStoreHash = mabayaStoreHash;
        this.mBlackFridayActive = blackFridayActive;
        this.mShippingCalculatorAvailable = shippingCalculatorAvailable;
        this.mCountryTheme = countryTheme;
        this.mBrandConfig = brandConfig;
        this.mSellerCertificationActive = sellerCertificationActive;
        this.mHideRatings = hideRatings;
        this.mCreateProductDescrMinChars = createProductDescrMinChars;
        this.mCreateProductDescrMaxChars = createProductDescrMaxChars;
        this.mCreateProductMinPhotos = createProductMinPhotos;
    }


    /**
     * Overwrites this instance's settings with those of the given country. It keeps name, url,
     * flag and countryIso, which also keeps equals and hashCode stable. The argument must be
     * non-null and its language list non-null. Fields are copied directly, except that
     * maxWaitingTime is floored at 1 and the language list gets a new container.
     */
    public boolean updateValues(Country country) {
        this.currencySymbol = country.currencySymbol;
        this.currencyPosition = country.currencyPosition;
        this.currencyIso = country.currencyIso;
        this.createMaxProdQuant = country.createMaxProdQuant;
        this.numberOfDecimals = country.numberOfDecimals;
        this.thousandsSeparator = country.thousandsSeparator;
        this.decimalsSeparator = country.decimalsSeparator;
        this.locale = country.locale;
        this.timezone = country.timezone;
        CustomApplication customApp = CustomApplication.INSTANCE;
        // Called after timezone has been replaced, so CustomApplication receives the new zone. Its
        // return value is not kept here.
        customApp.getTimeZoneOffset(this.timezone);
        this.resolutionBiggestProductImage = country.resolutionBiggestProductImage;
        this.volumeUnitBaseEnabled = country.volumeUnitBaseEnabled;
        this.numberOfRowsSmartphone = country.numberOfRowsSmartphone;
        this.numberOfRowsTablet = country.numberOfRowsTablet;
        this.facebookAvailable = country.facebookAvailable;
        this.specialPriceEnabled = country.specialPriceEnabled;
        this.googleAvailable = country.googleAvailable;
        // A new ArrayList, so adding or removing entries later does not affect the source's list.
        // The Language objects themselves are shared, and ArrayList.addAll throws
        // NullPointerException if the source list is null.
        this.languages = new ArrayList<Language>();
        this.languages.addAll(country.getLanguages());
        this.phoneNumber = country.phoneNumber;
        this.csEmail = country.csEmail;
        this.gtmId = country.gtmId;
        this.smsAliasByUms = country.smsAliasByUms;
        this.typeOfLocation = country.typeOfLocation;
        this.countryCode = country.countryCode;
        // A source value of 0 or below becomes 1: 0 gives 1, 30 gives 30. The other paths
        // (constructors, parcel) keep the raw value.
        this.maxWaitingTime = (country.maxWaitingTime > 0) ? country.maxWaitingTime : 1;
        this.volumeMetric = country.volumeMetric;
        this.weightMetric = country.weightMetric;
        this.partnersActive = country.partnersActive;
        this.isDistrictRequired = country.isDistrictRequired;
        this.createSellingIsAvailable = country.createSellingIsAvailable;
        this.rate = country.rate;
        this.liveChatGroupId = country.liveChatGroupId;
        this.liveChatLicenceId = country.liveChatLicenceId;
        this.zopimAccountKey = country.zopimAccountKey;
        this.zopimDepartment = country.zopimDepartment;
        this.forceUploadPictureEnabled = country.forceUploadPictureEnabled;
        this.loginAtLastStep = country.loginAtLastStep;
        this.imageUploadSize = country.imageUploadSize;
        this.vouchersEnabled = country.vouchersEnabled;
        this.geolocationEnabled = country.geolocationEnabled;
        this.messagePublicByDefault = country.messagePublicByDefault;
        this.buyerChangeMessageVisibility = country.buyerChangeMessageVisibility;
        this.maxTopCategories = country.maxTopCategories;
        this.hasFreeShipping = country.hasFreeShipping;
        this.mShowTermsRegistration = country.mShowTermsRegistration;
        this.mShowTermsCheckout = country.mShowTermsCheckout;
        // Reference copy: this instance and the source now share one ProductResolution, and the
        // same holds for mVersionConfig below.
        this.mProductResolution = country.mProductResolution;
        this.cartEnabled = country.cartEnabled;
        this.mSupportsSingleCredentials = country.mSupportsSingleCredentials;
        this.mServerMessageActive = country.mServerMessageActive;
        this.mServerKillSwitchActive = country.mServerKillSwitchActive;
        this.mCartMaxItems = country.getCartMaxItems();
        this.mMinimumCategoryLevel = country.getMinimumCategoryLevel();
        this.mExpressCheckoutEnabled = country.isExpressCheckoutEnabled();
        this.mVersionConfig = country.getVersionConfig();
        this.mMabayaEnabledHomePage = country.isMabayaEnabledHomePage();
        this.mMabayaEnabledCatalog = country.isMabayaEnabledCatalog();
        this.mMabayaEnabledPDV = country.isMabayaEnabledPDV();
        this.mMabayaStoreHash = country.getMabayaStoreHash();
        this.mBlackFridayActive = country.isBlackFridayActive();
        this.mShippingCalculatorAvailable = country.isShippingCalculatorAvailable();
        this.mCountryTheme = country.getCountryTheme();
        this.mBrandConfig = country.getBrandConfig();
        this.mSellerCertificationActive = country.isSellerCertificationActive();
        this.mHideRatings = country.hideRatings();
        this.mCreateProductDescrMinChars = country.getCreateProductDescrMinChars();
        this.mCreateProductDescrMaxChars = country.getCreateProductDescrMaxChars();
        this.mCreateProductMinPhotos = country.getCreateProductMinPhotos();
        // Returns true on every path that completes; a failure surfaces as an exception instead.
        return true;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Packs every parcelled field into one Bundle, so the read side looks values up by key and
        // does not depend on write order. The Parcel constructor must read each key with the same
        // type. rate and hasFreeShipping are not included.
        Bundle bundle = new Bundle();
        bundle.putInt(COUNTRY_MAX_PROD_COUNTRY_KEY, createMaxProdQuant);
        bundle.putString(COUNTRY_NAME_KEY, name);
        bundle.putString(COUNTRY_URL_KEY, url);
        bundle.putString(COUNTRY_FLAG_KEY, flag);
        bundle.putString(COUNTRY_COUNTRY_ISO_KEY, countryIso);
        bundle.putString(COUNTRY_CURRENCY_SYMBOL_KEY, currencySymbol);
        bundle.putString(COUNTRY_CURRENCY_POSITIONKEY, currencyPosition);
        bundle.putString(COUNTRY_CURRENCY_ISO_KEY, currencyIso);
        bundle.putInt(COUNTRY_NUMBER_OF_DECIMALS_KEY, numberOfDecimals);
        bundle.putString(COUNTRY_THOUSANDS_SEPARATOR_KEY, thousandsSeparator);
        bundle.putString(COUNTRY_DECIMALS_SEPARATOR_KEY, decimalsSeparator);
        bundle.putString(COUNTRY_LOCALE_KEY, locale);
        bundle.putString(COUNTRY_TIMEZONE_KEY, timezone);
        // Bundle.putParcelableArrayList expects Parcelable elements, so Language must remain
        // Parcelable for this call to compile.
        bundle.putParcelableArrayList(COUNTRY_LANGUAGES_KEY, languages);
        bundle.putString(COUNTRY_PHONE_NUMBER_KEY, phoneNumber);
        bundle.putString(COUNTRY_CS_EMAIL_KEY, csEmail);
        bundle.putString(COUNTRY_GTM_ID_KEY, gtmId);
        bundle.putInt(COUNTRY_MAX_WAITING_TIME_KEY, maxWaitingTime);
        bundle.putString(COUNTRY_SMS_ALIAS_BY_UMS_KEY, smsAliasByUms);
        bundle.putString(COUNTRY_TYPE_OF_LOCATION_KEY, typeOfLocation);
        bundle.putString(COUNTRY_COUNTRY_CODE_KEY, countryCode);
        bundle.putString(COUNTRY_VOLUME_METRIC_KEY, volumeMetric);
        bundle.putString(COUNTRY_WEIGHT_METRIC_KEY, weightMetric);
        bundle.putBoolean(COUNTRY_PARTNERS_ACTIVE_KEY, partnersActive);
        bundle.putInt(COUNTRY_RESOLUTION_BIGGEST_PRODUCT_IMAGE_KEY, resolutionBiggestProductImage);
        bundle.putBoolean(COUNTRY_DISTRICT_REQUIRED_KEY, isDistrictRequired);
        bundle.putBoolean(COUNTRY_CREATE_SELLING_IS_AVAILABLE_KEY, createSellingIsAvailable);
        bundle.putBoolean(COUNTRY_VOLUME_UNIT_BASE_ENABLED, volumeUnitBaseEnabled);
        bundle.putInt(COUNTRY_CREATE_NUMBER_OF_ROWS_SMARTPHONE, numberOfRowsSmartphone);
        bundle.putInt(COUNTRY_CREATE_NUMBER_OF_ROWS_TABLET, numberOfRowsTablet);
        bundle.putBoolean(Country.COUNTRY_FACEBOOK_AVAILABLE, facebookAvailable);
        bundle.putInt(Country.COUNTRY_LIVECHAT_GROUP_ID, liveChatGroupId);
        bundle.putLong(Country.COUNTRY_LIVECHAT_LICENCE_ID, liveChatLicenceId);
        bundle.putString(Country.COUNTRY_ZOPIM_ACCOUNT_KEY_ID, zopimAccountKey);
        bundle.putString(Country.COUNTRY_ZOPIM_DEPARTMENT, zopimDepartment);
        bundle.putBoolean("special_price_enabled", specialPriceEnabled);
        bundle.putBoolean("force_upload_picture", forceUploadPictureEnabled);
        bundle.putBoolean("login_at_last_step", loginAtLastStep);
        bundle.putString("image_upload_size", imageUploadSize);
        bundle.putBoolean(Country.COUNTRY_GOOGLE_AVAILABLE, googleAvailable);
        bundle.putBoolean("vouchers", vouchersEnabled);
        bundle.putBoolean("geolocation_is_active", geolocationEnabled);
        bundle.putBoolean(Country.COUNTRY_MESSAGE_IS_PUBLIC_BY_DEFAULT, messagePublicByDefault);
        bundle.putBoolean(Country.COUNTRY_BUYER_CAN_CHANGE_MESSAGE_VISIBILITY, buyerChangeMessageVisibility);
        bundle.putInt(Country.COUNTRY_MAX_TOP_CATEGORIES, maxTopCategories);
        bundle.putBoolean(Country.COUNTRY_SHOW_TERMS_REGISTRATION, mShowTermsRegistration);
        bundle.putBoolean(Country.COUNTRY_SHOW_TERMS_CHECKOUT, mShowTermsCheckout);
        bundle.putParcelable(Country.COUNTRY_PRODUCT_RESOLUTION, mProductResolution);
        bundle.putBoolean(Country.COUNTRY_CART_ENABLED, cartEnabled);
        bundle.putBoolean(HAS_SINLGE_CREDENTIALS, mSupportsSingleCredentials);
        bundle.putBoolean(SERVER_MESSAGE_ACTIVE, mServerMessageActive);
        bundle.putBoolean(SERVER_MESSAGE_KILL_SWITCH, mServerKillSwitchActive);
        bundle.putInt(CART_MAX_ITEMS, mCartMaxItems);
        bundle.putInt(MINIMUM_CATEGORY_LEVEL, mMinimumCategoryLevel);
        bundle.putBoolean(EXPRESS_CHECKOUT, mExpressCheckoutEnabled);
        bundle.putParcelable(VERSION_CONFIG, mVersionConfig);
        bundle.putBoolean(MABAYA_ENABLED_HOMEPAGE, mMabayaEnabledHomePage);
        bundle.putBoolean(MABAYA_ENABLED_CATALOG, mMabayaEnabledCatalog);
        bundle.putBoolean(MABAYA_ENABLED_PDV, mMabayaEnabledPDV);
        bundle.putString(MABAYA_STORE_HASH, mMabayaStoreHash);
        bundle.putBoolean(BLACK_FRIDAY_FLAG, mBlackFridayActive);
        bundle.putBoolean(SHIPPING_CALCULATOR_AVAILABLE, mShippingCalculatorAvailable);
        bundle.putInt(COUNTRY_THEME, mCountryTheme);
        bundle.putBoolean(BRAND_CONFIG, mBrandConfig);
        bundle.putBoolean(Country.SELLER_CERTIFICATION_ACTIVE, mSellerCertificationActive);
        bundle.putBoolean(RATINGS_CRITICAL_MODE, mHideRatings);
        bundle.putInt(CREATE_PRODUCT_DESCRIPTION_MIN_CHARS, mCreateProductDescrMinChars);
        bundle.putInt(CREATE_PRODUCT_DESCRIPTION_MAX_CHARS, mCreateProductDescrMaxChars);
        bundle.putInt(CREATE_PRODUCT_MIN_PHOTOS, mCreateProductMinPhotos);
        // The Bundle is written as one unit, matching the single readBundle call in the Parcel
        // constructor.
        out.writeBundle(bundle);
    }

    /**
     * Equality rests on name alone: two instances with the same name but different url or currency
     * settings are equal, and two instances with null names are equal. hashCode uses the same
     * single field, which keeps the pair consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Country)) {
            return false;
        }
        String otherName = ((Country) obj).name;
        return name == null ? otherName == null : name.equals(otherName);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, matching equals, which treats two null names as equal.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Static nested class, so instances hold no reference to an enclosing Country. Width
     * and height default to 0.
     */
    public static class ProductResolution implements Parcelable, Serializable {

        /**
         * Lets Android rebuild a ProductResolution nested inside the Country Bundle.
         */
        public static final Creator<ProductResolution> CREATOR = new Creator<ProductResolution>() {
            @Override
            public ProductResolution createFromParcel(Parcel in) {
                return new ProductResolution(in);
            }

            @Override
            public ProductResolution[] newArray(int size) {
                return new ProductResolution[size];
            }
        };
        /**
         * Package-private fields, so code in pt.rocket.view.objects can set them directly; outside
         * callers use the constructor.
         */
        int width;
        int height;

        public ProductResolution() {
        }

        public ProductResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Reads width then height. The order must match writeToParcel, because the raw Parcel
         * carries no keys.
         */
        protected ProductResolution(Parcel in) {
            this.width = in.readInt();
            this.height = in.readInt();
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes width first and height second, the order the Parcel constructor reads back.
            out.writeInt(this.width);
            out.writeInt(this.height);
        }
    }
}
