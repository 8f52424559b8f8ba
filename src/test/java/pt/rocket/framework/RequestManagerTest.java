/*
 * Sends CustomerLoginRequest through RequestRunner to StubServer on AppDriver.PORT and checks the
 * callback's outcome, the error code and the response each request keeps. It covers an accepted
 * login, a refused password, a second server answering 503, and no server at all.
 */
package pt.rocket.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.requests.CustomerLoginRequest;
import pt.rocket.view.AppDriver;
import pt.rocket.view.app.CustomApplication;
import stubserver.StubServer;

/** A login request through RequestManager and BaseRequest to the stub server and back to its callback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestManagerTest {
    /**
     * Set to null once stopped inside a test, so tearDown does not stop it twice.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(AppDriver.PORT);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Puts the form fields as ContentValues under "form_data".
     */
    private static Bundle login(String email, String password) {
        ContentValues values = new ContentValues();
        values.put("LoginForm[email]", email);
        values.put("LoginForm[password]", password);
        Bundle bundle = new Bundle();
        bundle.putParcelable("form_data", values);
        return bundle;
    }

    @Test
    public void loginReachesServerAndComesBack() throws Exception {
        CustomerLoginRequest request = new CustomerLoginRequest();
        // A successful login also sets the screen name on the static CustomApplication.CUSTOMER.
        assertTrue(RequestRunner.run(request, login("ana@example.com", "secret1")).success);
        assertEquals(ErrorCode.NO_ERROR, request.getErrorCode());
        assertEquals("anashop", request.getResponse().getScreenName());
        assertEquals("anashop", CustomApplication.CUSTOMER.getScreenName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusedLoginNetworkAndMaintenanceErrors() throws Exception {
        // refused: error callback with the server's message
        CustomerLoginRequest refused = new CustomerLoginRequest();
        assertFalse(RequestRunner.run(refused, login("ana@example.com", "wrong")).success);
        assertEquals(ErrorCode.REQUEST_ERROR, refused.getErrorCode());
        // Server messages come back as a map from field to a list of messages; the cast is
        // unchecked.
        HashMap<String, List<String>> messages = (HashMap<String, List<String>>) refused.getResponseBundle()
                .getSerializable("responseerrormessage");
        assertEquals("Wrong e-mail or password", messages.get("error").get(0));

        // a server answering 503 is in maintenance
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        busy.createContext("/", ex -> {
            // A length of −1 sends the 503 with no body.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        busy.start();
        Bundle params = login("ana@example.com", "secret1");
        params.putString("host", "http://localhost:8081/mobapi/");
        CustomerLoginRequest maintenance = new CustomerLoginRequest();
        // The finally block frees port 8081 even when the assertion fails.
        try {
            assertFalse(RequestRunner.run(maintenance, params).success);
        } finally {
            busy.stop(0);
        }
        assertEquals(ErrorCode.SERVER_IN_MAINTENANCE, maintenance.getErrorCode());

        // no server: the network error code
        server.stop();
        server = null;
        CustomerLoginRequest offline = new CustomerLoginRequest();
        assertFalse(RequestRunner.run(offline, login("ana@example.com", "secret1")).success);
        assertEquals(ErrorCode.NO_NETWORK, offline.getErrorCode());
        assertEquals(ErrorCode.NO_NETWORK, offline.getResponseBundle().getSerializable("error"));
    }
}
