// Stand-in for the push SDK's PressionDao, which no registry serves: writes the pressure configuration and the
// message display history that InAppStore reads.
package com.ad4screen.sdk.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ad4screen.sdk.service.modules.inapp.MessageHistoryEntry;
import com.ad4screen.sdk.service.modules.inapp.PressureConfig;

import java.util.Date;
import java.util.List;

public class PressionDao
{
    private final InAppStore.Db db;

    public PressionDao(Context context)
    {
        db = new InAppStore.Db(context);
    }

    /**
     * Records {@code date} as the start of the history kept for this type: older displays of the type are dropped.
     */
    public void recordDate(Date date, String type)
    {
        SQLiteDatabase w = db.getWritableDatabase();
        String[] args = {type, String.valueOf(date.getTime())};
        w.beginTransaction();
        try
        {
            w.delete("history_tag", "history_id IN (SELECT _id FROM history WHERE type = ? AND date < ?)", args);
            w.delete("history", "type = ? AND date < ?", args);
            w.setTransactionSuccessful();
        }
        finally
        {
            w.endTransaction();
        }
    }

    public void addHistory(List<MessageHistoryEntry> entries)
    {
        SQLiteDatabase w = db.getWritableDatabase();
        w.beginTransaction();
        try
        {
            for (MessageHistoryEntry entry : entries)
            {
                ContentValues display = new ContentValues();
                display.put("type", entry.getType());
                display.put("date", entry.getDate().getTime());
                long id = w.insertOrThrow("history", null, display);
                for (String tag : entry.getActivities())
                {
                    ContentValues tagged = new ContentValues();
                    tagged.put("history_id", id);
                    tagged.put("tag", tag);
                    w.insertOrThrow("history_tag", null, tagged);
                }
            }
            w.setTransactionSuccessful();
        }
        finally
        {
            w.endTransaction();
        }
    }

    /**
     * Replaces the activity's pressure configuration.
     */
    public void savePressure(PressureConfig config)
    {
        ContentValues values = new ContentValues();
        values.put("activity", config.getActivity());
        values.put("outapp_pressure", config.getOutAppPressure());
        values.put("outapp_period", config.getOutAppPressurePeriod());
        values.put("outapp_total", config.getOutAppTotal());
        values.put("inapp_pressure", config.getInAppPressure());
        values.put("inapp_period", config.getInAppPressurePeriod());
        db.getWritableDatabase().insertWithOnConflict("pressure", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
