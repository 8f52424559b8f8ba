/*
 * Stores brand promo sections in the SQLite table "brandpromosections" and rebuilds them from it.
 * Each section is flattened into one row per brand, with the section title repeated on every row.
 * On load, rows that share a title are folded back into a single section that holds all their
 * brands. Writes go through DatabaseOperationWrapper inside a transaction. Reads go through its
 * ReadOperation query/load pair on the readable database from DarwinDatabaseHelper.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.view.objects.Brand;
import pt.rocket.view.objects.BrandPromoSection;

public class BrandsSectionsTableHelper {
    /**
     * One table holds both levels: there is no separate section table, so a section exists only as
     * long as it has at least one brand row.
     */
    private static final String BRANDS_TABLE_NAME = "brandpromosections";
    private static final String BRAND_SECTION_TABLE_COLUMN_NAME = "name";
    private static final String BRAND_SECTION_TABLE_COLUMN_URL = "url";
    private static final String COLUMN_TITLE = "title";
    private static final String BRAND_SECTION_TABLE_COLUMN_IMAGE = "image_url";

    private static final String TAG = PromoSectionsTableHelper.class.getSimpleName();

    /**
     * Entry point for callers without an open database; the whole list is written in one
     * transaction through the overload below.
     */
    public static void saveBrandPromoSection(final ArrayList<BrandPromoSection> brandPromoSections){
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
            @Override
            public void execute(SQLiteDatabase database) {
                saveBrandPromoSection(database, brandPromoSections);
            }
        });
    }

    /**
     * A null list writes nothing; an empty list does the same.
     */
    public static void saveBrandPromoSection(SQLiteDatabase db, ArrayList<BrandPromoSection> sections){
        if (sections != null) {
            for (BrandPromoSection section : sections) {
                saveBrandPromoSection(db, section);
            }
        }
    }


    /**
     * Flattens one section, with one insert per brand; getBrands() must return a non-null list, or
     * the loop throws.
     */
    private static void saveBrandPromoSection(SQLiteDatabase db, BrandPromoSection section){
        ArrayList<Brand> brands = section.getBrands();
        for (Brand brand : brands) {
            // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped without error,
            // and the loop carries on with the next brand.
            db.insertWithOnConflict(BRANDS_TABLE_NAME, null, getContentValues(section, brand), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Same result as loadPromoSectionsProducts; each call reads the table afresh.
     */
    public static ArrayList<BrandPromoSection> getBrandPromoSections(){
        return loadPromoSectionsProducts();
    }

    public static ArrayList<BrandPromoSection> loadPromoSectionsProducts(){
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<BrandPromoSection>>(new ArrayList<BrandPromoSection>()) {

            @Override
            public Cursor query() {
                // load reads by index, so this order fixes the positions: 0 id, 1 title, 2 name, 3
                // url, 4 image_url.
                String[] columns = new String[]{"id", COLUMN_TITLE,
                        BRAND_SECTION_TABLE_COLUMN_NAME, BRAND_SECTION_TABLE_COLUMN_URL ,BRAND_SECTION_TABLE_COLUMN_IMAGE};
                return db.query(BRANDS_TABLE_NAME, columns, null,
                        null, null, null, null);
            }

            @Override
            public ArrayList<BrandPromoSection> load(Cursor c) {
                ArrayList<BrandPromoSection> brandPromoSections = new ArrayList<>();

                while (c.moveToNext()) {
                    BrandPromoSection section = new BrandPromoSection();
                    Brand brand = new Brand();
                    brand.setName(c.getString(2));
                    brand.setImageUrl(c.getString(4));
                    brand.setUrl(c.getString(3));

                    section.setTitle(c.getString(1));
                    // The id comes from the title column, not from "id", so two rows with the same
                    // title give sections that may compare equal below.
                    section.setId(c.getString(1));
                    section.setBrands(new ArrayList<Brand>());

                    // Rows of the same section are grouped into one section object
                    if (brandPromoSections.contains(section)) {
                        section = brandPromoSections.get(brandPromoSections.indexOf(section));
                    } else {
                        brandPromoSections.add(section);
                    }
                    // The brand goes into whichever object stays in the list. For rows (A,b1),
                    // (A,b2), (B,b3) the result is two sections, A with [b1,b2] and B with [b3].
                    section.getBrands().add(brand);

                }

                return brandPromoSections;
            }
        });
    }


    /**
     * Only title and brand fields are put. The section id is not stored, which is why load
     * rebuilds it from the title.
     */
    private static ContentValues getContentValues(BrandPromoSection section, Brand brand) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TITLE, section.getTitle());

        cv.put(BRAND_SECTION_TABLE_COLUMN_NAME, brand.getName());
        cv.put(BRAND_SECTION_TABLE_COLUMN_URL, brand.getUrl());
        cv.put(BRAND_SECTION_TABLE_COLUMN_IMAGE, brand.getImageUrl());

        return cv;
    }



    /**
     * Removes every row; used with a database the caller already holds.
     */
    public static void clear(SQLiteDatabase db) {
        Log.i(TAG, "codedb deleting table " + BRANDS_TABLE_NAME);
        db.delete(BRANDS_TABLE_NAME, null, null);
    }

    /**
     * Same delete, but it opens the database from the helper itself.
     */
    public static void clear() {
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        db.delete(BRANDS_TABLE_NAME, null, null);
    }


}
