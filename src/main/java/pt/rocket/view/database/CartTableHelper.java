/*
 * Keeps the shopping cart in the SQLite table "cart", one row per simple SKU, and answers the cart
 * queries the app needs. Adding a product first asks verifyIfExist whether the SKU is present,
 * which may already bump its quantity. It then checks the country's cart item limit and inserts a
 * new row only when needed. Several readers share one fixed column order, which initProduct
 * decodes by index. Writes run in transactions through DatabaseOperationWrapper. Some reads go
 * directly through DarwinDatabaseHelper and close the database afterwards.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.ProductCartObject;

public class CartTableHelper {
	private static final String TAG = CartTableHelper.class.getSimpleName();
	/**
	 * A static flag shared across calls. The list form of updateCartItem sets it while updating
	 * rows, then reads it and resets it to false before returning.
	 */
	private static boolean sChanged = false;

	public static final String CART_TABLE_NAME = "cart";
	
	/**
	 * Column names of the cart table; holds constants only and is never instantiated.
	 */
	private static class Cart {
		public static final String ID = "id";
		public static final String SKU = "sku";
		public static final String SIMPLE_SKU = "simple_sku";
		public static final String SIZE_VARIATION = "variation";
		public static final String NAME = "product_name";
		public static final String QUANTITY = "quantity";
        public static final String INITIAL_QUANTITY = "initial_quantity";
		public static final String PRICE = "product_price";
		public static final String SPECIAL_PRICE = "special_price";
		public static final String IMAGE = "image_url";
		public static final String ALLOW_COD = "allow_cod";
		public static final String IS_WISHLIST = "is_wishlist";
		public static final String BRAND = "brand";
		public static final String TOTAL_STOCK = "total_stock";
		public static final String RESERVED_STOCK = "reserved_stock";
		public static final String QUANTITY_AVAILABLE = "quantity_available";
        public static final String IS_BUYABLE = "is_buyable";
        public static final String SHIPPING_METHOD_ID = "shipping_method_id";
		private Cart() {
			// Suppress default constructor for noninstantiability
		}
	}
	
	/**
	 * 
	 * @param product the product to add
	 * @param limitPerProduct the maximum quantity allowed per product
	 * @return 0 - if the product already reached the limit per product, 1 - if the quantity of an existing product was increased, 2 - if successfully added a new product to cart, 3 - if there is cart limit
	 */
	public static int addProductToCart(final ProductCartObject product, int limitPerProduct) {
		// The row count is taken before verifyIfExist, so it does not include any insert made by
		// this call.
		int currentCount = getCartEntriesCount();
		int result;
		// Side effect: when the SKU exists and is under the limit, this call has already written
		// quantity + 1 to its row.
		result = verifyIfExist(product.getSimpleSku(), limitPerProduct);

		// The cart limit counts rows, not units, and is skipped only when an existing row was just
		// incremented. With a maximum of 10 and 10 rows, a new SKU (4) gives 3 and no insert,
		// while an existing one under the limit (1) stays 1.
		if(currentCount >= CustomApplication.INSTANCE.getCountry().getCartMaxItems() && result != 1) {
			result = 3;
		} else if(result == 4){
			// Reached only for a SKU with no row and room left in the cart; the whole product is
			// written as a new row.
			DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
				@Override
				public void execute(SQLiteDatabase database) {
					database.insertWithOnConflict(CART_TABLE_NAME, null, getContentValues(product), SQLiteDatabase.CONFLICT_IGNORE);
				}
			});
		
			// Set to 2 even if CONFLICT_IGNORE skipped the insert.
			result = 2;
		} 
		
		return result;
	}

	/**
	 * 
	 * @param simpleSku
	 * @param limitPerProduct
	 * @return <ul>
	 *  		<li>0: Item already exists, has reached the max quantity per product and cannot be added to cart</li>
	 *  		<li>1: Item already exists, has not reached the max quantity per product and can be added to cart</li>
	 *  		<li>4: Item does not exist yet and can be added to cart</li>
	 * 		   </ul>
	 */
	public static int verifyIfExist(String simpleSku, int limitPerProduct) {
		// The database is closed at the end of this method, unlike in the wrapper-based reads.
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.rawQuery("select quantity from " + CART_TABLE_NAME + " where " + Cart.SIMPLE_SKU + " = ?", new String[] { String.valueOf(simpleSku) });
		int result = 4;
		// Only the first matching row is looked at; with no match the result stays 4.
		// String.valueOf turns a null SKU into the text "null".
		if (c != null && c.moveToNext()) {
			int quantity = c.getInt(0);
			// With a limit of 5, a quantity of 3 is raised to 4 and gives 1, while a quantity of 5
			// gives 0 and is left unchanged.
			if(limitPerProduct > quantity) {
				setQuantOfProduct(simpleSku, quantity + 1);
				result = 1;
			} else {
				result = 0;	
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return  result;
	}

	/**
	 * Overwrites the quantity of every row with this simple SKU; no row is created if none
	 * matches.
	 */
	public static void setQuantOfProduct(final String simpleSku, final int quantity) {
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
			@Override
			public void execute(SQLiteDatabase database) {
				String where = Cart.SIMPLE_SKU + " =?";
				String[] args = new String[] { simpleSku };
				ContentValues cv = new ContentValues();
				cv.put(Cart.QUANTITY, quantity);
				database.update(CART_TABLE_NAME, cv, where, args);
			}
		});
	}

	/**
	 * Writes only initial_quantity; the current quantity column is untouched.
	 */
	public static void setInitialQuantityOfProduct(final String simpleSku, final int quantity){
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
			@Override
			public void execute(SQLiteDatabase database) {
				String where = Cart.SIMPLE_SKU + " =?";
				String[] args = new String[] {
						simpleSku
				};
				ContentValues cv = new ContentValues();
				cv.put(Cart.INITIAL_QUANTITY, quantity);
				database.update(CART_TABLE_NAME, cv, where, args);
			}
		});
	}

	/**
	 * Matches on sku, not simple_sku, so every size variation of the product gets the same flag.
	 */
	public static void setInWishlist(final String sku, final boolean inWishlist) {
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
			@Override
			public void execute(SQLiteDatabase database) {
				String where = Cart.SKU + " =?";
				String[] args = new String[] { sku };
				
				ContentValues values = new ContentValues();
				values.put(Cart.IS_WISHLIST, inWishlist);
				database.update(CART_TABLE_NAME, values, where, args);
			}
		});
	}
	
	/**
	 * Stores the chosen shipping method id on the row of this simple SKU.
	 */
	public static void setSelectedShippingID(final String simpleSku, final int shippingMethodId) {
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
			@Override
			public void execute(SQLiteDatabase db) {
				String where = Cart.SIMPLE_SKU + " =?";
				String[] args = new String[] {
						simpleSku
				};
				ContentValues cv = new ContentValues();
				cv.put(Cart.SHIPPING_METHOD_ID, shippingMethodId);
				db.update(CART_TABLE_NAME, cv, where, args);
			}
		});
	}
	
	/**
	 * All items are updated in one transaction. The return value is true if any item's new
	 * available quantity is below the quantity already in the cart.
	 */
	public static boolean updateCartItem(final ArrayList<ProductCartObject> cartItemList) {
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
			@Override
			public void execute(SQLiteDatabase database) {
				for (ProductCartObject productCartObject : cartItemList) {
					String where = Cart.SIMPLE_SKU + " =?";
					String[] args = new String[] {
							productCartObject.getSimpleSku()
					};
					ContentValues cv = new ContentValues();
					cv.put(Cart.QUANTITY_AVAILABLE, productCartObject.getQuantityAvailable());
					cv.put(Cart.PRICE, productCartObject.getPrice());
					cv.put(Cart.SPECIAL_PRICE, productCartObject.getSpecialPrice());
					cv.put(Cart.IS_BUYABLE, productCartObject.isBuyable());
					// Read before this item's update, using the quantity column, which the update
					// does not change. With 2 available and 3 in the cart, the flag becomes true.
					int qInCart = getQuantityOfProduct(productCartObject.getSimpleSku());
					if (productCartObject.getQuantityAvailable() < qInCart) {
						sChanged = true;
					}
					database.update(CART_TABLE_NAME, cv, where, args);
				}
			}
		});
		// Copies the shared flag and clears it, so the next call starts from false.
		boolean result = sChanged;
		sChanged = false;
		return result;
	}
	
	/**
	 * update cart item table with the available stock, prices and buyable state
	 * 
	 * @param productCart
	 *            a new object holding the available stock
	 */
	public static void updateCartItem(final ProductCartObject productCart) {
		// Single-item form of the refresh above: it writes the same four columns but does not
		// compare stock with the cart quantity.
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
			@Override
			public void execute(SQLiteDatabase db) {
				String where = Cart.SIMPLE_SKU + " =?";
				String[ ] args = new String[] {
						productCart.getSimpleSku()
				};
				ContentValues cv = new ContentValues();
				cv.put(Cart.QUANTITY_AVAILABLE, productCart.getQuantityAvailable());
				cv.put(Cart.PRICE, productCart.getPrice());
				cv.put(Cart.SPECIAL_PRICE, productCart.getSpecialPrice());
				cv.put(Cart.IS_BUYABLE, productCart.isBuyable());
				db.update(CART_TABLE_NAME, cv, where, args);
			}
		});
	}
	
	
	/**
	 * get product from cart item table
	 * 
	 * @param simpleSku the simple sku of the product
	 * @return a {@link ProductCartObject} holding information about the cart item we want to retrieve
	 */
	public static ProductCartObject getCartItem(final String simpleSku) {
		// The query and load run through the wrapper; the database is not closed here.
		final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();

		return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ProductCartObject>() {
			@Override
			public Cursor query() {
				String where = Cart.SIMPLE_SKU + " =?";
				String[] args = new String[] { simpleSku };
				return getCartItemQuery(db, where, args);
			}

			@Override
			public ProductCartObject load(Cursor c) {
				ProductCartObject productCart = new ProductCartObject();
				// With no matching row, an empty ProductCartObject is returned rather than null.
				if (c.moveToNext()) {
					initProduct(productCart, c);
				}
				return productCart;
			}
		});

	}

	
	/**
	 * Get the number of entries in the cart
	 * @return the number of rows in the cart table
	 */
	public static int getCartEntriesCount(){
		// Counts rows, each of them a distinct simple SKU, not the sum of quantities; an empty
		// table gives 0.
		int result = 0;
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
		final Cursor c = db.rawQuery("select count(*) from " + CART_TABLE_NAME, null);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			result = c.getInt(0);
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return result;
	}
	
	/**
	 * Get the total quantity of products in the cart
	 * @return integer
	 */
	public static int getCartQuantity() {
		// Adds up the quantity of every row; an empty table or a null cursor gives 0.
		int result = 0;
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.rawQuery("select quantity from " + CART_TABLE_NAME, null);
		if(c != null) {
			while(c.moveToNext()) {
				result = result + c.getInt(0);
			}
			c.close();
		}
		
		return result;
	}
	
    /**
     * Gets the initial quantity of a product saved in the cart
     * @param simpleSku the simple sku of the product
     * @return int the initial quantity saved of the product
     */
    public static int getInitialQuantityOfProduct(final String simpleSku) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<Integer>() {
            @Override
            public Cursor query() {
                String where = Cart.SIMPLE_SKU + " =?";
                String[] args = new String[] { simpleSku };
                return getQuantityQuery(db, where, args);
            }

            @Override
            public Integer load(Cursor c) {
                // Index 17 is initial_quantity in the column order of getQuantityQuery; with no
                // row the result is 0.
                return c.moveToNext() ? c.getInt(17) : 0;
            }

        });
    }

	/**
	 * Gets the quantity of a product saved in the cart
	 * @param simpleSku the simple sku of the product
	 * @return int the current quantity saved of the product
	 */
	public static int getQuantityOfProduct(final String simpleSku) {
		final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<Integer>() {
			@Override
			public Cursor query() {
				String where = Cart.SIMPLE_SKU + " =?";
				String[] args = new String[] { simpleSku };
				return getQuantityQuery(db, where, args);
			}

			@Override
			public Integer load(Cursor c) {
				// Index 4 is quantity in the same column order; with no row the result is 0.
				return c.moveToNext() ? c.getInt(4) : 0;
			}

		});
	}

	/**
	 * The column order here must match initProduct and the index reads above, since everything is
	 * read by position.
	 */
	private static Cursor getQuantityQuery(SQLiteDatabase db, String where, String[] args) {
		return db.query(CART_TABLE_NAME, new String[] { Cart.ID, Cart.SKU, Cart.SIMPLE_SKU, Cart.NAME, Cart.QUANTITY, Cart.PRICE,
				Cart.SPECIAL_PRICE, Cart.IMAGE, Cart.ALLOW_COD, Cart.IS_WISHLIST, Cart.BRAND, Cart.TOTAL_STOCK, Cart.RESERVED_STOCK, Cart.SIZE_VARIATION,
				Cart.IS_BUYABLE, Cart.QUANTITY_AVAILABLE, Cart.SHIPPING_METHOD_ID, Cart.INITIAL_QUANTITY}, where, args, null,
				null, null);
	}

	/**
	 * Same columns and order as getQuantityQuery, so the rows can be decoded with initProduct.
	 */
	private static Cursor getCartItemQuery(SQLiteDatabase db, String where, String[] args) {
		return db.query(CART_TABLE_NAME, new String[] { Cart.ID, Cart.SKU, Cart.SIMPLE_SKU, Cart.NAME, Cart.QUANTITY, Cart.PRICE,
				Cart.SPECIAL_PRICE, Cart.IMAGE, Cart.ALLOW_COD, Cart.IS_WISHLIST, Cart.BRAND, Cart.TOTAL_STOCK, Cart.RESERVED_STOCK, Cart.SIZE_VARIATION,
				Cart.IS_BUYABLE, Cart.QUANTITY_AVAILABLE, Cart.SHIPPING_METHOD_ID, Cart.INITIAL_QUANTITY}, where, args, null,
				null, null);
	}

	/**
	 * 
	 * Load cart entries
	 * 
	 * @return <code>List<ProductCartObject> </code> containing all products in the cart table
	 */
	public static ArrayList<ProductCartObject> getCartEntries() {
		final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();

		return  DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<ProductCartObject>>(new ArrayList<ProductCartObject>()) {
			@Override
			public Cursor query() {
				// Sorted by id from highest to lowest, so later inserts come first in the list.
				return db.query(CART_TABLE_NAME, new String[]{
								Cart.ID, Cart.SKU, Cart.SIMPLE_SKU, Cart.NAME,
								Cart.QUANTITY, Cart.PRICE, Cart.SPECIAL_PRICE, Cart.IMAGE,
								Cart.ALLOW_COD, Cart.IS_WISHLIST, Cart.BRAND,
								Cart.TOTAL_STOCK, Cart.RESERVED_STOCK, Cart.SIZE_VARIATION, Cart.IS_BUYABLE,
								Cart.QUANTITY_AVAILABLE, Cart.SHIPPING_METHOD_ID, Cart.INITIAL_QUANTITY
						}, null, null, null, null, Cart.ID + " DESC"
				);
			}

			@Override
			public ArrayList<ProductCartObject> load(Cursor c) {
				ArrayList<ProductCartObject> products = new ArrayList<>();
				while (c.moveToNext()) {
					ProductCartObject productCart = new ProductCartObject();
					initProduct(productCart, c);
					products.add(productCart);
				}
				return products;
			}
		});
	}

	/**
	 * Load cart price
	 * 
	 * @return the total price of all products in the cart table, using the special price where set
	 */
	public static double getCartTotal() {
		final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<Double>() {
			@Override
			public Cursor query() {
				return db.query(CART_TABLE_NAME, new String[] { Cart.ID, Cart.SKU, Cart.SIMPLE_SKU, Cart.NAME, Cart.QUANTITY, Cart.PRICE,
						Cart.SPECIAL_PRICE, Cart.IMAGE, Cart.ALLOW_COD, Cart.IS_WISHLIST, Cart.BRAND, Cart.TOTAL_STOCK, Cart.RESERVED_STOCK,
						Cart.SIZE_VARIATION, Cart.IS_BUYABLE,
						Cart.QUANTITY_AVAILABLE, Cart.SHIPPING_METHOD_ID, Cart.INITIAL_QUANTITY
				}, null, null, null, null, Cart.ID + " DESC");
			}

			@Override
			public Double load(Cursor c) {
				double total = 0;
				while (c.moveToNext()) {
					ProductCartObject productCart = new ProductCartObject();
					initProduct(productCart, c);

					// The special price wins whenever it is non-zero. Price 100 with special price
					// 80 and quantity 2 adds 160; with special price 0 it adds 200.
					if (productCart.getSpecialPrice() != 0) {
						total += productCart.getSpecialPrice() * productCart.getCartItemQuantity();
					} else {
						total += productCart.getPrice() * productCart.getCartItemQuantity();
					}
				}
				return total;
			}
		});
		
	}
	
	/**
	 * The id column is not put. The quantity comes from getCartItemQuantity, and
	 * quantity_available comes from getAvailableStock.
	 */
	private static ContentValues getContentValues(ProductCartObject product) {
		ContentValues cv = new ContentValues();
		
		cv.put(Cart.SKU, product.getSku());
		cv.put(Cart.SIMPLE_SKU, product.getSimpleSku());
		cv.put(Cart.NAME, product.getName());
		cv.put(Cart.QUANTITY, product.getCartItemQuantity());
		cv.put(Cart.PRICE, product.getPrice());
		cv.put(Cart.SPECIAL_PRICE, product.getSpecialPrice());
		cv.put(Cart.IMAGE, product.getProductImage());
		cv.put(Cart.ALLOW_COD, product.isAllowCod());
		cv.put(Cart.IS_WISHLIST, product.isInWishlist());
		cv.put(Cart.BRAND, product.getBrand());
		cv.put(Cart.TOTAL_STOCK, product.getTotalStock());
		cv.put(Cart.RESERVED_STOCK, product.getReservedStock());
		cv.put(Cart.SIZE_VARIATION, product.getSizeVariation());
		cv.put(Cart.IS_BUYABLE, product.isBuyable());
		cv.put(Cart.QUANTITY_AVAILABLE, product.getAvailableStock());
		// Without a selected shipping method the column is left out of the insert.
		if (product.getSelectedShippingMethod() != null) {
			cv.put(Cart.SHIPPING_METHOD_ID, product.getSelectedShippingMethod().getId());
		}
        cv.put(Cart.INITIAL_QUANTITY, product.getInitialQuantity());
		return cv;
	}
	
	public static void deleteProductFromCart(String simpleSku) {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
		// Deletes every row with this simple SKU, then closes the database.
		db.execSQL("delete from " + CART_TABLE_NAME + " where " + Cart.SIMPLE_SKU + " = ?", new Object[] { String.valueOf(simpleSku) });
		db.close();
	}
	
	public static void clear() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		db.delete(CART_TABLE_NAME, null, null);
		// Emptying the cart also resets the app's selected address position to -1.
		CustomApplication.setCurrentSelectedAddressPosition(-1);
	}
	
	/**
	 * Decodes one row by position, so it depends on the shared column order: 4 quantity, 5 price,
	 * 16 shipping id, 17 initial quantity. The integer flag columns are read as true when greater
	 * than 0.
	 */
	private static void initProduct(ProductCartObject productCart, Cursor cursor) {
		productCart.setSku(cursor.getString(1));
		productCart.setSimpleSku(cursor.getString(2));
		productCart.setName(cursor.getString(3));
		productCart.setPrice(cursor.getDouble(5));
		productCart.setCartItemQuantity(cursor.getInt(4));
		productCart.setSpecialPrice(cursor.getDouble(6));
		productCart.setProductImage(cursor.getString(7));
		productCart.setAllowCod(cursor.getInt(8) > 0);
		productCart.setInWishlist(cursor.getInt(9) > 0);
		productCart.setBrand(cursor.getString(10));
		productCart.setTotalStock(cursor.getInt(11));
		productCart.setReservedStock(cursor.getInt(12));
		productCart.setSizeVariation(cursor.getString(13));
		productCart.setIsBuyable(cursor.getInt(14) > 0);
		productCart.setQuantityAvailable(cursor.getInt(15));
		productCart.setQuantitiesList();
		productCart.setSelectedShippingMethodId(cursor.getInt(16));
        productCart.setInitialQuantity(cursor.getInt(17));
	}
	
	

}
