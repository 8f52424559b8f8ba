/*
 * Stores promo sections flattened into the single "promosections" table, one row per product, with
 * each row carrying its section's title and id. The rows are grouped back into sections on read.
 * Saving runs the per-section, per-product inserts inside the wrapper's transaction and hands each
 * product's image list to ImagesTableHelper, keyed by SKU. Loading queries a fixed column list,
 * rebuilds products and sections by column index, and fetches the images back by SKU.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.PromoSection;

public class PromoSectionsTableHelper {
    
    private static final String TAG = PromoSectionsTableHelper.class.getSimpleName();

    /**
     * Entry point for callers without a database handle: the wrapper supplies the handle and the
     * transaction, and the overload below does the writing.
     */
    public static void savePromoSections(final ArrayList<PromoSection> promoSections) {
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(
			new DatabaseOperationWrapper.WriteOperation() {
				@Override
				public void execute(SQLiteDatabase db) {
					PromoSectionsTableHelper.savePromoSections(db, promoSections);
				}
			}
		);
    }
    
    /**
     * A null list is a no-op, and sections are written in list order.
     */
    public static void savePromoSections(SQLiteDatabase db, ArrayList<PromoSection> promoSections) {
        
        if (promoSections != null) {
            Iterator<PromoSection> it = promoSections.iterator();
            
            while (it.hasNext()) {
                savePromoSection(db, it.next());
            }
        }
    }
    
    /**
     * getProducts() must not return null here, because the iterator is taken without a check.
     */
    private static void savePromoSection(SQLiteDatabase db, PromoSection promoSection) {
        
        List<CatalogProduct> products = promoSection.getProducts();
        
        Iterator<CatalogProduct> it = products.iterator();
        
        while (it.hasNext()) {
            
            CatalogProduct product = it.next();
            
            ContentValues cv = getContentValues(promoSection, product);
            
            // With CONFLICT_IGNORE, a row that a table constraint rejects is skipped, and any
            // stored row stays unchanged.
            db.insertWithOnConflict("promosections", null , cv, SQLiteDatabase.CONFLICT_IGNORE);
            // Images live in their own table keyed by SKU, which is how load finds them again; a
            // product without an image list stores none.
            if(product.getProductImages() != null) {
                ImagesTableHelper.saveImages(product.getSku(), product.getProductImages());
            }
        }   
    }
    
    public static ArrayList<PromoSection> getPromoSections() {
        return loadPromoSectionsProducts();
    }
    
    public static ArrayList<PromoSection> loadPromoSectionsProducts() {
        // The handle is fetched once and captured by query(); the wrapper then calls query and
        // passes the cursor to load.
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        
		return DatabaseOperationWrapper.executeNotCriticalOperation(
			new DatabaseOperationWrapper.ReadOperation<ArrayList<PromoSection>>(new ArrayList<PromoSection>()) {
				@Override
				public Cursor query() {
					// The positions in this array are the indices load reads, for example sku at
					// 1, name at 2, title at 11, id_section at 12 and free_shipping at 22.
					// Reordering this array means changing every getter index in load.
					String[] colums = new String[] { 
													"id",
													"sku", 
													"name", 
													"brand",
													"price",
													"special_price",
													"max_saving_percentage",
													"condition",
													"url",
													"seller_name",
													"image",
													"title",
													"id_section",
													"special_from_date",
													"special_to_date",
													"price_formated",
													"is_buyable",
													"allow_cod",
													"wishlist_counter",
													"stars",
													"stars_count",
													"product_in_customer_wishlist",
													"free_shipping"
					};

					return db.query("promosections", colums, null, null, null, null, null);
				}

				@Override
				public ArrayList<PromoSection> load(Cursor c) {
					ArrayList<PromoSection> promoSections = new ArrayList<PromoSection>();
					
					while (c.moveToNext()) {
						CatalogProduct cp = new CatalogProduct();
						ProductRating rating = new ProductRating();

						cp.setId(c.getString(0));
						cp.setName(c.getString(2));
						cp.setSku(c.getString(1));
						cp.setBrand(c.getString(3));
						cp.setPrice(c.getDouble(4));

						cp.setSellerScreenName(c.getString(9));

						cp.setPriceFormatted(c.getString(15));
						cp.setSpecialPrice(c.getDouble(5));
						cp.setSpecialFromDate(c.getString(13));
						cp.setSpecialToDate(c.getString(14));
						cp.setMaxSavingPercentage(c.getDouble(6));
						cp.setCondition(c.getString(7));
						cp.setShareUrl(c.getString(8));
						// Booleans are stored as integers, and any nonzero value reads as true.
						cp.setIsBuyable(c.getInt(16) == 0 ? false : true);
						cp.setAllowCod(c.getInt(17) == 0 ? false : true);
						cp.setWishlistCounter(c.getInt(18));
						cp.setInWishlist(c.getInt(21) == 0 ? false : true);
						
						rating.setStarsCount(c.getInt(20));
						rating.setStars(c.getDouble(19));
						cp.setProductRating(rating);
						
						// Only the value 1 reads as true, which matches the 1/0 written in
						// getContentValues.
						cp.setHasFreeShipping(c.getInt(22)==1);
						ArrayList<String> rowImageUrl = ImagesTableHelper.getImagesUrlForProduct(cp.getSku());
						cp.setProductImages(rowImageUrl);
						
						String tableTitle = c.getString(11);
						String tableID = c.getString(12);							

						// A probe section is built from the row's title and id, and
						// contains/indexOf rely on PromoSection.equals to find a match. For
						// example, two rows with title "Deals" and id "3": the first row adds a
						// new section, and the second finds it and appends its product. Sections
						// keep the order in which they were first seen.
						PromoSection promo = new PromoSection();
						promo.setProducts(new ArrayList<CatalogProduct>());
						promo.setTitle(tableTitle);
						promo.setId(tableID);

						if (promoSections.contains(promo)) {
							promo = promoSections.get(promoSections.indexOf(promo));
						} else {
							promoSections.add(promo);
						}

						// promo is now the instance held in promoSections, either newly added or
						// already present, so the product lands in the returned list.
						promo.getProducts().add(cp);
					}
					Log.i("BREAK", " promoSections " + promoSections);
					Log.i("BREAK", "2");

					return promoSections;
				}
			}
		);
    }
    
    /**
     * The column names here must match the query list in loadPromoSectionsProducts.
     * getProductRating() must be non-null, because both of its fields are read.
     */
    private static ContentValues getContentValues(PromoSection promoSection, CatalogProduct product) {
        
        ContentValues cv = new ContentValues();
        cv.put("title",                        promoSection.getTitle());
        cv.put("id_section",                   promoSection.getId());
        cv.put("sku",                          product.getSku());
        cv.put("name",                         product.getName());
        cv.put("brand",                        product.getBrand());
        cv.put("price",                        product.getPrice());
        cv.put("price_formated",               product.getPriceFormatted());
        cv.put("special_price",                product.getSpecialPrice());
        cv.put("max_saving_percentage",        product.getMaxSavingPercentage());
        cv.put("condition",                    product.getCondition());
        cv.put("url",                          product.getShareUrl());
        cv.put("seller_name",                  product.getSellerScreenName());
        cv.put("special_from_date",            product.getSpecialFromDate());
        cv.put("special_to_date",              product.getSpecialToDate());
        cv.put("is_buyable",                   product.isBuyable());
        cv.put("allow_cod",                    product.isAllowCod());
        cv.put("wishlist_counter",             product.getWishlistCounter());
        cv.put("product_in_customer_wishlist", product.isInWishlist());
        cv.put("stars",                        product.getProductRating().getStars());
        cv.put("stars_count",                  product.getProductRating().getStarsCount());
        cv.put("free_shipping",                product.hasFreeShipping()? 1 : 0);
        return cv;
    }
    
    /**
     * Works on the caller's handle, so it runs inside any transaction the caller has open; the
     * no-argument clear fetches its own handle.
     */
    public static void clear(SQLiteDatabase db) {
        Log.i(TAG, "codedb deleting table promosections");
        db.delete("promosections", null, null);
    }
	
	public static void clear() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		db.delete("promosections", null, null);
	}
}
