/*
 * Owns the schema of the local SQLite file "darwin.db". onCreate builds every table, and any
 * version change drops them all through reset and builds them again, so no stored row survives an
 * upgrade. getInstance hands out one shared instance. It depends on the Context stored by init
 * beforehand, because the constructor reads that static field when it calls the SQLiteOpenHelper
 * constructor. The table helpers in this package reach the database only through getInstance.
 */
package pt.rocket.view.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Internal db storage backend. Contains logic on creating and upgrading tables
 * and there must all potential old version changes code be located!
 * 
 */
public class DarwinDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DarwinDatabaseHelper.class.getName();

    /**
     * Read only by the constructor, so init must store it before the first getInstance call; until
     * then it is null.
     */
    private static Context CONTEXT = null;

    /**
     * Created lazily on the first getInstance call and never replaced afterwards, so a later init
     * with another Context does not reach the existing helper.
     */
    private static DarwinDatabaseHelper mDB;

    /**
     * Package-private, so code outside this package goes through getInstance. SQLiteOpenHelper
     * compares the version given here with the one stored in the file to choose between onCreate
     * and onUpgrade.
     */
    DarwinDatabaseHelper(final int database_version) {
        super(CONTEXT, "darwin.db", null, database_version);
    }

    /**
     * Only stores the context; calling it after the helper exists changes the field but not the
     * already built instance.
     */
    public static void init(final Context context) {
        CONTEXT = context;
    }

    public static DarwinDatabaseHelper getInstance() {
        if (mDB == null) {
            // Schema version 43. When the file on disk carries a lower version, SQLiteOpenHelper
            // calls onUpgrade, which wipes and rebuilds every table, so any change to onCreate
            // needs this number raised to reach existing installs.
            mDB = new DarwinDatabaseHelper(43);
        }
        return mDB;
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase) */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs when the file is new and again at the end of reset. Every statement is a plain
        // CREATE TABLE without IF NOT EXISTS, so it succeeds only when none of these tables is
        // present.
        db.execSQL("CREATE TABLE image_resolutions (id_type TEXT,identifier TEXT,width INTEGER,height INTEGER,extension TEXT)");
        // code is the primary key, so a language code can exist only once across all countries.
        // LanguagesTableHelper inserts with CONFLICT_IGNORE, so a second row with an already
        // stored code is dropped.
        db.execSQL("CREATE TABLE languages (code TEXT PRIMARY KEY, name TEXT, isDefault INTEGER, country_iso TEXT );");
        // One wide configuration row per country, keyed by country_iso. Adding or renaming a
        // column here changes existing databases only after the version in getInstance is raised,
        // since onCreate does not run again otherwise.
        db.execSQL("CREATE TABLE countries (name TEXT, url TEXT, flag TEXT, country_iso TEXT PRIMARY KEY,"
                + " currency_symbol TEXT, currency_position TEXT, currency_iso TEXT, number_of_decimals INTEGER,"
                + " thousands_separator TEXT, decimals_separator TEXT, locale TEXT, timezone TEXT, phone_number TEXT,"
                + " cs_email TEXT, gtm_id TEXT, max_waiting_time INTEGER, sms_alias_by_ums TEXT,"
                + " type_of_location TEXT, country_code TEXT, volume_metric TEXT,"
                + " weight_metric TEXT, partners_active INTEGER, resolution_biggest_product_image INTEGER,"
                + " district_required INTEGER " + ",create_selling_is_available INTEGER " + ", rate TEXT "
                + ",volume_unit_base_enabled INTEGER " + ",number_of_rows_smartphone INTEGER "
                + ",number_of_rows_tablet INTEGER " + ",facebook_is_available INTEGER "
                + ",special_price_enabled INTEGER " + ",live_chat_group_id INTEGER,"
                + " live_chat_licence_id INTEGER,force_upload_picture INTEGER,login_at_last_step INTEGER,"
                + " image_upload_size TEXT,google_is_available INTEGER, vouchers_enabled INTEGER,"
                + " geolocation_is_active INTEGER, message_is_public_by_default INTEGER,"
                + " buyer_can_change_message_visibility INTEGER, max_top_categories INTEGER,"
                + " has_free_shipping INTEGER,"
                + "show_terms_conditions_registration INTEGER,show_terms_conditions_checkout INTEGER,"
                + "zopim_account_key TEXT,zopim_department TEXT,create_max_product_quantity INTEGER,prod_resolution_width INTEGER,"
                + "prod_resolution_height INTEGER,cart_is_enabled INTEGER, single_credentials_active INTEGER, server_messages_active INTEGER,"
                + " server_messages_kill_switch_active INTEGER, max_cart_items INTEGER, minimum_category_level INTEGER,"
                + " express_checkout_enabled INTEGER, version_config_android_package TEXT,version_config_android_operator TEXT,"
                + "version_config_android_version TEXT, mabaya_enabled_homepage INTEGER, mabaya_enabled_catalog INTEGER, mabaya_enabled_pdp INTEGER,"
                + " mabaya_store_hash TEXT, black_friday_active INTEGER, is_shipping_calculator_available INTEGER,"
                + " country_theme INTEGER,"
                + " cms_homepage_brands INTEGER, is_seller_certification_active INTEGER, pdv_hide_ratings INTEGER, create_prod_min_description_chars INTEGER, create_prod_max_description_chars"
                + " INTEGER, create_prod_min_photos INTEGER  )");
        // name is UNIQUE, so a second section with an existing name conflicts on insert.
        db.execSQL("CREATE TABLE section (id INTEGER PRIMARY KEY, name TEXT UNIQUE, md5 TEXT, url TEXT)");
        // api_url is UNIQUE, so each category endpoint is stored once; product_count and
        // view_count may be null.
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, id_catalog_category TEXT, name TEXT,"
                + "fk_vertical TEXT, api_url TEXT UNIQUE, parent_id INTEGER, url_key TEXT, info_url TEXT, "
                + "image_url TEXT, product_count INTEGER NULL, view_count INTEGER NULL, start_date INTEGER, end_date INTEGER, has_children INTEGER )");
        db.execSQL("CREATE TABLE create_product_categories (id INTEGER PRIMARY KEY, id_catalog_category TEXT, name TEXT,"
                + "fk_vertical TEXT, api_url TEXT UNIQUE, parent_id INTEGER, url_key TEXT, info_url TEXT, "
                + "image_url TEXT, product_count INTEGER NULL, default_weight DOUBLE NULL)");
        db.execSQL("CREATE TABLE last_viewed (id INTEGER PRIMARY KEY, product_sku TEXT,product_name TEXT,product_price REAL,product_url TEXT,image_url TEXT)");
        db.execSQL("CREATE TABLE search_suggestions (id INTEGER PRIMARY KEY, result TEXT);");
        db.execSQL("CREATE TABLE deals (id TEXT PRIMARY KEY, sku TEXT, name TEXT, description TEXT,"
                + " brand TEXT, price TEXT, max_price TEXT, special_price TEXT, max_special_price TEXT,"
                + " max_saving_percentage REAL, listing_type_id INTEGER, condition TEXT, url TEXT, "
                + "reviews INTEGER, rating REAL, size TEXT, seller_name TEXT, buyer_name TEXT, image TEXT, "
                + "time_remaining TEXT)");
        // Rows link to a product by sku only, with no uniqueness on path and sku.
        // ImagesTableHelper therefore looks for an existing pair before inserting.
        db.execSQL("CREATE TABLE images (id INTEGER PRIMARY KEY, path TEXT,width TEXT,height TEXT,format TEXT,sku TEXT, "
                + "FOREIGN KEY(sku) REFERENCES deals(sku))");
        db.execSQL("CREATE TABLE promosections (id TEXT PRIMARY KEY, title TEXT, sku TEXT, name TEXT,"
                + " brand TEXT, price REAL, price_formated TEXT, special_price REAL, max_saving_percentage REAL,"
                + " condition TEXT, url TEXT, seller_name TEXT, image TEXT, id_section TEXT, special_from_date TEXT,"
                + " special_to_date TEXT, is_buyable INTEGER, allow_cod INTEGER, stars REAL, stars_count INTEGER, wishlist_counter INTEGER,"
                + " product_in_customer_wishlist INTEGER, free_shipping INTEGER  )");
        db.execSQL("CREATE TABLE teasers (id TEXT PRIMARY KEY, image_url TEXT, type TEXT, url TEXT,"
                + " image_tablet_url TEXT, teaser_name TEXT)");
        db.execSQL("CREATE TABLE promosellers (screenname TEXT PRIMARY KEY, contact_phone TEXT, dial_code TEXT, image TEXT,"
                + " is_trusted INTEGER, rating_count INTEGER, rating_stars REAL, is_followed INTEGER, url TEXT ) ");
        db.execSQL("CREATE TABLE cart (id INTEGER PRIMARY KEY, sku TEXT, simple_sku TEXT, product_name TEXT, quantity INTEGER,"
                + " product_price TEXT, special_price TEXT, image_url TEXT, allow_cod INTEGER, is_wishlist INTEGER, total_stock INTEGER,"
                + " reserved_stock INTEGER, brand TEXT, variation TEXT, is_buyable INTEGER, quantity_available INTEGER, shipping_method_id INTEGER, initial_quantity INTEGER )");
        db.execSQL("CREATE TABLE mabaya_products (id INTEGER PRIMARY KEY, sku TEXT,mabaya_offer_id TEXT )");
        db.execSQL("CREATE TABLE brandpromosections (id TEXT PRIMARY KEY, title TEXT, name TEXT, url TEXT, image_url TEXT  )");
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int) */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // We perform a database reset when upgrading the database version!
        reset(db);

    }

    /**
     * Resets by dropping all tables
     * 
     * @param db
     */
    public void reset(final SQLiteDatabase db) {
        // onUpgrade calls this for any version pair, for example 42 to 43, ignoring both numbers,
        // so the cart, last viewed items and all cached data are lost. IF EXISTS lets the drops
        // run on a file that lacks some of the tables.
        db.execSQL("DROP TABLE IF EXISTS image_resolutions");
        db.execSQL("DROP TABLE IF EXISTS create_product_categories");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS last_viewed");
        // onCreate does not create popular_items, so a table of that name left in an older file is
        // removed and not brought back.
        db.execSQL("DROP TABLE IF EXISTS popular_items");
        db.execSQL("DROP TABLE IF EXISTS languages");
        db.execSQL("DROP TABLE IF EXISTS countries");
        db.execSQL("DROP TABLE IF EXISTS section");
        db.execSQL("DROP TABLE IF EXISTS search_suggestions");
        db.execSQL("DROP TABLE IF EXISTS images");
        db.execSQL("DROP TABLE IF EXISTS deals");
        db.execSQL("DROP TABLE IF EXISTS promosections");
        db.execSQL("DROP TABLE IF EXISTS teasers");
        db.execSQL("DROP TABLE IF EXISTS promosellers");
        db.execSQL("DROP TABLE IF EXISTS cart");
        db.execSQL("DROP TABLE IF EXISTS mabaya_products");
        db.execSQL("DROP TABLE IF EXISTS brandpromosections");

        // re-create database
        onCreate(db);
    }
}
