/*
 * Keeps the products the user opened in the SQLite table "last_viewed" (sku, name, price, url and
 * image). A product viewed again moves to the front; loadRecentProducts lists them newest first.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;

public class LastViewedTableHelper {
    private static final String TAG = LastViewedTableHelper.class.getSimpleName();

    private static final String TABLE = "last_viewed";

    /**
     * Stores the product as the newest entry, replacing an older entry with the same sku.
     */
    public static void saveRecentlyViewed(final DetailedProduct product) {
        // Deleting and reinserting in one transaction gives a product viewed again a new row, and
        // that row gets a larger id, which loadRecentProducts sorts on. Example: A stored as id 1
        // and B as id 2; viewing A again deletes id 1 and inserts A as id 3, so the list reads A,
        // B.
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.delete(TABLE, "product_sku = ?", new String[]{product.getSku()});
                final ContentValues values = new ContentValues();
                values.put("product_sku", product.getSku());
                values.put("product_name", product.getName());
                values.put("product_price", product.getPrice());
                // The share url is stored as product_url and read back into setShareUrl.
                values.put("product_url", product.getShareUrl());
                // Only the first image is kept, which is why loaded products carry a one-image
                // gallery.
                values.put("image_url", product.getFirstImage());
                database.insert(TABLE, null, values);
            }
        });
    }

    /**
     * The stored products, newest first, each with its image as the only gallery image.
     */
    public static ArrayList<CatalogProduct> loadRecentProducts() {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        // The empty list given to ReadOperation is the result when nothing is stored.
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<CatalogProduct>>(new ArrayList<CatalogProduct>()) {
            @Override
            public Cursor query() {
                // No limit is set, so every stored row is returned; nothing here trims the table.
                return db.query(TABLE, new String[]{"product_sku", "product_name", "product_price", "product_url", "image_url"},
                        null, null, null, null, "id DESC");
            }

            @Override
            public ArrayList<CatalogProduct> load(Cursor cursor) {
                final ArrayList<CatalogProduct> products = new ArrayList<>();
                while (cursor.moveToNext()) {
                    final CatalogProduct product = new CatalogProduct();
                    product.setSku(cursor.getString(0));
                    product.setName(cursor.getString(1));
                    // The price column is read as a double, matching setPrice.
                    product.setPrice(cursor.getDouble(2));
                    product.setShareUrl(cursor.getString(3));
                    final ArrayList<String> images = new ArrayList<>();
                    images.add(cursor.getString(4));
                    product.setProductImages(images);
                    products.add(product);
                }
                return products;
            }
        });
    }

    /**
     * Runs straight on the writable database, outside a transaction; an sku that is not stored
     * deletes nothing.
     */
    public static void deleteViewedProductBySku(final String sku) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
        db.delete(TABLE, "product_sku = ?", new String[]{sku});
    }

    /**
     * Removes every viewed product.
     */
    public static void clear() {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
        db.delete(TABLE, null, null);
    }
}
