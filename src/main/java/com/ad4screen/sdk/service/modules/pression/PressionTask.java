/*
 * Fetches pressure settings from the message tags webservice. On success it records reference
 * dates and hands the parsed response to PressionParser, which stores it through a PressionDao.
 * prepare runs the request only when the service is available and a shared id exists, and a parse
 * failure is only logged.
 */
package com.ad4screen.sdk.service.modules.pression;

import android.content.Context;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.common.tasks.Task;
import com.ad4screen.sdk.provider.PressionDao;
import com.ad4screen.sdk.webservice.WebserviceManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the pression values and the push history sent by the Webservice
 */
public class PressionTask extends Task
{
	/**
	 * Key returned by getClassKey to identify this task type.
	 */
	private final String className = "com.ad4screen.sdk.service.modules.common.PressionTask";

	public PressionTask(Context ctx)
	{
		super(ctx);
	}

	@Override
	protected boolean prepare()
	{
		setupHeaders();
		setupConnection();
		// Returning false skips the request while the service is marked as interrupted, and
		// onSuccess clears that mark.
		if (!WebserviceManager.getInstance(context).isAvailable(WebserviceManager.Service.MessageTagsWebservice))
		{
			Log.debug("Service interruption on PressionTask");
			return false;
		}
		// Without a shared id, the task is skipped.
		if (deviceInfo.getSharedId() == null)
		{
			Log.warn("ConfigurationTask|No sharedId, skipping configuration");
			return false;
		}
		return true;
	}

	@Override
	protected String getRequestType()
	{
		return WebserviceManager.Service.MessageTagsWebservice.toString();
	}

	@Override
	protected String getPostData()
	{
		return null;
	}

	@Override
	protected String getUrl()
	{
		return WebserviceManager.getInstance(context).getUrl(WebserviceManager.Service.MessageTagsWebservice);
	}

	@Override
	protected void onSuccess(String result)
	{
		WebserviceManager.getInstance(context).resetInterruption(WebserviceManager.Service.MessageTagsWebservice);

		try
		{
			JSONObject pressionObj = new JSONObject(result);
			PressionParser parser = new PressionParser();
			PressionDao dao = new PressionDao(context);
			// Dates are recorded before parsing, so they are stored even if the response then
			// fails to parse.
			recordDates(dao);
			parser.parse(dao, pressionObj);
		}
		catch (JSONException e)
		{
			Log.internal("Accengage|Could not parse server response", e);
		}
	}


	/**
	 * Computes reference dates per message type and records them in a dao
	 */
	private void recordDates(PressionDao dao)
	{
		// 90 days ago (90*24*3600*1000 = 7776000000) for INAPP and ALERT
		Date ninetyDaysAgo = new Date(new Date().getTime() - 7776000000L);
		dao.recordDate(ninetyDaysAgo, "INAPP");
		dao.recordDate(ninetyDaysAgo, "ALERT");
		// Today for push
		dao.recordDate(new Date(), "PUSH");
	}

	@Override
	protected void onError(Throwable exception)
	{
		Log.internal("PressionTask|Pression configuration failed", exception);
	}

	@Override
	public String getClassKey()
	{
		return className;
	}

	@Override
	public Task merge(Task newTasks)
	{
		// Always returns this instance, so the state of the incoming task is ignored.
		return this;
	}
}
