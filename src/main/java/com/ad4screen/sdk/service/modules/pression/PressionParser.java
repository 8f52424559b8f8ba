/*
 * Turns a server JSON object keyed by activity name into per-activity pressure limits and a push
 * display history, writing both through the given PressionDao. For each key it builds one
 * PressureConfig from the optional outapp and inapp sections and collects MessageHistoryEntry
 * records from outapp.push. It then saves the history, if any, and the config before moving to the
 * next key.
 */
package com.ad4screen.sdk.service.modules.pression;

import com.ad4screen.sdk.provider.PressionDao;
import com.ad4screen.sdk.service.modules.inapp.MessageHistoryEntry;
import com.ad4screen.sdk.service.modules.inapp.PressureConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PressionParser
{

	/**
	 * A JSONException on a malformed entry stops the loop, but configs for activities already
	 * processed stay saved in the dao.
	 */
	public void parse(PressionDao dao, JSONObject pressions) throws JSONException
	{
		Iterator<String> it = pressions.keys();

		while (it.hasNext())
		{
			String activity = it.next();
			JSONObject outapp, inapp;

			JSONObject activityPressions = pressions.getJSONObject(activity);
			List<MessageHistoryEntry> history = new ArrayList<MessageHistoryEntry>();
			PressureConfig pressureConfig = new PressureConfig(activity);

			if (!activityPressions.isNull("outapp"))
			{
				outapp = activityPressions.getJSONObject("outapp");

				if (!outapp.isNull("pressure"))
				{
					long pressure = outapp.getLong("pressure");
					// Pressure and period are stored only as a pair, so a pressure without a
					// period is read but dropped.
					if (!outapp.isNull("pressurePeriod"))
					{
						pressureConfig.setOutAppPressure(pressure);
						pressureConfig.setOutAppPressurePeriod(outapp.getLong("pressurePeriod"));
					}
				}

				long total = 0;
				if (!outapp.isNull("total"))
				{
					total = outapp.getLong("total");
				}

				if (!outapp.isNull("push"))
				{
					JSONObject push = outapp.getJSONObject("push");
					if (!push.isNull("start"))
					{
						long start = push.getLong("start");

						if (!push.isNull("list"))
						{
							JSONArray list = push.getJSONArray("list");
							// Entries listed here are subtracted from the total, so a total of 5
							// with a 2-item list stores 3.
							total -= list.length();
							for (int x = 0; x < list.length(); x++)
							{
								long offsetSeconds = list.getLong(x);
								// Offsets are seconds added to start and then converted to
								// milliseconds, so start 1000 with offset 60 gives 1060000 ms.
								Date displayDate = new Date((start + offsetSeconds) * 1000);
								MessageHistoryEntry entry = new MessageHistoryEntry(activity, displayDate, "PUSH");
								entry.setActivities(Arrays.asList(activity));
								history.add(entry);
							}
						}
					}
				}

				pressureConfig.setOutAppTotal(total);
			}

			if (!activityPressions.isNull("inapp"))
			{
				inapp = activityPressions.getJSONObject("inapp");

				if (!inapp.isNull("pressure"))
				{
					long pressure = inapp.getLong("pressure");
					if (!inapp.isNull("pressurePeriod"))
					{
						pressureConfig.setInAppPressure(pressure);
						pressureConfig.setInAppPressurePeriod(inapp.getLong("pressurePeriod"));
					}
				}
			}

			if (!history.isEmpty())
			{
				dao.addHistory(history);
			}

			// Saved for every activity, even when neither section was present.
			dao.savePressure(pressureConfig);
		}
	}
}
