/*
 * Runs PressionTask against a local HttpServer that serves a fixed per-tag pressure body, then
 * reads what InAppStore kept. setUp points the app's meta-data entry for MessageTagsWebservice at
 * that server. A sharedId in the device preferences must be present before any request is made,
 * and tearDown stops the server after each test.
 */
package com.ad4screen.sdk.service.modules.pression;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.ad4screen.sdk.provider.InAppStore;
import com.ad4screen.sdk.provider.PressionDao;
import com.ad4screen.sdk.service.modules.inapp.MessageHistoryEntry;
import com.ad4screen.sdk.service.modules.inapp.TagCapping;
import com.ad4screen.sdk.webservice.WebserviceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PressionTaskTest {
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once, so the push start in the body and the history dates share one base.
     */
    private final long now = System.currentTimeMillis();
    private HttpServer server;
    private int requests;

    @Before
    public void setUp() throws Exception {
        // shoes has an outapp pressure of 3 over 86400 s, a total of 5, and pushes from one hour
        // ago (now in seconds minus 3600) at offsets 0 and 60. Its inapp pressure is 2 over 3600
        // s; bags gives an inapp pressure without a period.
        final byte[] body = ("{'shoes': {'outapp': {'pressure': 3, 'pressurePeriod': 86400, 'total': 5,"
                + " 'push': {'start': " + (now / 1000 - 3600) + ", 'list': [0, 60]}},"
                + " 'inapp': {'pressure': 2, 'pressurePeriod': 3600}},"
                + " 'bags': {'inapp': {'pressure': 4}}}").getBytes("UTF-8");
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pressure", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counts the requests that reach the server, so the tests can check how many were
                // made.
                requests++;
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        ApplicationInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // Meta-data can be null on the package info, so a Bundle is created before the URL is put
        // in.
        app.metaData = app.metaData == null ? new Bundle() : app.metaData;
        app.metaData.putString("com.ad4screen.sdk.webservice.MessageTagsWebservice",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/pressure");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void sharedId() {
        context.getSharedPreferences("com.ad4screen.sdk.device", Context.MODE_PRIVATE).edit().putString("sharedId", "dev-1").commit();
    }

    private void history(String type, long date) {
        new PressionDao(context).addHistory(Arrays.asList(new MessageHistoryEntry("shoes", new Date(date), type)));
    }

    @Test
    public void fetchedPressureIsStoredPerTagWithPushHistory() {
        sharedId();
        // An in-app display at 100 days and one at 10 days, to see which survives; the push a
        // minute ago is to be replaced.
        history("INAPP", now - 100 * DAY);
        history("INAPP", now - 10 * DAY);
        history("PUSH", now - 60000);
        new PressionTask(context).run();

        assertEquals(1, requests);
        InAppStore store = new InAppStore(context);
        TagCapping shoes = store.getTagCapping("shoes");
        assertEquals(Arrays.asList(86400L, 3L, 3L, 3600L, 2L), Arrays.asList(shoes.getAlarmPeriod(), (long) shoes.getAlarmMaxCount(),
                (long) shoes.getAlarmCount(), shoes.getInAppPeriod(), (long) shoes.getInAppMaxCount()));
        // A pressure without its period is not applied.
        assertEquals(1, store.countTagCappings("bags"));
        assertEquals(0, store.getTagCapping("bags").getInAppMaxCount());
        // Push history is replaced by the server's list; in-app history older than 90 days is dropped.
        assertEquals(2, store.countDisplaysForTag(new Date(now - 2 * 3600000L), new Date(now), "PUSH", "shoes"));
        // Only the in-app display from 10 days ago remains.
        assertEquals(1, store.countDisplays(new Date(0), new Date(now), "INAPP"));
    }

    @Test
    public void noRequestWithoutSharedIdOrWhileInterrupted() {
        // This run has no sharedId; the second is made while the webservice is interrupted.
        // Neither reaches the server or stores a capping.
        new PressionTask(context).run();
        sharedId();
        WebserviceManager.getInstance(context).interrupt(WebserviceManager.Service.MessageTagsWebservice);
        new PressionTask(context).run();
        assertEquals(0, requests);
        assertEquals(0, new InAppStore(context).countTagCappings("shoes"));
    }
}
