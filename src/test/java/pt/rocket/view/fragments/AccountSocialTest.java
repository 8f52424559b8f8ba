/*
 * Covers Facebook and Google sign-in from the login screen, which each test reaches through
 * settings with launch index 1 while logged out. The two sign-in helpers consume the intent the
 * app started and return a result to the app the way the SDK flow would. After that, a new person
 * goes through the username dialog (usernameDialog, then chooseUsername) until the server accepts
 * a name. Each test ends on MY_ACCOUNT_INFO and checks the information-bar message, the stored
 * customer or the names shown.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;

/**
 * Facebook and Google sign-in and social registration (Eastvale offers both). The sign-in services
 * are the served SDKs; the person signing in is given to them as they would report it: Facebook's
 * login result and Graph answers (FakeFacebookGraph), Google's sign-in activity result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSocialTest {
    /**
     * Each test method gets its own driver, because JUnit builds a new instance per test.
     */
    private final AppDriver app = new AppDriver();
    private final AccountSteps steps = new AccountSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        app.launchToHome(1);
        // Settings and then the account section lead to LOGIN when nobody is logged in, which is
        // where both sign-in buttons are.
        steps.openSettings();
        app.click(R.id.account_section);
        app.waitFor("LOGIN");
    }

    @After
    public void tearDown() {
        // Stops what setUp started, even when a test fails.
        app.stop();
    }

    /** Taps the Facebook button; the SDK's login activity reports this person as signed in. */
    private void facebookSignIn(String person) {
        app.click(R.id.fsign_in_button);
        // The Facebook button starts the SDK's activity for a result; the next line takes the same
        // start off the plain started-activity queue as well.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        // Sets the profile that the Graph answers will return for the signed-in user, given as
        // JSON.
        FakeFacebookGraph.signIn(person);
        // The token carries the email and public_profile permissions, both granted and none
        // declined, and it goes to whatever screen top() returns as its login callback.
        AccessToken token = new AccessToken("fb-token", "fb1000000000000", "fb-user", Arrays.asList("email", "public_profile"),
                null, null, null, null, null);
        ((com.facebook.FacebookCallback<LoginResult>) app.top()).onSuccess(new LoginResult(token,
                new HashSet<>(Arrays.asList("email", "public_profile")), Collections.<String>emptySet()));
        // Lets the app's follow-up work after the callback run, such as the profile request and
        // the server call.
        app.idle();
    }

    /** Taps the Google button; the sign-in activity returns this account. */
    private void googleSignIn(String accountJson) throws Exception {
        app.click(R.id.gsign_in_button);
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(started);
        // The account built from the JSON goes in the extra under the key "googleSignInAccount"
        // and is delivered as an OK result for the intent the app started.
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(accountJson));
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        app.idle();
    }

    /**
     * Polls for a showing dialog with a text field, so it also picks up a dialog the app opens
     * again after rejecting a name.
     */
    private Dialog usernameDialog() {
        assertTrue(app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.form_edit_text_value) != null));
        return ShadowDialog.getLatestDialog();
    }

    private void chooseUsername(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.form_edit_text_value)).setText(name);
        dialog.findViewById(R.id.ok_button).performClick();
        app.idle();
    }

    /** A new person signs in with Facebook, picks a taken username, is asked again, registers. */
    @Test
    public void facebookNewPersonRegistersWithUsername() {
        // The e-mail belongs to no account, so the server asks for a username.
        facebookSignIn("{\"id\":\"fb-dana\",\"email\":\"dana@example.com\",\"first_name\":\"Dana\",\"last_name\":\"Lind\",\"gender\":\"female\"}");
        Dialog first = usernameDialog();
        assertEquals("Choose a username for Marketplace", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // This name is already taken, so the server refuses it and the app opens a new dialog.
        chooseUsername(first, "benstore");

        // Waits for a dialog other than the first, so usernameDialog cannot return the one just
        // dismissed.
        assertTrue(app.until(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = usernameDialog();
        assertEquals("This username already exists, choose another", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        chooseUsername(dialog, "danashop");

        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("Welcome to Marketplace", steps.message());
        // The stored screen name is the second, accepted choice.
        assertEquals("danashop", CustomApplication.CUSTOMER.getScreenName());
        assertEquals("Dana", steps.text(R.id.my_account_first_name_value));
    }

    /** Facebook with the e-mail of an existing account: linked to it, with the server's notice on screen. */
    @Test
    public void facebookWithEmailOfExistingAccountSignsIntoIt() {
        facebookSignIn("{\"id\":\"fb-ana\",\"email\":\"ana@example.com\",\"first_name\":\"Ana\",\"last_name\":\"Reis\",\"gender\":\"female\"}");
        // Even for a matching e-mail a username is asked first; the server then signs into the
        // existing account and its notice names that account's username.
        chooseUsername(usernameDialog(), "ana2");
        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("An account already exists for anashop", steps.message());
        assertEquals("Ana", steps.text(R.id.my_account_first_name_value));
    }

    /** Google: a linked account signs straight in. */
    @Test
    public void googleLinkedAccountSignsIn() throws Exception {
        // This Google id is already linked, so no username dialog appears.
        googleSignIn("{\"id\":\"g-ben\",\"email\":\"ben@example.com\",\"displayName\":\"Ben Moss\",\"expirationTime\":\"9999999999\","
                + "\"obfuscatedIdentifier\":\"g-ben\",\"grantedScopes\":[\"email\"]}");
        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("Welcome to Marketplace", steps.message());
        assertEquals("Ben", steps.text(R.id.my_account_first_name_value));
    }

    /** Google from the registration screen: a new person picks a username and registers with the Google picture. */
    @Test
    public void googleNewPersonRegistersFromSignUp() throws Exception {
        // Starting from the registration screen shows that the Google button there leads to the
        // same flow.
        app.click(R.id.signup);
        app.waitFor("REGISTRATION");
        googleSignIn("{\"id\":\"g-eve\",\"email\":\"eve@example.com\",\"displayName\":\"Eve Stone\",\"expirationTime\":\"9999999999\","
                + "\"photoUrl\":\"http://localhost:8080/img/g-eve.png?sz=50\",\"obfuscatedIdentifier\":\"g-eve\",\"grantedScopes\":[\"email\"]}");
        chooseUsername(usernameDialog(), "evestone");
        // Login is confirmed before the account screen is checked.
        assertTrue(app.until(() -> CustomApplication.INSTANCE.isLoggedIn()));
        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("evestone", CustomApplication.CUSTOMER.getScreenName());
        // The display name "Eve Stone" ends up as first name Eve and last name Stone.
        assertEquals("Eve", steps.text(R.id.my_account_first_name_value));
        assertEquals("Stone", steps.text(R.id.my_account_last_name_value));
    }
}
