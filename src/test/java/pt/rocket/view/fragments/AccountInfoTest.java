/*
 * Each test logs in as a different stub customer through openSettingsSection and checks the screen
 * tag it lands on. Ana edits her info and password and edits her bank account. Cleo tries a
 * mismatched repeat password. Ben, who has no bank account, adds one. setUp only reaches home, so
 * each test picks its own customer and section. Results are read from screen tags, field texts and
 * steps.message.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;

/** Account info (names, phone, password) and the bank account, from the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountInfoTest {
    private final AppDriver app = new AppDriver();
    private final AccountSteps steps = new AccountSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        app.launchToHome(0);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Fills the three password fields and presses the same save button used for names and phone.
     */
    private void changePassword(String current, String fresh, String repeat) {
        steps.type(R.id.my_account_current_password, current);
        steps.type(R.id.my_account_new_password, fresh);
        steps.type(R.id.my_account_confirm_new_password, repeat);
        app.click(R.id.save_personal_info_button);
    }

    /** Edits names and phone, then the password (first with a wrong current one). */
    @Test
    public void editAccountInfoAndPassword() {
        steps.openSettingsSection(R.id.account_section, "MY_ACCOUNT_INFO", "ana@example.com", "secret1");
        // Waits for the stored first name to be shown before overwriting it.
        assertTrue(app.until(() -> "Ana".equals(steps.text(R.id.my_account_first_name_value))));
        steps.type(R.id.my_account_first_name_value, "Anabela");
        steps.type(R.id.my_account_phone_value, "919999999");
        app.click(R.id.save_personal_info_button);
        assertTrue(app.until(() -> "Account updated".equals(steps.message())));
        steps.wait(500);
        // After a successful save the app goes back to settings.
        steps.waitShown("SETTINGS");

        // Reopening the section must show the saved first name and phone.
        app.click(R.id.account_section);
        app.waitFor("MY_ACCOUNT_INFO");
        assertTrue(app.until(() -> "Anabela".equals(steps.text(R.id.my_account_first_name_value))));
        assertEquals("919999999", steps.text(R.id.my_account_phone_value));

        changePassword("nope", "secret5", "secret5");
        assertTrue(app.until(() -> "The current password is wrong".equals(steps.message())));
        // A wrong current password leaves the user on the account screen.
        assertEquals("MY_ACCOUNT_INFO", app.top().getTag());
        changePassword("secret1", "secret5", "secret5");
        assertTrue(app.until(() -> "Account updated".equals(steps.message())));
        steps.wait(500);
        steps.waitShown("SETTINGS");
    }

    /** A new password must be typed twice alike; nothing is sent otherwise. */
    @Test
    public void passwordChangeNeedsMatchingRepeat() {
        steps.openSettingsSection(R.id.account_section, "MY_ACCOUNT_INFO", "cleo@example.com", "secret3");
        changePassword("secret3", "secret6", "secret7");
        EditText repeat = (EditText) app.view(R.id.my_account_confirm_new_password);
        // On a mismatch the repeat field is cleared and the message is put in its hint. The screen
        // does not change, so no save took place.
        assertEquals("", repeat.getText().toString());
        assertEquals("Passwords do not match", String.valueOf(repeat.getHint()));
        assertEquals("MY_ACCOUNT_INFO", app.top().getTag());
    }

    /** Ben has no bank account: adds one (first without a role), then edits it. */
    @Test
    public void addThenEditBankAccount() {
        steps.openSettingsSection(R.id.paymant_section, "BANK_ACCOUNT_INFO", "ben@example.com", "secret2");
        steps.type(R.id.bank_account_name_edit_text, "Ben Moss");
        steps.type(R.id.bank_account_iban_edit_text, "WM00 0002 0000 0000 7777 1");
        app.click(R.id.bank_account_fragment_save_button);
        // Saving with no role switched on fails. The message is asserted at once, not polled.
        assertEquals("Could not save the bank account", steps.message());

        ((SwitchCompat) app.view(R.id.bank_account_buyer_checkbox)).setChecked(true);
        app.click(R.id.bank_account_fragment_save_button);
        steps.waitShown("MY_BANK_ACCOUNT");
        assertTrue(app.until(() -> "Ben Moss".equals(steps.text(R.id.bank_account_name_value))));
        assertEquals("Buyer bank info", steps.text(R.id.bank_account_information_title));

        app.click(R.id.bank_account_information_edit);
        // The edit form opens filled with the saved name.
        app.waitFor("BANK_ACCOUNT_INFO");
        assertEquals("Ben Moss", steps.text(R.id.bank_account_name_edit_text));
        steps.type(R.id.bank_account_name_edit_text, "Benjamin Moss");
        app.click(R.id.bank_account_fragment_save_button);
        steps.waitShown("MY_BANK_ACCOUNT");
        assertTrue(app.until(() -> "Benjamin Moss".equals(steps.text(R.id.bank_account_name_value))));
    }

    /** Ana's one bank account serves both roles: an edit keeps both, so it is still shown. */
    @Test
    public void editBankAccountWithBothRoles() {
        // Ana already has an account, so the payment section opens straight on MY_BANK_ACCOUNT.
        // Ben instead lands on the BANK_ACCOUNT_INFO form.
        steps.openSettingsSection(R.id.paymant_section, "MY_BANK_ACCOUNT", "ana@example.com", "secret1");
        app.click(R.id.bank_account_information_edit);
        app.waitFor("BANK_ACCOUNT_INFO");
        steps.type(R.id.bank_account_name_edit_text, "Ana M. Reis");
        app.click(R.id.bank_account_fragment_save_button);
        steps.waitShown("MY_BANK_ACCOUNT");
        assertTrue(app.until(() -> "Ana M. Reis".equals(steps.text(R.id.bank_account_name_value))));
    }
}
