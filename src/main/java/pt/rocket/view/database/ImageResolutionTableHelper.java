/*
 * Keeps the image resolutions (id, identifier, width, height, extension) in the SQLite table
 * "image_resolutions". replaceAllImageResolutions swaps the whole set in one transaction, and
 * getImageResolutionWithID looks one up by its id.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.rocket.view.objects.ImageResolution;

public class ImageResolutionTableHelper {
    private static final String TAG = ImageResolutionTableHelper.class.getSimpleName();

    private static final String TABLE = "image_resolutions";

    public static void replaceAllImageResolutions(final ArrayList<ImageResolution> resolutions) {
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
            @Override
            public void execute(SQLiteDatabase database) {
                // Clearing first means ids missing from the new list are gone afterwards, and an
                // empty list leaves the table empty.
                database.delete(TABLE, null, null);
                for (ImageResolution resolution : resolutions) {
                    final ContentValues values = new ContentValues();
                    values.put("id_type", resolution.getId());
                    values.put("identifier", resolution.getIdentifier());
                    values.put("width", resolution.getWidth());
                    values.put("height", resolution.getHeight());
                    values.put("extension", resolution.getExtension());
                    // Plain insert returns -1 for a row it cannot store instead of throwing, and
                    // the loop goes on with the remaining resolutions.
                    database.insert(TABLE, null, values);
                }
            }
        });
    }

    /**
     * The resolution stored under the id, or null when there is none.
     */
    public static ImageResolution getImageResolutionWithID(final String id) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        // The null given to ReadOperation matches what load returns when no row has the id, so
        // callers must handle null.
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ImageResolution>(null) {
            @Override
            public Cursor query() {
                // The column order here fixes the indexes load reads: 0 id, 1 identifier, 2 width,
                // 3 height, 4 extension. The limit of 1 keeps only the first row if several share
                // an id.
                return db.query(TABLE, new String[]{"id_type", "identifier", "width", "height", "extension"},
                        "id_type = ?", new String[]{id}, null, null, null, "1");
            }

            @Override
            public ImageResolution load(Cursor cursor) {
                if (!cursor.moveToNext()) {
                    return null;
                }
                // Width and height are read as ints, the other columns as strings, in the
                // ImageResolution constructor's order.
                return new ImageResolution(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
                        cursor.getString(4));
            }
        });
    }
}
