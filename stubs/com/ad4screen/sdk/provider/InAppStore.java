// Stand-in for the push SDK's InAppStore, which no registry serves: reads the message display history and the
// per-tag cappings that PressionDao stores in the SDK's SQLite database.
package com.ad4screen.sdk.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ad4screen.sdk.service.modules.inapp.TagCapping;

import java.util.Date;

public class InAppStore
{
    private final Db db;

    public InAppStore(Context context)
    {
        db = new Db(context);
    }

    /**
     * @return the displays of this type ("PUSH", "ALERT", "INAPP") from {@code from} to {@code to}, both included
     */
    public int countDisplays(Date from, Date to, String type)
    {
        return (int) DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT COUNT(*) FROM history WHERE type = ? AND date BETWEEN ? AND ?",
                new String[] {type, String.valueOf(from.getTime()), String.valueOf(to.getTime())});
    }

    /**
     * @return the displays of this type counted for the tag, from {@code from} to {@code to}, both included
     */
    public int countDisplaysForTag(Date from, Date to, String type, String tag)
    {
        return (int) DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT COUNT(*) FROM history h JOIN history_tag t ON t.history_id = h._id"
                        + " WHERE h.type = ? AND t.tag = ? AND h.date BETWEEN ? AND ?",
                new String[] {type, tag, String.valueOf(from.getTime()), String.valueOf(to.getTime())});
    }

    /**
     * @return the number of cappings stored for the tag, 0 or 1
     */
    public long countTagCappings(String tag)
    {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "pressure", "activity = ?", new String[] {tag});
    }

    /**
     * @return the tag's capping, or null if none is stored
     */
    public TagCapping getTagCapping(String tag)
    {
        Cursor c = db.getReadableDatabase().query("pressure", new String[] {"outapp_period", "outapp_pressure",
                "outapp_total", "inapp_period", "inapp_pressure"}, "activity = ?", new String[] {tag}, null, null, null);
        try
        {
            return c.moveToFirst() ? new TagCapping(tag, c.getLong(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getInt(4)) : null;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * The SDK's database: the display history with the tags of each display, and the pressure per activity (tag).
     */
    static final class Db extends SQLiteOpenHelper
    {
        Db(Context context)
        {
            super(context, "com.ad4screen.sdk.pressure.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, date INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE history_tag (history_id INTEGER NOT NULL, tag TEXT NOT NULL)");
            db.execSQL("CREATE TABLE pressure (activity TEXT PRIMARY KEY, outapp_pressure INTEGER, outapp_period INTEGER,"
                    + " outapp_total INTEGER, inapp_pressure INTEGER, inapp_period INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
