/*
 * Keeps the category tree used when creating a product in the SQLite table
 * "create_product_categories", one row per category, linked to its parent by parent_id, with -1
 * for top-level rows. saveCategories walks the tree depth first inside one non-critical
 * transaction. It inserts a parent before its children so that the parent's new row id can be
 * written into each child's parent_id. Reads go through DatabaseOperationWrapper.ReadOperation:
 * loadCategories returns one level at a time by parent row id, while the name and id searches
 * cover the whole table regardless of level.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.rocket.view.objects.Category;

public class CreateProductCategoriesTableHelper {
    private static final String TAG = CreateProductCategoriesTableHelper.class.getSimpleName();

    /**
     * Public entry point: saves the whole list and all descendants in one transaction, with -1 as
     * the parent of the top level.
     */
    public static void saveCategories(final ArrayList<Category> categories) {
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
            @Override
            public void execute(SQLiteDatabase database) {
                saveCategories(database, categories, -1);
            }
        });
    }

    private static void saveCategories(SQLiteDatabase database, ArrayList<Category> categories, long parentId) {
        for (Category cat : categories) {
            saveCategory(database, cat, parentId);
        }
    }

    /**
     * Inserts the category, then its children with its new or already stored row id as their parent_id.
     * CONFLICT_IGNORE skips a row that breaks a table constraint. Children are visited only when
     * getChildren() is non-null; an empty list adds nothing. Recursion depth equals tree depth.
     */
    private static void saveCategory(SQLiteDatabase database, Category category, long parentId) {
        long rowId = database.insertWithOnConflict("create_product_categories", null,
                getContentValues(category, parentId), SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1) {
            rowId = findRowIdByApiUrl(database, category.getApiUrl());
        }
        final ArrayList<Category> subCategories = category.getChildren();
        if (subCategories != null) {
            saveCategories(database, subCategories, rowId);
        }
    }

    private static long findRowIdByApiUrl(SQLiteDatabase database, String apiUrl) {
        if (apiUrl == null) {
            return -1;
        }
        final Cursor cursor = database.query("create_product_categories", new String[]{"id"},
                "api_url = ?", new String[]{apiUrl}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes every row through the given handle, which must be non-null. Unlike clear(), it works
     * on a database the caller supplies, for example one already inside a transaction.
     */
    public static void clearCategories(SQLiteDatabase database) {
        database.delete("create_product_categories", null, null);
    }

    /**
     * Returns only the top level: rows whose parent_id is -1, built with a null parent.
     */
    public static ArrayList<Category> getCategories() {
        return loadCategories(-1, null);

    }

    /**
     * Returns the direct children of the given row id, one level only; deeper levels need another
     * call with a child's id from column 0. rowId is sent as text, so -1 becomes "-1". Every built
     * Category gets the given parent object, and an id with no children gives an empty list.
     */
    public static ArrayList<Category> loadCategories(final long rowId, final Category parent) {

        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<Category>>(new ArrayList<Category>()) {
            @Override
            public Cursor query() {
                return db.query("create_product_categories", new String[]{
                                "id", // 0
                                "id_catalog_category",
                                "name", // 2
                                "fk_vertical",
                                "api_url",
                                "url_key",
                                "info_url",
                                "image_url",
                                "product_count",
                                "default_weight"
                        },
                        "parent_id =?",
                        new String[]{rowId + ""}, null, null, null);
            }

            @Override
            public ArrayList<Category> load(Cursor cursor) {
                final ArrayList<Category> arrayList = new ArrayList<>();
                // creates new Category object and fills the ArrayList
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String id_catalog_category = cursor.getString(1);
                    String name = cursor.getString(2);
                    String fkVertical = cursor.getString(3);
                    String apiUrl = cursor.getString(4);
                    String urlKey = cursor.getString(5);
                    String infoUrl = cursor.getString(6);
                    String imageUrl = cursor.getString(7);
                    int productCount = cursor.getInt(8);
                    Category current = new Category(id, id_catalog_category,
                            name, urlKey, fkVertical, infoUrl,
                            imageUrl, productCount, apiUrl, null,
                            parent, false);
                    current.setDefaultWeight(cursor.getDouble(9));
                    arrayList.add(current);
                }
                return arrayList;
            }
        });


    }

    /**
     * Substring search on name across all levels: "shoe" becomes the pattern "%shoe%". SQLite's
     * LIKE ignores case for ASCII letters, and a % or _ inside name also acts as a wildcard.
     * Results are built with a null parent and -1, -1, so they carry no tree links.
     */
    public static ArrayList<Category> searchCategoryByName(final String name) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<Category>>(new ArrayList<Category>()) {
            @Override
            public Cursor query() {
                return db.query("create_product_categories", new String[]{
                                "id", // 0
                                "id_catalog_category",
                                "name", // 2
                                "fk_vertical",
                                "api_url",
                                "url_key",
                                "info_url",
                                "image_url",
                                "product_count",
                                "default_weight"
                        },
                        "name LIKE ?",
                        new String[]{"%" + name + "%"}, null, null, null);
            }

            @Override
            public ArrayList<Category> load(Cursor cursor) {
                final ArrayList<Category> arrayList = new ArrayList<>();
                // creates new Category object and fills the ArrayList
                while (cursor.moveToNext()) {
                    String id_catalog_category = cursor.getString(1);
                    String name = cursor.getString(2);
                    String fkVertical = cursor.getString(3);
                    String apiUrl = cursor.getString(4);
                    String urlKey = cursor.getString(5);
                    String infoUrl = cursor.getString(6);
                    String imageUrl = cursor.getString(7);
                    int productCount = cursor.getInt(8);
                    Category current = new Category(id_catalog_category,
                            name, urlKey, fkVertical, infoUrl,
                            imageUrl, productCount, apiUrl, null,
                            null, -1, -1, false);
                    current.setDefaultWeight(cursor.getDouble(9));
                    arrayList.add(current);
                }
                return arrayList;
            }
        });

    }

    /**
     * Matches id_catalog_category by equality. Each matching row replaces current, so the last row
     * in cursor order is returned with its row id set. With no match, the result is the Category
     * made by the no-argument constructor.
     */
    public static Category getCategoryById(final String catalogCategoryId) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<Category>(new Category()) {
            @Override
            public Cursor query() {
                return db.query("create_product_categories", new String[]{
                                "id", // 0
                                "id_catalog_category",
                                "name", // 2
                                "fk_vertical",
                                "api_url",
                                "url_key",
                                "info_url",
                                "image_url",
                                "product_count",
                                "default_weight"
                        },
                        "id_catalog_category = ?",
                        new String[]{catalogCategoryId}, null, null, null);
            }

            @Override
            public Category load(Cursor cursor) {
                Category current = new Category();
                while (cursor.moveToNext()) {
                    long rowId = cursor.getLong(0);
                    String id_catalog_category = cursor.getString(1);
                    String name = cursor.getString(2);
                    String fkVertical = cursor.getString(3);
                    String apiUrl = cursor.getString(4);
                    String urlKey = cursor.getString(5);
                    String infoUrl = cursor.getString(6);
                    String imageUrl = cursor.getString(7);
                    int productCount = cursor.getInt(8);
                    current = new Category(id_catalog_category,
                            name, urlKey, fkVertical, infoUrl,
                            imageUrl, productCount, apiUrl, null,
                            null, -1, -1, false);
                    current.setRowId(rowId);
                    current.setDefaultWeight(cursor.getDouble(9));
                }
                return current;
            }
        });
    }

    /**
     * rowId here is the parent's row id and is written to parent_id, not to the row's own id;
     * category.getId() goes to id_catalog_category.
     */
    private static ContentValues getContentValues(final Category category, long rowId) {
        final ContentValues values = new ContentValues();
        values.put("name", category.getName());
        values.put("id_catalog_category", category.getId());
        values.put("fk_vertical", category.getForeignKey());
        values.put("api_url", category.getApiUrl());
        values.put("parent_id", rowId);
        values.put("url_key", category.getUrlKey());
        values.put("product_count", category.getProductCount());
        values.put("info_url", category.getInfoUrl());
        values.put("image_url", category.getImageUrl());
        values.put("default_weight", category.getDefaultWeight());
        return values;
    }

    /**
     * Same delete as clearCategories, but on the shared helper database instead of a handle from
     * the caller.
     */
    public static void clear() {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        db.delete("create_product_categories", null, null);
    }
}
