/*
 * Keeps a short recent-search history in "search_suggestions", capped at MAX_SUGGESTIONS_ENTRIES
 * rows. saveSearchSuggestion first checks whether the text is already stored. A new text evicts
 * the lowest-id row once the cap is reached, and a repeated text is deleted so it can be inserted
 * again as a fresh row. getSearchSuggestions returns the rows ordered by id, highest first, as
 * RECENT suggestions, so recency rests on id growing with each insert.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import pt.rocket.view.objects.SearchSuggestion;
import pt.rocket.view.objects.SearchSuggestion.PopularSuggestions;
import pt.rocket.view.objects.SearchSuggestion.SuggestionType;

public class SearchSuggestionsTableHelper {
	
	private final static String TAG = SearchSuggestionsTableHelper.class.getSimpleName();
	
	/**
	 * When five rows exist, saving a sixth distinct text first removes the oldest one.
	 */
	private static final int MAX_SUGGESTIONS_ENTRIES = 5;

	public static void saveSearchSuggestion(String searchResult) {
		SQLiteDatabase db = null;
        //Shuld first check if values exist in other case you eill be fill you tabble with duplicated values
        boolean exist = verifyIfExist(searchResult);
        // Example: stored "a" through "e" with ids 1 to 5. Saving "f" finds a count of 5, which is
        // at least 5, so "a" is removed and "f" is inserted. Saving "c" instead deletes "c" and
        // inserts it again, which moves it to the top of the list while the count stays at 5.
        if(!exist){
            int currentSuggestionsNumber = getSearchSuggestionsEntriesCount();
            if (currentSuggestionsNumber >= MAX_SUGGESTIONS_ENTRIES) {
                removeOldestEntry();
            }
        } else {
            //Just update the time in a new Row id
            removeSearchSuggestion(searchResult);
        }

        db = DarwinDatabaseHelper.getInstance().getWritableDatabase();

        ContentValues cv = getContentValues(searchResult);

        db.insertWithOnConflict("search_suggestions", null , cv, SQLiteDatabase.CONFLICT_IGNORE);

        db.close();
	}

    /**
     * The SQL match on result decides which rows come back, and equalsIgnoreCase on the first row
     * then sets the answer.
     */
    private static boolean verifyIfExist(String searchText){
        boolean results = false;
        String selecttion = "result =?";
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
        Cursor c = getSearchSuggestionQuery(db, selecttion, new String[]{searchText} );
        if(c != null && c.getCount() > 0){
            c.moveToFirst();
            results = searchText.equalsIgnoreCase(c.getString(1));
            Log.i(TAG, "SQL RESULT: "+c.getString(1) + " result is : "+results);
        }
        if(c != null) {
            c.close();
        }
        db.close();
        return results;
    }
	
	/**
	 * Fetches every row and returns the cursor's count; a null or empty cursor gives 0.
	 */
	private static int getSearchSuggestionsEntriesCount() {
        int resultNumber = 0;
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
		
		Cursor c = getSearchSuggestionQuery(db, null, null);

        if(c != null && c.getCount() > 0){
            c.moveToFirst();
            resultNumber = c.getCount();
            Log.i(TAG, "SQL RESULT: "+resultNumber);
        }
        if(c != null) {
            c.close();
        }
        db.close();

        return resultNumber;
	}
	
	/**
	 * The lowest id is treated as the oldest entry. The delete goes by result text, so every row
	 * holding that text is removed.
	 */
	private static void removeOldestEntry() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();
		
		String orderBy = "id ASC";
		String limit = "1";
		Cursor c = getSearchSuggestionQuery(db, null, null, orderBy, limit);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			String searchResult = readSearchSuggestion(c);
			db.delete("search_suggestions", "result=?", new String[]{searchResult} );
		}
		if (c != null) {
			c.close();
		}
		
		db.close();
	}

    private static void removeSearchSuggestion(String searchResult){
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getWritableDatabase();

        db.delete("search_suggestions", "result=?", new String[]{searchResult});

        db.close();
    }
	
	/**
	 * Sorting by id DESC puts the newest entries first. Each row becomes a PopularSuggestions of
	 * type RECENT, with an empty second argument to setName.
	 */
	public static ArrayList<SearchSuggestion.Suggestions> getSearchSuggestions() {

		final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();

        return DatabaseOperationWrapper.executeNotCriticalOperation(
            new DatabaseOperationWrapper.ReadOperation<ArrayList<SearchSuggestion.Suggestions>>(new ArrayList<SearchSuggestion.Suggestions>()) {
                @Override
                public Cursor query() {
                    String orderBy = "id DESC";

                    return getSearchSuggestionQuery(db, null, null, orderBy);
                }

                @Override
                public ArrayList<SearchSuggestion.Suggestions> load(Cursor cursor) {
                    ArrayList<SearchSuggestion.Suggestions> suggestionsList = new ArrayList<SearchSuggestion.Suggestions>();

                    while(cursor.moveToNext()) {
                        PopularSuggestions suggestion = new PopularSuggestions();

                        String searchResult = readSearchSuggestion(cursor);

                        suggestion.setName(searchResult, "");
                        suggestion.setType(SuggestionType.RECENT);
                        suggestionsList.add(suggestion);
                    }

                    return suggestionsList;
                }
            }
        );
	}
	
	/**
	 * The three overloads differ only in whether they pass orderBy and limit. All of them return
	 * id at column 0 and result at column 1, which readSearchSuggestion depends on.
	 */
	private static Cursor getSearchSuggestionQuery(SQLiteDatabase db, String selection, String[] selectionArgs) {
        String[] columns = new String[]{"id", "result"};

        return db.query("search_suggestions", columns, selection, selectionArgs, null, null, null);
	}
	
	private static Cursor getSearchSuggestionQuery(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
        String[] columns = new String[]{"id", "result"};

        return db.query( "search_suggestions", columns, selection, selectionArgs, null, null, orderBy);
    }
	
	private static Cursor getSearchSuggestionQuery(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy, String limit) {
        String[] columns = new String[]{ "id", "result"};

        return db.query( "search_suggestions", columns, selection, selectionArgs, null, null, orderBy, limit);
    }
	
	private static String readSearchSuggestion(Cursor cursor) {
        return cursor.getString(1);
    }
	
	private static ContentValues getContentValues(String searchResult) {
        ContentValues cv = new ContentValues();

        cv.put("result", searchResult);
        return cv;
    }
	
	public static void clear() {
		SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
		
		db.delete("search_suggestions", null, null);
	}
}
