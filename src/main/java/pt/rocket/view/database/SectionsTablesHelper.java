/*
 * Stores sections (name, md5 and url) in the "section" table. saveSections writes the whole list
 * in one transaction that is marked successful only after every insert; an SQLException is logged
 * instead, and endTransaction then ends the transaction without marking it successful. getSections
 * reads all rows back in table order, and clear empties the table.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.objects.Section;

public class SectionsTablesHelper {
	
    private static final String TAG = SectionsTablesHelper.class.getSimpleName();
	
	public static void saveSections(List<Section> sections) {
	    SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
	    
	    try {
	        db.beginTransaction();
	        for (Section section : sections) {
	            saveSection(db, section);
	        }
	        db.setTransactionSuccessful();
	    } catch (SQLException e) {
	        Log.e(e.getMessage());
	        e.printStackTrace();	        
	    } finally {
	        db.endTransaction();
	    }
	}
	
	/**
	 * With CONFLICT_REPLACE, a row that clashes on a table constraint replaces the stored one, so
	 * the newest data wins. The method takes the caller's handle, so it joins any transaction
	 * already open on it.
	 */
	public static void saveSection(SQLiteDatabase db, Section section) {
	    ContentValues cv = new ContentValues();
	    cv.put("name", section.getName());
	    cv.put("md5", section.getMd5());
	    cv.put("url", section.getUrl());
	    
	    db.insertWithOnConflict("section", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}



    public static List<Section> getSections() {
        // This is the index of name in the column list; md5 and url follow at +1 and +2, so those
        // three must stay in that order right after id.
        int nameColumn = 1;
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();

        Cursor cursor = db.query("section",
                new String[]{
                        "id",
                        "name",
                        "md5",
                        "url"
                },
                null, null, null, null, null);

        List<Section> sections = new ArrayList<Section>();

        while (cursor.moveToNext()) {
            String name = cursor.getString(nameColumn);
            String md5 = cursor.getString(nameColumn + 1);
            String sectionUrl = cursor.getString(nameColumn + 2);
            sections.add(new Section(name, md5, sectionUrl));
        }

        cursor.close();
        return sections;
    }
	
	public static void clear() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		db.delete("section", null, null);
	}
    
}
