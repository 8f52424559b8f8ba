/*
 * Stores and reads the image paths attached to a product sku in the images table. saveImages
 * writes all paths of one product in a single transaction through DatabaseOperationWrapper and
 * skips pairs already present. getImagesUrlForProduct returns the stored paths, or an empty list
 * if the read fails.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ImagesTableHelper {

    /** Saves all images that belong to product with given sku
     *
     * @param sku
     * @param images */
    public static void saveImages(final String sku, final List<String> images) {
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {

            @Override
            public void execute(SQLiteDatabase database) {
                for (String image : images) {
                    // The images table has no unique constraint, so CONFLICT_IGNORE alone would
                    // not stop duplicates; this lookup on the path and sku pair does.
                    final boolean dataPreExists = isDataRepeated(sku, image);
                    if (!dataPreExists) {
                        database.insertWithOnConflict("images", null, getContentValues(sku, image), SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
        });
    }

    private static boolean isDataRepeated(String sku, String image) {
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM images WHERE path = ? "
                + " AND sku = ?", new String[] { image, sku });
        try {
            // True only when at least one matching row exists; the cursor is closed in finally
            // either way.
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    /** Gets all images of a given product
     *
     * @param sku
     * @return */
    public static ArrayList<String> getImagesUrlForProduct(final String sku) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<String>>(
                new ArrayList<String>()) {

            @Override
            public Cursor query() {
                // No ORDER BY is given, so paths come back in no guaranteed order.
                return db.query("images", new String[] { "path" }, "sku = ?", new String[] { sku }, null, null, null);
            }

            @Override
            public ArrayList<String> load(Cursor cursor) {
                ArrayList<String> result = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    result.add(path);
                }
                return result;
            }
        });
    }

    /**
     * Only path and sku are set. SQLite assigns id as the INTEGER PRIMARY KEY, and width, height
     * and format stay null.
     */
    private static ContentValues getContentValues(String sku, String image) {
        ContentValues values = new ContentValues();
        values.put("path", image);
        values.put("sku", sku);
        return values;
    }
}
