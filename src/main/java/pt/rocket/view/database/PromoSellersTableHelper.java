/*
 * Caches seller profiles in the "promosellers" table. saveSellers inserts each seller inside the
 * wrapper's transaction, and getPromoSellers reads every row back into a ProductSeller in table
 * order. The two boolean fields are stored as 1/0 and read back as "equals 1". clear deletes every
 * row.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.rocket.view.objects.ProductSeller;

public class PromoSellersTableHelper {

    private static final String TAG = PromoSectionsTableHelper.class.getSimpleName();

    public static void saveSellers(final List<ProductSeller> sellersList){
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(
			new DatabaseOperationWrapper.WriteOperation() {
				@Override
				public void execute(SQLiteDatabase db) {
					// sellersList must be non-null, because iteration starts without a check.
					Iterator<ProductSeller> it = sellersList.iterator();

					while (it.hasNext()) {
						ProductSeller seller = it.next();
						ContentValues cv = getContentValues(seller);
						// With CONFLICT_IGNORE, a seller row that a table constraint rejects is
						// skipped, and the stored one is kept.
						db.insertWithOnConflict("promosellers", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
					}
				}
			}
		);
    }

    public static ArrayList<ProductSeller> getPromoSellers(){
		final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		return DatabaseOperationWrapper.executeNotCriticalOperation(
			new DatabaseOperationWrapper.ReadOperation<ArrayList<ProductSeller>>(new ArrayList<ProductSeller>()) {
				@Override
				public Cursor query() {
					// This order fixes the indices load reads, from screenname at 0 through url at
					// 8.
					String[] columns = new String[]{	
													"screenname",
													"contact_phone",
													"dial_code",
													"is_trusted",
													"rating_count",
													"rating_stars",
													"image",
													"is_followed",
													"url"
					};
					return db.query("promosellers", columns, null, null, null, null, null);
				}

				@Override
				public ArrayList<ProductSeller> load(Cursor cursor) {
					ArrayList<ProductSeller> sellersList = new ArrayList<ProductSeller>();
					while (cursor.moveToNext()) {
						ProductSeller seller = new ProductSeller();
						seller.setScreenName(cursor.getString(0));
						seller.setContactPhone(cursor.getString(1));
						seller.setDialCode(cursor.getString(2));
						// Only the value 1 reads as true, which matches the 1/0 written by
						// getContentValues.
						seller.setTrusted(cursor.getInt(3) == 1);
						seller.setRatingsCount(cursor.getInt(4));
						seller.setRatingStars(cursor.getDouble(5));
						seller.setSellerProfileImage(cursor.getString(6));
						seller.setIsFollowed(cursor.getInt(7) == 1);
						seller.setSellerUrl(cursor.getString(8));

						sellersList.add(seller);
					}
					return sellersList;
				}
			}
		);
    }

    /**
     * The column names here must match the query list so that a saved seller reads back field for
     * field.
     */
    private static ContentValues getContentValues(ProductSeller seller) {

        ContentValues cv = new ContentValues();
        cv.put("screenname", seller.getScreenName());
        cv.put("contact_phone", seller.getContactPhone());
        cv.put("dial_code", seller.getDialCode());
        cv.put("is_trusted", seller.isTrusted() ? 1 : 0);
        cv.put("rating_count", seller.getRatingsCount());
        cv.put("rating_stars", seller.getRatingStars());
        cv.put("image", seller.getSellerProfileImage());
        cv.put("is_followed", seller.isFollowed() ? 1 : 0);
        cv.put("url", seller.getSellerUrl());

        return cv;
    }
	
	public static void clear() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		db.delete("promosellers", null, null);
	}

}
