/*
 * Empties the deals table and keeps its structure. It works either on a database the caller passes
 * in, logging the deletion, or on the shared DarwinDatabaseHelper database without logging.
 */
package pt.rocket.view.database;

import android.database.sqlite.SQLiteDatabase;

import de.akquinet.android.androlog.Log;

public class DealsTableHelper {

    private static final String TAG = DealsTableHelper.class.getSimpleName();

    public static void clear(final SQLiteDatabase db) {
        Log.i(TAG, "codedb deleting table deals");
        db.delete("deals", null, null);
    }

    public static void clear() {
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        db.delete("deals", null, null);
    }
}
