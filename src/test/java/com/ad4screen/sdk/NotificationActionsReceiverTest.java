/*
 * Robolectric tests for notification click broadcasts. A click action whose payload has an id and
 * a link starts SplashScreenActivity with that payload. The test then follows the app from the
 * splash to the linked screen, checks what it shows, and checks that the notification under the
 * payload's system id is gone. Another action, a payload without an id, or no payload at all
 * starts nothing. A server is started before each test and stopped after it.
 */
package com.ad4screen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.activities.SplashScreenActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationActionsReceiverTest {
    private final AppDriver app = new AppDriver();
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        app.startServer();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void clickWithDeepLinkOpensThatScreenFromSplash() {
        app.launchToHome(0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 7 matches the "a4ssysid" put in the click payload, so the assertNull below shows
        // the click removed this notification.
        notifications.notify(7, new Notification());
        click("n-1", "WM/d/PH100");
        app.waitFor("PRODUCT_DETAILS");
        // The product name is checked as well as the screen, proving the link's product id reached
        // the details screen.
        assertTrue(app.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Aurora Smartphone X2".equals(((TextView) app.view(R.id.product_details_name)).getText().toString());
            }
        }));
        assertNull(shadowOf(notifications).getNotification(7));

        // A later notification opens its own link.
        click("n-2", "WM/c/phones");
        app.waitFor("CATALOG");
        assertTrue(app.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows("Pocket Mini Phone") && shows("Aurora Smartphone X2");
            }
        }));
        assertFalse(shows("Featherlight Laptop 13"));
    }

    /**
     * Looks through the catalog grid's descendants for any view whose text contains the given
     * string.
     */
    private boolean shows(String text) {
        ArrayList<View> found = new ArrayList<View>();
        app.view(R.id.catalog_product_grid).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Clicks a notification with this link and, as the new task it starts, follows the app from its splash. */
    private void click(String id, String link) {
        Bundle payload = new Bundle();
        payload.putString("a4sid", id);
        payload.putString("u", link);
        payload.putInt("a4ssysid", 7);
        send("com.ad4screen.sdk.notification.action.CLICK", payload);

        // Takes the intent of the next activity started, which is the one the broadcast launched.
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getBundleExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD").getString("u"));
        // The current activity is finished and the splash is built from the captured intent, so
        // the app runs the same launch path as a real tap.
        app.activity.finish();
        app.activity = Robolectric.buildActivity(SplashScreenActivity.class, opened).setup().get();
        app.follow();
    }

    @Test
    public void otherActionOrUnreadablePayloadOpensNothing() {
        // The copy constructor lets "a4sid" be added to payload without adding it to noId, so each
        // broadcast tests one missing piece.
        Bundle noId = new Bundle();
        noId.putString("u", "WM/d/PH100");
        Bundle payload = new Bundle(noId);
        payload.putString("a4sid", "n-2");
        send("com.ad4screen.sdk.notification.action.OTHER", payload);
        send("com.ad4screen.sdk.notification.action.CLICK", noId);
        send("com.ad4screen.sdk.notification.action.CLICK", null);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    private void send(String action, Bundle payload) {
        // The package limits the broadcast to this app's receivers.
        Intent click = new Intent(action).setPackage(context.getPackageName());
        if (payload != null) click.putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload);
        context.sendBroadcast(click);
        // The broadcast is delivered through the main looper, so it is idled to run the receiver
        // before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
