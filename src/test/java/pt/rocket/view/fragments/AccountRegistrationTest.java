/*
 * setUp connects the service through the steps and opens the account section from the settings, so
 * every test starts on the LOGIN screen with no one logged in. The registration test signs up a
 * new customer, then reaches validation by opening a push link as a fresh launch of the splash
 * activity. The other tests check the refusals made on the phone and the forgotten-password round
 * trip.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.activities.SplashScreenActivity;
import pt.rocket.view.app.CustomApplication;

/** Registration, validation of the account by the SMS code (with resend), forgotten password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRegistrationTest {
    private final AppDriver app = new AppDriver();
    private final AccountSteps steps = new AccountSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        app.launchToHome(0);
        steps.connectService();
        steps.openSettings();
        app.click(R.id.account_section);
        app.waitFor("LOGIN");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Sets the gender spinner to index 1 and the terms checkbox from the argument before pressing
     * sign up.
     */
    private void fillRegistration(String name, String email, String password, String password2, boolean terms) {
        steps.type(R.id.registration_username, name);
        steps.type(R.id.registration_email, email);
        steps.type(R.id.registration_password, password);
        steps.type(R.id.registration_password2, password2);
        ((Spinner) app.view(R.id.my_account_gender_value)).setSelection(1);
        ((CheckBox) app.view(R.id.registration_terms_checkbox)).setChecked(terms);
        // idle lets the selection and checkbox changes be handled before the click reads the form.
        app.idle();
        app.click(R.id.registration_signup_button);
    }

    /** A tapped push / SMS link opens the app at the link's screen, through the launcher. */
    private void openLink(String link) {
        Bundle payload = new Bundle();
        payload.putString("u", link);
        // The push payload goes under the SDK extra key, as on a real push. The new splash
        // activity replaces app.activity so that follow continues from it.
        Intent push = new Intent(app.activity, SplashScreenActivity.class).putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload);
        app.activity = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        app.follow();
    }

    /** Registers (the first e-mail is taken), then validates the account with the SMS code after a wrong one and a resend. */
    @Test
    public void registerThenValidateBySmsCode() {
        app.click(R.id.signup);
        app.waitFor("REGISTRATION");
        fillRegistration("finnshop", "ana@example.com", "secret7", "secret7", true);
        // A taken e-mail is reported as an error on the e-mail field. The customer is not logged
        // in.
        assertTrue(app.until(() -> "This e-mail is already registered".equals(
                String.valueOf(((EditText) app.view(R.id.registration_email)).getError()))));
        assertFalse(CustomApplication.INSTANCE.isLoggedIn());

        fillRegistration("finnshop", "finn@example.com", "secret7", "secret7", true);
        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("Registration complete", steps.message());
        assertEquals("finnshop", CustomApplication.CUSTOMER.getScreenName());
        // A newly registered customer is not validated yet. The link below leads to validation.
        assertFalse(CustomApplication.CUSTOMER.getIsValidated());

        openLink("WM/v");
        app.waitFor("USER_VALIDATION");
        assertTrue(app.until(() -> app.view(R.id.uservalidation_validate_button).getVisibility() == View.VISIBLE));
        // The code "9999" is refused.
        steps.type(R.id.uservalidation_codeedit, "9999");
        app.click(R.id.uservalidation_validate_button);
        assertTrue(app.until(() -> "Wrong code".equals(steps.message())));

        // Resending shows the phone container again. After that, "1234" is accepted and the
        // success view appears.
        app.click(R.id.uservalidation_resendcode);
        assertTrue(app.until(() -> app.view(R.id.uservalidation_phone_container).getVisibility() == View.VISIBLE));
        steps.type(R.id.uservalidation_codeedit, "1234");
        app.click(R.id.uservalidation_validate_button);
        assertTrue(app.until(() -> app.view(R.id.uservalidation_success_container).getVisibility() == View.VISIBLE));
        app.screen();
        assertEquals("Your Marketplace account is validated", steps.text(R.id.uservalidation_uservalidated_2));
    }

    /** Missing fields, differing passwords and unaccepted terms are refused on the phone. */
    @Test
    public void registrationChecksFieldsBeforeSending() {
        app.click(R.id.signup);
        app.waitFor("REGISTRATION");
        app.click(R.id.registration_signup_button);
        // With an empty form, the username error is the one shown on its field.
        assertEquals("Please enter a username", String.valueOf(((EditText) app.view(R.id.registration_username)).getError()));

        fillRegistration("finnshop", "finn@example.com", "secret7", "secret8", false);
        // Several problems are joined with ", " into one message. Differing passwords plus
        // unaccepted terms give "Passwords do not match, Please accept the terms".
        assertEquals("Passwords do not match, Please accept the terms", steps.message());
        assertEquals("REGISTRATION", app.top().getTag());
        assertFalse(CustomApplication.INSTANCE.isLoggedIn());
    }

    /** Forgotten password: an unknown e-mail is refused, a known one gets the reset mail and login again. */
    @Test
    public void forgotPasswordSendsResetMail() {
        steps.type(R.id.login_username, "zed@example.com");
        app.click(R.id.login_forget_password);
        app.waitFor("FORGOT_PASSWORD");
        // The forgotten-password screen is prefilled with the e-mail typed on the login screen.
        assertEquals("zed@example.com", steps.text(R.id.forgotpassword_email));
        app.click(R.id.forgotpassword_resetbutton);
        // An unknown e-mail gets only a generic error and the screen stays.
        assertTrue(app.until(() -> "Something went wrong. Please try again.".equals(steps.message())));

        steps.type(R.id.forgotpassword_email, "ana@example.com");
        app.click(R.id.forgotpassword_resetbutton);
        // A known e-mail sends the user back to login with a message naming the address.
        app.waitFor("LOGIN");
        assertEquals("We sent a reset link to ana@example.com", steps.message());
    }
}
