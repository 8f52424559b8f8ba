/*
 * Caches teasers in the "teasers" table. saveTeasers writes each teaser inside the wrapper's
 * transaction, and loadTeasers reads the rows back in table order. The type is stored as the
 * enum's ordinal and mapped back through Teaser.Type.values(), so reordering that enum changes the
 * meaning of stored rows.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Iterator;

import pt.rocket.view.objects.Teaser;

public class TeasersTableHelper {
    
    private static final String TAG = TeasersTableHelper.class.getSimpleName();

    public static void saveTeasers(final ArrayList<Teaser> teasers) {
		DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(
			new DatabaseOperationWrapper.WriteOperation() {
				@Override
				public void execute(SQLiteDatabase db) {
					TeasersTableHelper.saveTeasers(db, teasers);
				}
			}
		);
    }
    
    /**
     * A null list is a no-op. The method uses the caller's handle, so its inserts join any
     * transaction the caller holds.
     */
    public static void saveTeasers(SQLiteDatabase db, ArrayList<Teaser> teasers) {
        
        if (teasers != null) {
            Iterator<Teaser> it = teasers.iterator();
            
            while (it.hasNext()) {
                saveTeaser(db, it.next());
            }
        }
    }
    
    private static void saveTeaser(SQLiteDatabase db, Teaser teaser) {
        
        ContentValues cv = getContentValues(teaser);
        
        // With CONFLICT_IGNORE, a teaser row that a table constraint rejects is skipped, and the
        // stored one is kept.
        db.insertWithOnConflict("teasers", null , cv, SQLiteDatabase.CONFLICT_IGNORE);
    }
    
    public static ArrayList<Teaser> getTeasers() {
        return loadTeasers();
    }
    
    public static ArrayList<Teaser> loadTeasers() {
		final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		return DatabaseOperationWrapper.executeNotCriticalOperation(
			new DatabaseOperationWrapper.ReadOperation<ArrayList<Teaser>>(new ArrayList<Teaser>()) {
				@Override
				public Cursor query() {
					String[] colums = new String[] {
													"id",
													"image_url", 
													"type", 
													"url",
													"image_tablet_url",
													"teaser_name"
					};

					return db.query("teasers", colums, null, null, null, null, null);
				}

				@Override
				public ArrayList<Teaser> load(Cursor c) {
					ArrayList<Teaser> teasers = new ArrayList<Teaser>();
					
					// This is the offset of image_url in the column list; type, url,
					// image_tablet_url and teaser_name follow at +1 through +4, so imageUrlColumn + 2
					// reads url at index 3.
					int imageUrlColumn = 1;
					while(c.moveToNext()) {
						Teaser teaser = new Teaser();

						teaser.setImageUrl(c.getString(imageUrlColumn));
						teaser.setUrl(c.getString(imageUrlColumn + 2));
						// The type comes back as a string and is parsed; for example, "2" selects
						// values()[2]. A non-numeric or out-of-range value throws.
						int type = Integer.parseInt(c.getString(imageUrlColumn + 1));
						teaser.setType(Teaser.Type.values()[type]);
						teaser.setImageTabletUrl(c.getString(imageUrlColumn + 3));
						teaser.setTeaserName(c.getString(imageUrlColumn + 4));

						teasers.add(teaser);
					}
					
					return teasers;
				}
			}
		);
    }
    
    private static ContentValues getContentValues(Teaser teaser) {
        
        ContentValues cv = new ContentValues();
        cv.put("image_url", teaser.getImageUrl());
        cv.put("type", teaser.getType().ordinal());
        cv.put("url", teaser.getUrl());
        cv.put("image_tablet_url", teaser.getImageTabletUrl());
        cv.put("teaser_name", teaser.getTeaserName());

        return cv;
    }
    
    /**
     * Works on the caller's handle; the no-argument clear fetches its own handle.
     */
    public static void clear(SQLiteDatabase db) {
        Log.i(TAG, "codedb deleting table teasers");
        db.delete("teasers", null, null);
    }
	
	public static void clear() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		db.delete("teasers", null, null);
	}
}
