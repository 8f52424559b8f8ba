/*
 * Saves and loads the languages offered for a country in the languages table. saveLanguages
 * inserts a list tagged with its country_iso inside one transaction. getLanguages selects rows by
 * country_iso and rebuilds Language objects, and clear removes every row. Reads go through
 * DatabaseOperationWrapper, so a failing query yields an empty list instead of an exception.
 */
package pt.rocket.view.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.objects.Language;

public class LanguagesTableHelper {

    private static final String TAG = LanguagesTableHelper.class.getSimpleName();

    /**
     * stores the provided languages in the database
     * 
     * @param countryCode
     * @param languages
     */
    public static void saveLanguages(final String countryCode, final List<Language> languages) {
        DatabaseOperationWrapper.executeNotCriticalOperationInTransaction(new DatabaseOperationWrapper.WriteOperation() {
            @Override
            public void execute(SQLiteDatabase database) {
                for (Language language : languages) {
                    // code is the table's primary key, so a language whose code is already stored,
                    // even under another country, is skipped without error. Saving the same code
                    // for two countries keeps only the first country's row.
                    database.insertWithOnConflict("languages", null, getContentValues(countryCode, language),
                            SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        });
    }

    /**
     * @param country_iso Country ISO
     * @return a collection with the languages for a certain country
     */
    public static ArrayList<Language> getLanguages(final String country_iso) {
        // Passes null for filterDefault; the two-argument form returns the same rows whatever that
        // value is.
        return getLanguages(country_iso, null);
    }

    /**
     * 
     * 
     * @param country_iso Country ISO
     * @param filterDefault not used by the query
     * @return a collection with the languages for a certain country
     */
    public static ArrayList<Language> getLanguages(final String country_iso, final Boolean filterDefault) {
        final SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        return DatabaseOperationWrapper.executeNotCriticalOperation(new DatabaseOperationWrapper.ReadOperation<ArrayList<Language>>(
                new ArrayList<Language>()) {
            @Override
            public Cursor query() {
                // An empty list comes back both when the country has no rows and when the query
                // throws, so callers cannot tell these apart.
                String[] args = new String[] { country_iso };
                return getLanguagesQuery(db, "country_iso =? ", args);
            }

            @Override
            public ArrayList<Language> load(Cursor cursor) {
                ArrayList<Language> result = new ArrayList<Language>();
                while (cursor.moveToNext()) {
                    Language language = readLanguage(cursor);
                    result.add(language);
                }
                return result;
            }
        });
    }

    private static Cursor getLanguagesQuery(SQLiteDatabase database, String selection, String[] selectionArgs) {
        // This column order fixes the indexes readLanguage reads: 0 is code, 1 is name, 2 is
        // isDefault.
        return database.query("languages", new String[] { "code", "name", "isDefault" }, selection, selectionArgs, null, null, null);
    }

    private static Language readLanguage(Cursor cursor) {
        String code = cursor.getString(0);
        String name = cursor.getString(1);
        // Only a stored 1 counts as default; 0 or any other number gives false.
        boolean isDefault = cursor.getInt(2) == 1;
        return new Language(code, name, isDefault);
    }

    private static ContentValues getContentValues(String country_iso, Language language) {
        ContentValues values = new ContentValues();
        values.put("code", language.getCode());
        values.put("name", language.getName());
        // Stored as 1 or 0 to match the == 1 test in readLanguage.
        values.put("isDefault", Integer.valueOf(language.isDefault() ? 1 : 0));
        values.put("country_iso", country_iso);
        return values;
    }

    public static void clear() {
        // Deletes the rows of every country, not just one.
        SQLiteDatabase db = DarwinDatabaseHelper.getInstance().getReadableDatabase();
        db.delete("languages", null, null);
    }
}
