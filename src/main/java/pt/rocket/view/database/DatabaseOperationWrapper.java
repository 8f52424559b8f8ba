/*
 * Runs database reads and writes so that failures are logged rather than passed to the caller. A
 * ReadOperation supplies a cursor through query and turns it into a result through load. The
 * wrapper always closes that cursor and, on any exception, returns the operation's default object.
 * A WriteOperation receives the writable database of the shared DarwinDatabaseHelper, either
 * directly or inside a transaction that is committed only when execute returns normally.
 */
package pt.rocket.view.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.akquinet.android.androlog.Log;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.utils.ErrorMonitoring;

/**
 * The responsibility of this class is improve the database operations use.
 *
 *
 */
public class DatabaseOperationWrapper {

    private static final String TAG = DatabaseOperationWrapper.class.getSimpleName();
    /**
     * True from the start of executeOperationInTransaction until its finally block ends the
     * transaction.
     */
    private static boolean mOperationInCourse = false;

    /**
     * Method for loading info from database. This method make the cursor close
     *
     * @param operation
     * @return
     */
    public static <T> T executeNotCriticalOperation(final ReadOperation<T> operation) {
        // Declared outside the try so the finally block can close it even when load throws.
        Cursor cursor = null;
        T result = null;
        try {
            cursor = operation.query();
            result = operation.load(cursor);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            // Any exception from query or load yields the default passed to the ReadOperation
            // constructor, for example an empty list, or null with the no-argument constructor.
            result = operation.detaultReturnObject;
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Method for update info in database.
     *
     * @param operation
     */
    public static void executeNotCriticalOperation(final WriteOperation operation) {
        try {
            // No transaction here: each statement commits on its own, so a failure midway leaves
            // the earlier statements applied.
            SQLiteDatabase database = DarwinDatabaseHelper.getInstance().getWritableDatabase();
            operation.execute(database);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Executes an SQL Operation in a transaction. If unsuccessful, doesn't
     * rethrow the exception that was returned.
     *
     */
    public static void executeNotCriticalOperationInTransaction(final WriteOperation operation) {
        try {
            // Passes false, so exceptions from execute are logged and reported but not rethrown.
            // The IllegalStateException below is reached only if something escapes that inner
            // handling.
            executeOperationInTransaction(operation, false);
        } catch (Exception e) {
            throw new IllegalStateException("Exception in executeOperationInTransaction was propagated");
        }
    }

    /**
     * Executes an SQL Operation in a transaction.
     *
     */
    private static void executeOperationInTransaction(final WriteOperation operation, final boolean rethrowException)
            throws Exception {
        SQLiteDatabase database = null;
        mOperationInCourse = true;
        try {
            database = DarwinDatabaseHelper.getInstance().getWritableDatabase();
            database.beginTransaction();
            operation.execute(database);
            // Reached only when execute returns normally. endTransaction in the finally block then
            // commits; otherwise it rolls back everything execute did.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            ErrorMonitoring.sendException(e, "database", ErrorCode.DATABASE,
                    "Error in not critical database operation", "", true,
                    "database");
            if (rethrowException) {
                throw e;
            }
        } finally {
            // database stays null when getWritableDatabase itself failed. In that case no
            // transaction was begun, and endTransaction must not be called.
            if (database != null) {
                database.endTransaction();
                mOperationInCourse = false;
            }
        }
    }

    /** Use this class to create a write operation on SQLite. Usually you will
     * use it like:
     *
     * <code>
     * executeNotCriticalOperation(new WriteOperation() {
     *
     * &#64;Override public void execute(SQLiteDatabase database) { database.insert("cart",
     * null, cartProductsValues); } });
     * </code> */
    public abstract static class WriteOperation {

        /**
         * Package-private constructor, so only classes in this package can subclass
         * WriteOperation.
         */
        WriteOperation() {
        }

        public abstract void execute(SQLiteDatabase database);
    }

    /** Use this class to create a read operation on SQLite. Usually you will use
     * it like:
     *
     * <code>
     * Cart cart = executeNotCriticalOperation(new ReadOperation<Cart>(myCart) {
     *
     * &#64;Override public Cursor query() { return database.query("cart", null, null, null,
     *  null, null, null); }
     *
     * &#64;Override public Cart load(Cursor cursor) { Cart cart = new Cart(); while (cursor.moveToNext()) {
     * Product product = loadProduct(cursor); cart.addProduct(product); }
     *
     * return cart; } });
     * </code> */
    public abstract static class ReadOperation<T> {

        /**
         * Returned as is, not copied, when query or load throws, so every failed run of the same
         * operation hands back this same object.
         */
        public final T detaultReturnObject;

        public ReadOperation(final T detaultReturnObject) {
            this.detaultReturnObject = detaultReturnObject;
        }

        public ReadOperation() {
            this(null);
        }

        public abstract Cursor query();

        public abstract T load(Cursor cursor) throws Exception;
    }
}
