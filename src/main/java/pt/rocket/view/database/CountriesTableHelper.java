/*
 * Stores and loads country configuration rows in the SQLite table "countries". Writes go through
 * DatabaseOperationWrapper's non-critical transaction wrapper. Reads go through its ReadOperation,
 * whose query() opens the cursor and whose load() turns the rows into objects. A country is first
 * inserted with only its basic fields by saveCountries, then filled in by saveCountry, which
 * updates the row with the same country_iso, so the row must exist before the detailed save has
 * any effect. readCountry maps cursor columns by position, so its reads must stay aligned with the
 * column order in getFullCountriesQuery, and languages live in a separate table reached through
 * LanguagesTableHelper by country ISO.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Country;
import pt.rocket.view.objects.Language;
import pt.rocket.view.objects.VersionConfig;

/**
 * Static helpers only, with no instance state; every method reaches the database through
 * DarwinDatabaseHelper's shared instance or through a handle supplied by the wrapper or the
 * caller.
 */
public class CountriesTableHelper {
    private static final String TAG = CountriesTableHelper.class.getSimpleName();

    /**
     * Inserts every country in basic form in one transaction: name, url, flag, ISO and a rate of
     * "0.0". With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and the stored
     * row is kept, so an already detailed row is not overwritten by this basic form. The rest of
     * the list is still inserted.
     */
    public static void saveCountries(final List<Country> countries) {
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
            @Override
            public void execute(SQLiteDatabase database) {
                for (Country country : countries) {
                    database.insertWithOnConflict("countries", null, getContentValues(country, false), SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        });
    }

    /**
     * Writes the full detail set onto the row whose country_iso matches. Because this is an update
     * and not an insert, an ISO not yet stored by saveCountries changes zero rows and the country
     * itself is not saved. Building the values still saves its languages (see getContentValues).
     */
    public static void saveCountry(final Country country) {
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.update("countries", getContentValues(country, true), "country_iso =?", new String[]{country.getCountryIso()});
            }
        });
    }

    /**
     * Returns every stored country in basic form.
     */
    public static ArrayList<Country> getCountries() {
        return getCountries(null);
    }

    /**
     * Queries all rows with the full projection but builds each Country with readCountry(cursor,
     * false), which reads only indexes 0–3. Those are name, url, flag and country_iso in both
     * projections, so the basic Country is still correct. The list given to the ReadOperation
     * constructor is separate from the one load() builds and returns.
     */
    public static ArrayList<Country> getCountries(Boolean filterOutActive) {
        // create the empty Countries ArrayList
        final ArrayList<Country> arrayList = new ArrayList<>();
        // The database handle is fetched once here and captured by the anonymous query() below.
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<Country>>(arrayList) {
            @Override
            public Cursor query() {
                return getFullCountriesQuery(db, null, null);
            }

            @Override
            public ArrayList<Country> load(Cursor cursor) {
                // A fresh list per load; an empty cursor gives an empty list.
                final ArrayList<Country> list = new ArrayList<>();
                // creates new Country object and fills the ArrayList
                while (cursor.moveToNext()) {
                    list.add(readCountry(cursor, false));
                }
                return list;
            }
        });
    }

    /**
     * Basic projection used by getCountry when isFull is false. Its first four columns match the
     * first four of the full projection, which lets readCountry(..., false) work on either cursor;
     * rate is fetched but not read there.
     */
    private static Cursor getSimpleCountriesQuery(SQLiteDatabase db, String selection, String[] args) {
        return db.query("countries", new String[]{
                        "name", "url", "flag", "country_iso", "rate",
                },
                selection, args, null, null, null);
    }

    /**
     * Full projection of 73 columns. The trailing // 10, // 15 … markers count from 1, so
     * "decimals_separator", marked 10, is cursor index 9, and index 36 is google_is_available. Any
     * column added, removed or reordered here must be mirrored in readCountry's indexes.
     */
    private static Cursor getFullCountriesQuery(SQLiteDatabase db, String selection, String[] args) {
        return db.query("countries", new String[]{
                        "name", "url", "flag", "country_iso",
                        "currency_symbol",
                        "currency_position", "currency_iso",
                        "number_of_decimals", "thousands_separator",
                        "decimals_separator",// 10
                        "locale", "timezone", "phone_number", "cs_email",
                        "gtm_id", // 15
                        "max_waiting_time", "sms_alias_by_ums",
                        "type_of_location", "country_code",
                        "volume_metric", // 20
                        "weight_metric", "partners_active",
                        "resolution_biggest_product_image",
                        "district_required", "create_selling_is_available", // 25
                        "rate", "volume_unit_base_enabled",
                        "number_of_rows_smartphone",
                        "number_of_rows_tablet", "facebook_is_available", // 30
                        "special_price_enabled", "live_chat_group_id",
                        "live_chat_licence_id", "force_upload_picture",
                        "login_at_last_step", // 35
                        "image_upload_size",
                        "google_is_available", "vouchers_enabled",
                        "geolocation_is_active",
                        "message_is_public_by_default", // 40
                        "buyer_can_change_message_visibility",
                        "max_top_categories", "has_free_shipping",
                        "show_terms_conditions_registration",
                        "show_terms_conditions_checkout", // 45
                        "zopim_account_key", "zopim_department",
                        "create_max_product_quantity",
                        "prod_resolution_width", "prod_resolution_height", // 50
                        "cart_is_enabled", "single_credentials_active",
                        "server_messages_active", "server_messages_kill_switch_active",
                        "max_cart_items", // 55
                        "minimum_category_level", "express_checkout_enabled",
                        "version_config_android_package",
                        "version_config_android_operator",
                        "version_config_android_version", //60
                        "mabaya_enabled_homepage",
                        "mabaya_enabled_catalog",
                        "mabaya_enabled_pdp",
                        "mabaya_store_hash",
                        "black_friday_active",
                        "is_shipping_calculator_available",
                        "country_theme",
                        "cms_homepage_brands",
                        "is_seller_certification_active",
                        "pdv_hide_ratings",
                        "create_prod_min_description_chars",
                        "create_prod_max_description_chars",
                        "create_prod_min_photos"
                },
                selection, args, null, null, null);
    }

    /**
     * Builds a Country from the cursor's current row by column position, never by name. With
     * isFull false, only indexes 0–3 are read and the four-argument constructor is used. With
     * isFull true, indexes 0–29 are read in sequence through columnCounter and the rest at fixed
     * indexes. Integer flag columns count as true only when they equal 1.
     */
    private static Country readCountry(Cursor cursor, boolean isFull) {
        int columnCounter = 0;

        Country country;
        String name = cursor.getString(columnCounter++);
        String url = cursor.getString(columnCounter++);
        String flag = cursor.getString(columnCounter++);
        String countryIso = cursor.getString(columnCounter++);
        if (isFull) {
            String currencySymbol = cursor.getString(columnCounter++);
            String currencyPosition = cursor.getString(columnCounter++);
            String currencyIso = cursor.getString(columnCounter++);
            int numberOfDecimals = cursor.getInt(columnCounter++);
            String thousandSeparator = cursor.getString(columnCounter++);
            String decimalsSeparator = cursor.getString(columnCounter++);
            String locale = cursor.getString(columnCounter++);
            String timezone = cursor.getString(columnCounter++);
            String phoneNumber = cursor.getString(columnCounter++);
            String mainEmailAddress = cursor.getString(columnCounter++);
            String gtmId = cursor.getString(columnCounter++);
            int smsWaitingTime = cursor.getInt(columnCounter++);
            String smsAliasByUms = cursor.getString(columnCounter++);
            String typeOfLocation = cursor.getString(columnCounter++);
            String countryCode = cursor.getString(columnCounter++);
            String volumeMetric = cursor.getString(columnCounter++);
            String weightMetric = cursor.getString(columnCounter++);
            // Flags are stored as 1 or 0, either explicitly or as a Boolean that Android binds as
            // 1 or 0 (see getContentValues), so comparing with 1 recovers them.
            boolean partnersActive = 1 == cursor.getInt(columnCounter++);
            int resolutionBiggestProductImage = cursor.getInt(columnCounter++);
            boolean districtRequired = 1 == cursor.getInt(columnCounter++);
            boolean createSellingIsAvailable = 1 == cursor.getInt(columnCounter++);


            // rate is read as text and parsed. getContentValues always writes rate, "0.0" in basic
            // form, so a row created by saveCountries parses to 0.0. Text that is not a decimal
            // number makes parseDouble throw NumberFormatException.
            double rate = Double.parseDouble(cursor.getString(columnCounter++));
            boolean volumeUnitBaseEnabled = 1 == cursor.getInt(columnCounter++);
            int numberOfRowsSmartphone = cursor.getInt(columnCounter++);
            int numberOfRowsTablet = cursor.getInt(columnCounter++);
            boolean facebookAvailable = 1 == cursor.getInt(columnCounter++);
            // google_is_available sits at index 36, after the live chat, picture and upload size
            // columns. It is therefore read at a fixed index without advancing columnCounter,
            // which stays at 30.
            boolean googleAvailable = 1 == cursor.getInt(30 + 6);
            // Reads index 30, special_price_enabled, and leaves columnCounter at 31. From here on
            // every column uses a fixed index, so the counter no longer matters.
            boolean isSpecialePriceEnabled = cursor.getInt(columnCounter++) == 1;
            boolean isForceUploadPictureEnabled = cursor.getInt(33) == 1;
            boolean isLoginAtLastStep = cursor.getInt(34) == 1;

            // Languages come from their own table by country ISO, one extra query for each full
            // country read.
            ArrayList<Language> languages = LanguagesTableHelper.getLanguages(countryIso);
            int liveChatGroupId = cursor.getInt(31);
            int liveChatLicenceId = cursor.getInt(32);
            String imageUploadSize = cursor.getString(35);
            boolean vouchersEnabled = cursor.getInt(37) == 1;
            boolean geolocationIsActive = cursor.getInt(38) == 1;
            boolean messagePublicByDefault = cursor.getInt(39) == 1;
            boolean buyerCanChangeMessageVisibility = cursor.getInt(40) == 1;

            int maxTopCategories = cursor.getInt(41);
            boolean hasFreeShipping = cursor.getInt(42) == 1;
            String zopimAccountKey = cursor.getString(45);
            String zopimDepartment = cursor.getString(46);

            int createMaxProductQuantity = cursor.getInt(47);
            Boolean showTermsConditionsRegistration = cursor.getInt(43) == 1;
            Boolean showTermsConditionsCheckout = cursor.getInt(44) == 1;
            int productResolutionWidth = cursor.getInt(48);
            int productResolutionHeight = cursor.getInt(49);
            boolean cartIsEnabled = cursor.getInt(50) == 1;
            boolean supportsSingleCredentials = cursor.getInt(51) == 1;
            boolean isServerMessageActive = cursor.getInt(52) == 1;
            boolean isServerKillSwitchActive = cursor.getInt(53) == 1;
            int maxCartItems = cursor.getInt(54);
            int minCategoryLevel = cursor.getInt(55);

            boolean expressCheckout = cursor.getInt(56) == 1;
            // The three version config columns are always copied into a new VersionConfig. A
            // country saved without one stored empty strings, so it comes back with a
            // VersionConfig holding empty strings rather than null.
            String versionConfigPackage = cursor.getString(57);
            String versionConfigOperator = cursor.getString(58);
            String versionConfigVersion = cursor.getString(59);
            VersionConfig versionConfig = new VersionConfig();
            versionConfig.setVersionPackage(versionConfigPackage);
            versionConfig.setVersionOperator(versionConfigOperator);
            versionConfig.setVersionValue(versionConfigVersion);

            boolean mabayaEnabledHomePage = cursor.getInt(60) == 1;
            boolean mabayaEnabledCatalog = cursor.getInt(61) == 1;
            boolean mabayaEnabledPDV = cursor.getInt(62) == 1;
            String mabayaStoreHash = cursor.getString(63);

            boolean blackFridayActive = cursor.getInt(64) == 1;
            boolean shippingCalculatorAvailable = cursor.getInt(65) == 1;
            int countryTheme = cursor.getInt(66);
            boolean cmsHomepageBrands = cursor.getInt(67) == 1;
            boolean isSellerCertificationActive = cursor.getInt(68) == 1;
            boolean hideRatings = cursor.getInt(69) == 1;
            // The create-product limits are read at indexes 71, 72 and 70 (max description chars,
            // min photos, min description chars) and passed to the constructor in that order.
            int createProdMaxDescriptionChars = cursor.getInt(71);
            int createProdMinPhotos = cursor.getInt(72);
            int createProdMinDescriptionChars = cursor.getInt(70);

            // Most fields go through the constructor. Single credentials, server messages, kill
            // switch, cart max items and minimum category level are applied through chained
            // setters, and the chain's final result is what gets assigned to country.
            country = new Country(name, url, flag, currencyIso,
                    currencySymbol, currencyPosition, countryIso, numberOfDecimals,
                    thousandSeparator, decimalsSeparator, languages,
                    locale, timezone, phoneNumber,
                    mainEmailAddress, gtmId, smsWaitingTime,
                    smsAliasByUms, typeOfLocation,
                    countryCode, volumeMetric, weightMetric,
                    partnersActive,
                    resolutionBiggestProductImage, districtRequired, createSellingIsAvailable, rate,
                    volumeUnitBaseEnabled, numberOfRowsSmartphone,
                    numberOfRowsTablet, facebookAvailable,
                    liveChatGroupId, liveChatLicenceId, zopimAccountKey, zopimDepartment,
                    isSpecialePriceEnabled, isForceUploadPictureEnabled, isLoginAtLastStep, imageUploadSize,
                    googleAvailable, vouchersEnabled,
                    geolocationIsActive, messagePublicByDefault, buyerCanChangeMessageVisibility,
                    maxTopCategories, hasFreeShipping, createMaxProductQuantity,
                    showTermsConditionsRegistration,
                    showTermsConditionsCheckout,
                    productResolutionWidth, productResolutionHeight,
                    cartIsEnabled, expressCheckout, versionConfig, mabayaEnabledHomePage, mabayaEnabledCatalog, mabayaEnabledPDV, mabayaStoreHash,
                    blackFridayActive, shippingCalculatorAvailable, countryTheme, cmsHomepageBrands, isSellerCertificationActive, hideRatings,
                    createProdMaxDescriptionChars, createProdMinPhotos, createProdMinDescriptionChars).setSupportsSingleCredentials(supportsSingleCredentials)
                    .setServerMessageActive(isServerMessageActive).setServerKillSwitchActive(isServerKillSwitchActive)
                    .setCartMaxItems(maxCartItems).setMinimumCategoryLevel(minCategoryLevel);
        } else {
            // Basic form: only name, url, flag and ISO, and no languages are loaded.
            country = new Country(name, url, flag, countryIso);
        }
        return country;
    }

    /**
     * Gets the country.
     *
     * @return the country or null if there is no country stored for the given iso.
     */
    public static Country getCountry(final String countryIso, final boolean isFull) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<Country>() {
            @Override
            public Cursor query() {
                // The projection must match isFull, because readCountry reads indexes up to 72 in
                // full mode and the basic projection has only five columns.
                if (isFull) {
                    return getFullCountriesQuery(db, "country_iso =?", new String[]{countryIso});
                } else {
                    return getSimpleCountriesQuery(db, "country_iso =?", new String[]{countryIso});
                }
            }

            @Override
            public Country load(Cursor cursor) {
                // Only the first matching row is read; further rows with the same ISO are ignored.
                if (cursor.moveToNext()) {
                    return readCountry(cursor, isFull);
                } else {
                    Log.w(TAG, "No country stored for ident: " + countryIso);
                    return null;
                }
            }
        });
    }

    /**
     * Deletes every row of the countries table; languages kept through LanguagesTableHelper are
     * not touched here. Passing a database runs the delete on a handle the caller already holds,
     * such as one inside a transaction. A null database falls back to the helper's shared
     * instance.
     */
    public static void clearCountries(SQLiteDatabase database) {
        if (database == null) {
            database = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        }
        database.delete("countries", null, null);
    }

    /**
     * Gets the country as a content values.
     *
     * @param country The country that will be used to build the content values.
     * @return the ContentValues with the information about the country.
     */
    private static ContentValues getContentValues(Country country, boolean withDetails) {
        // withDetails chooses between the five basic columns and the full set. Only saveCountry
        // passes true, and saveCountries passes false.
        final ContentValues values = new ContentValues();
        values.put("name", country.getName());
        values.put("url", country.getUrl());
        values.put("flag", country.getFlag());
        values.put("country_iso", country.getCountryIso());
        // The basic form always stores rate as "0.0" so that readCountry's parseDouble finds a
        // number.
        values.put("rate", "0.0");
        if (withDetails) {
            values.put("currency_iso", country.getCurrencyIso());
            values.put("currency_symbol", country.getCurrencySymbol());
            values.put("currency_position", country.getCurrencyPosition());
            values.put("number_of_decimals", country.getNumberOfDecimals());
            values.put("thousands_separator", country.getThousandsSeparator());
            values.put("decimals_separator", country.getDecimalsSeparator());
            // Side effect while building values: the country's languages are saved to their own
            // table each time the full set is built, whether or not the following update matches a
            // row.
            LanguagesTableHelper.saveLanguages(country.getCountryIso(), country.getLanguages());
            values.put("locale", country.getLocale());
            values.put("timezone", country.getTimezone());
            values.put("phone_number", country.getPhoneNumber());
            values.put("cs_email", country.getCsEmail());
            values.put("gtm_id", country.getGtmId());
            values.put("max_waiting_time", country.getMaxWaitingTime());
            values.put("sms_alias_by_ums", country.getSmsAliasByUms());
            values.put("type_of_location", country.getTypeOfLocation());
            values.put("country_code", country.getCountryCode());
            values.put("volume_metric", country.getVolumeMetric());
            values.put("weight_metric", country.getWeightMetric());
            // Some flags are put as explicit 1/0 and others as Boolean. Both end up as integer 1
            // or 0 because Android binds a Boolean as 1 or 0, which is what readCountry's
            // comparisons with 1 expect.
            values.put("partners_active", country.isPartnersActive() ? 1 : 0);
            values.put("resolution_biggest_product_image", country.getResolutionBiggestProductImage());
            values.put("district_required", country.isDistrictRequired() ? 1 : 0);
            values.put("create_selling_is_available", country.createSellingIsAvailable() ? 1 : 0);
            // Replaces the "0.0" placeholder put above, since ContentValues keeps one value per
            // key.
            values.put("rate", country.getRate());
            values.put("volume_unit_base_enabled", country.isVolumeUnitBaseEnabled() ? 1 : 0);
            values.put("number_of_rows_smartphone", country.getNumberOfRowsSmartphone());
            values.put("number_of_rows_tablet", country.getNumberOfRowsTablet());
            values.put("facebook_is_available", country.isFacebookAvailable());
            values.put("special_price_enabled", country.isSpecialPriceEnabled());
            values.put("live_chat_group_id", country.getLiveChatGroupId());
            values.put("live_chat_licence_id", country.getLiveChatLicenceId());
            values.put("force_upload_picture", country.isForceUploadPictureEnabled());
            values.put("login_at_last_step", country.isLoginAtLastStep());
            values.put("image_upload_size", country.getImageUploadSize());
            values.put("google_is_available", country.isGoogleAvailable());
            values.put("vouchers_enabled", country.isVouchersEnabled());
            values.put("geolocation_is_active", country.isGeolocationEnabled());
            values.put("message_is_public_by_default", country.isMessagePublicByDefault());
            values.put("buyer_can_change_message_visibility", country.isBuyerChangeMessageVisibility());
            values.put("max_top_categories", country.getMaxTopCategories());
            values.put("has_free_shipping", country.hasFreeShipping());
            values.put("show_terms_conditions_registration", country.getShowTermsRegistration());
            values.put("show_terms_conditions_checkout", country.getShowTermsCheckout());
            values.put("zopim_account_key", country.getZopimAccountKey());
            values.put("zopim_department", country.getZopimDepartment());
            values.put("create_max_product_quantity", country.getCreateMaxProdQuant());
            // Requires getProductResolution() to be non-null; it is dereferenced for both width
            // and height.
            values.put("prod_resolution_width", country.getProductResolution().getWidth());
            values.put("prod_resolution_height", country.getProductResolution().getHeight());
            values.put("cart_is_enabled", country.isCartEnabled());
            values.put("single_credentials_active", country.getSupportsSingleCredentials());
            // The server message flags are read through CustomApplication.INSTANCE's application
            // context, so the application object must exist before a detailed save.
            values.put("server_messages_active", country.isServerMessageActive(CustomApplication.INSTANCE.getApplicationContext()));
            values.put("server_messages_kill_switch_active", country.isServerKillSwitchActive(CustomApplication.INSTANCE.getApplicationContext()));
            values.put("max_cart_items", country.getCartMaxItems());
            values.put("minimum_category_level", country.getMinimumCategoryLevel());
            values.put("express_checkout_enabled", country.isExpressCheckoutEnabled());
            // A missing VersionConfig is stored as three empty strings, never as null.
            if (country.getVersionConfig() != null) {
                values.put("version_config_android_package", country.getVersionConfig().getVersionPackage());
                values.put("version_config_android_operator", country.getVersionConfig().getVersionOperator());
                values.put("version_config_android_version", country.getVersionConfig().getVersionValue());
            } else {
                values.put("version_config_android_package", "");
                values.put("version_config_android_operator", "");
                values.put("version_config_android_version", "");
            }
            values.put("mabaya_enabled_homepage", country.isMabayaEnabledHomePage());
            values.put("mabaya_enabled_catalog", country.isMabayaEnabledCatalog());
            values.put("mabaya_enabled_pdp", country.isMabayaEnabledPDV());
            values.put("mabaya_store_hash", country.getMabayaStoreHash());
            values.put("black_friday_active", country.isBlackFridayActive());
            values.put("is_shipping_calculator_available", country.isShippingCalculatorAvailable());
            values.put("country_theme", country.getCountryTheme());
            // These four values are converted to explicit 1/0 before being put.
            values.put("cms_homepage_brands", country.getBrandConfig() ? 1 : 0);
            values.put("is_seller_certification_active", country.isSellerCertificationActive() ? 1 : 0);
            values.put("pdv_hide_ratings", country.hideRatings() ? 1 : 0);
            values.put("create_prod_min_description_chars", country.getCreateProductDescrMinChars());
            values.put("create_prod_max_description_chars", country.getCreateProductDescrMaxChars());
            values.put("create_prod_min_photos", country.getCreateProductMinPhotos());
        }
        return values;
    }
}
