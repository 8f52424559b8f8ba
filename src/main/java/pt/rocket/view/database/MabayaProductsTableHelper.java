/*
 * Keeps a "mabaya_products" table that maps product SKUs to the value returned by getMabayaAdInfo,
 * so other code can ask whether a SKU is listed. addMabayaProduct runs inside the wrapper's
 * transactional write and inserts only when isMabayaProduct finds no row for the SKU.
 * removeFromMabayaTable deletes one SKU, and clear empties the table.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;

public class MabayaProductsTableHelper {

    public static void addMabayaProduct(DetailedProduct catalogProduct) {
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(
			new DatabaseOperationWrapper.WriteOperation() {
				@Override
				public void execute(SQLiteDatabase db) {
					// The lookup runs first so an already listed SKU is left as it is rather than
					// written again.
					if (!isMabayaProduct(catalogProduct.getSku())) {
						// With CONFLICT_IGNORE, a row that a table constraint rejects is skipped
						// and the stored row stays.
						db.insertWithOnConflict("mabaya_products", null, getContentValues(catalogProduct), SQLiteDatabase.CONFLICT_IGNORE);
					}
				}
			}
		);
    }

    private static ContentValues getContentValues(CatalogProduct catalogProduct) {
        ContentValues cv = new ContentValues();

        cv.put("sku", catalogProduct.getSku());
        cv.put("mabaya_offer_id", catalogProduct.getMabayaAdInfo());
        return cv;
    }

    public static boolean isMabayaProduct(String sku) {
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        String selectQuery = "SELECT id FROM mabaya_products WHERE  sku = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{sku});
        // Returns true as soon as one matching row exists; a null cursor or an empty result gives
        // false.
        if (c != null && c.moveToNext()) {
            c.close();
            return true;
        }
        if (c != null) {
            c.close();
        }
        return false;
    }

    public static void removeFromMabayaTable(String productSku) {
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
        db.execSQL("delete from mabaya_products where sku = ?", new Object[]{productSku});
    }
	
	public static void clear() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		db.delete("mabaya_products", null, null);
	}
}
