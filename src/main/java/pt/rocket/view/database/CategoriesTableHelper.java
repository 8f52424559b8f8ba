/*
 * Keeps the catalog category tree in the SQLite table "categories", one row per category, linked
 * to its parent by parent_id (-1 for the top level), with a has_children flag and a view_count
 * that grows each time the user opens the category. Reads rebuild the tree below the requested
 * level, so every loaded category carries its children.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.rocket.view.objects.Category;

public class CategoriesTableHelper {
    private static final String TAG = CategoriesTableHelper.class.getSimpleName();

    private static final String TABLE = "categories";

    /**
     * Column order read by buildCategory.
     */
    private static final String[] COLUMNS = new String[]{"id", "id_catalog_category", "name", "fk_vertical", "api_url",
            "url_key", "info_url", "image_url", "product_count", "has_children"};

    /**
     * Saves the whole tree in one transaction; parents are inserted before their children so the
     * children can point at the parent's row id.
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
        for (Category category : categories) {
            final boolean hasChildren = category.getChildren() != null && !category.getChildren().isEmpty();
            final ContentValues values = new ContentValues();
            values.put("id_catalog_category", category.getId());
            values.put("name", category.getName());
            values.put("fk_vertical", category.getForeignKey());
            values.put("api_url", category.getApiUrl());
            values.put("parent_id", parentId);
            values.put("url_key", category.getUrlKey());
            values.put("info_url", category.getInfoUrl());
            values.put("image_url", category.getImageUrl());
            values.put("product_count", category.getProductCount());
            values.put("view_count", 0);
            values.put("start_date", category.getStartDate());
            values.put("end_date", category.getEndDate());
            values.put("has_children", hasChildren ? 1 : 0);
            final long rowId = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (hasChildren) {
                saveCategories(database, category.getChildren(), rowId);
            }
        }
    }

    /**
     * The top level with the whole tree below it; empty when nothing is stored.
     */
    public static ArrayList<Category> getCategories() {
        return loadCategories(-1, null);
    }

    /**
     * The children of the given row id (with their own subtrees), each linked to parent.
     */
    public static ArrayList<Category> loadCategories(final long rowId, final Category parent) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<Category>>(new ArrayList<Category>()) {
            @Override
            public Cursor query() {
                return db.query(TABLE, COLUMNS, "parent_id = ?", new String[]{String.valueOf(rowId)}, null, null, null);
            }

            @Override
            public ArrayList<Category> load(Cursor cursor) {
                final ArrayList<Category> categories = new ArrayList<>();
                while (cursor.moveToNext()) {
                    final Category category = buildCategory(cursor, parent);
                    category.setChildren(loadCategories(category.getRowId(), category));
                    categories.add(category);
                }
                return categories;
            }
        });
    }

    /**
     * Exact match on the catalog id; a default Category (id "-1") when none matches.
     */
    public static Category getCategoryById(String categoryId) {
        return getCategoryWhere("id_catalog_category = ?", categoryId);
    }

    /**
     * Exact match on the name; a default Category (id "-1") when none matches.
     */
    public static Category getCategoryByName(String name) {
        return getCategoryWhere("name = ?", name);
    }

    private static Category getCategoryWhere(final String selection, final String value) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<Category>(new Category()) {
            @Override
            public Cursor query() {
                return db.query(TABLE, COLUMNS, selection, new String[]{value}, null, null, null, "1");
            }

            @Override
            public Category load(Cursor cursor) {
                if (!cursor.moveToNext()) {
                    return new Category();
                }
                final Category category = buildCategory(cursor, null);
                category.setChildren(loadCategories(category.getRowId(), category));
                return category;
            }
        });
    }

    /**
     * Categories of any level whose name contains the text (case-insensitive for ASCII), without
     * their subtrees.
     */
    public static ArrayList<Category> searchCategoryByName(final String name) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<Category>>(new ArrayList<Category>()) {
            @Override
            public Cursor query() {
                return db.query(TABLE, COLUMNS, "name LIKE ?", new String[]{"%" + name + "%"}, null, null, null);
            }

            @Override
            public ArrayList<Category> load(Cursor cursor) {
                final ArrayList<Category> categories = new ArrayList<>();
                while (cursor.moveToNext()) {
                    categories.add(buildCategory(cursor, null));
                }
                return categories;
            }
        });
    }

    /**
     * Counts one more view of the category and returns the new count (0 when it is not stored).
     */
    public static int increaseViewCount(final String categoryId) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
        final int count = DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<Integer>(-1) {
            @Override
            public Cursor query() {
                return db.query(TABLE, new String[]{"view_count"}, "id_catalog_category = ?", new String[]{categoryId}, null, null, null);
            }

            @Override
            public Integer load(Cursor cursor) {
                return cursor.moveToNext() ? cursor.getInt(0) + 1 : -1;
            }
        });
        if (count < 0) {
            return 0;
        }
        final ContentValues values = new ContentValues();
        values.put("view_count", count);
        db.update(TABLE, values, "id_catalog_category = ?", new String[]{categoryId});
        return count;
    }

    /**
     * Name of the most viewed category; null when no category was viewed yet.
     */
    public static String getTopCategory() {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<String>(null) {
            @Override
            public Cursor query() {
                return db.query(TABLE, new String[]{"name"}, "view_count > ?", new String[]{"0"}, null, null, "view_count DESC", "1");
            }

            @Override
            public String load(Cursor cursor) {
                return cursor.moveToNext() ? cursor.getString(0) : null;
            }
        });
    }

    public static void clear() {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    /**
     * Builds a category from a row read with COLUMNS; children are set by the caller.
     */
    private static Category buildCategory(Cursor cursor, Category parent) {
        return new Category(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(5),
                cursor.getString(3), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getString(4),
                null, parent, cursor.getInt(9) == 1);
    }
}
