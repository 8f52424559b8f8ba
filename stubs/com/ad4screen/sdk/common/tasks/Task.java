// Stand-in for the push SDK's Task, which no registry serves: a web service request run by the TaskScheduler. run()
// asks prepare(), sends getPostData() to getUrl() (GET when null, POST otherwise) and hands the body to onSuccess or
// the failure to onError; a server error interrupts the service named by getRequestType().
package com.ad4screen.sdk.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.ad4screen.sdk.webservice.WebserviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public abstract class Task implements Runnable
{
    protected Context context;

    protected DeviceInfo deviceInfo;

    private final Map<String, String> headers = new HashMap<String, String>();

    private int timeoutMillis;

    public Task(Context context)
    {
        this.context = context;
        this.deviceInfo = new DeviceInfo(context);
    }

    /**
     * @return false to skip the request
     */
    protected abstract boolean prepare();

    /**
     * @return the name of the web service called, one of {@link WebserviceManager.Service}
     */
    protected abstract String getRequestType();

    /**
     * @return the request body, or null for a GET
     */
    protected abstract String getPostData();

    protected abstract String getUrl();

    protected abstract void onSuccess(String result);

    protected abstract void onError(Throwable exception);

    public abstract String getClassKey();

    /**
     * Combines this waiting task with a newly scheduled one of the same class key.
     *
     * @return the task to keep in the queue
     */
    public abstract Task merge(Task newTask);

    protected void setupHeaders()
    {
        headers.put("Accept", "application/json");
        if (getPostData() != null)
        {
            headers.put("Content-Type", "application/json; charset=utf-8");
        }
    }

    protected void setupConnection()
    {
        timeoutMillis = 15000;
    }

    @Override
    public void run()
    {
        if (!prepare())
        {
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            String postData = getPostData();
            if (postData != null)
            {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(postData.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 500)
            {
                WebserviceManager.getInstance(context).interrupt(WebserviceManager.Service.valueOf(getRequestType()));
            }
            if (status < 200 || status >= 300)
            {
                throw new IOException("HTTP " + status + " from " + getRequestType());
            }
            onSuccess(read(connection.getInputStream()));
        }
        catch (Exception e)
        {
            onError(e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in)
    {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return body;
    }

    /**
     * The device's identity with the SDK's servers.
     */
    public static class DeviceInfo
    {
        private final SharedPreferences prefs;

        DeviceInfo(Context context)
        {
            prefs = context.getSharedPreferences("com.ad4screen.sdk.device", Context.MODE_PRIVATE);
        }

        /**
         * @return the id the servers gave this device, or null before it has one
         */
        public String getSharedId()
        {
            return prefs.getString("sharedId", null);
        }
    }
}
