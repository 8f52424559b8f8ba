/*
 * setUp logs in and opens the addresses section. The single test then takes an address through
 * add, edit and delete on the grid the fragment shows. The private helpers search the window's
 * view tree from the decor view on every call, so they always find views of the current screen.
 * field matches an EditText by its hint, shows looks for any visible text, spinner returns the
 * n-th form spinner, and pick waits for a spinner's options before selecting one. Most checks poll
 * with until rather than asserting at once.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;

/** Addresses: list, add (region, city, district), edit and delete, from the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountAddressesTest {
    private final AppDriver app = new AppDriver();
    /**
     * The steps object shares this driver, so both act on the same activity.
     */
    private final AccountSteps steps = new AccountSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        app.launchToHome(0);
        steps.openSettingsSection(R.id.address_section, "ADDRESSES", "ana@example.com", "secret1");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private AdapterView<?> grid() {
        return (AdapterView<?>) app.view(R.id.addresses_grid);
    }

    /**
     * Walks depth-first and includes the root itself. Visibility is checked only on each view, not
     * its parents, so a visible child of a hidden group is still collected.
     */
    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The form's text field with this label. */
    private EditText field(String label) {
        List<View> all = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), EditText.class, all);
        // The first visible EditText in tree order whose hint equals the label wins. The test
        // fails if none matches.
        for (View v : all) if (label.contentEquals(((EditText) v).getHint())) return (EditText) v;
        throw new AssertionError("no field " + label);
    }

    /** True when a shown text (a field's error, for one) says this. */
    private boolean shows(String text) {
        List<View> all = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), TextView.class, all);
        for (View v : all) if (text.contentEquals(((TextView) v).getText())) return true;
        return false;
    }

    /** Picks the row in the form's n-th list (region 0, city 1, district 2) once it has them. */
    private void pick(int list, int row) {
        // Waits until the list is enabled and has more than row items. For example, pick(2, 1)
        // needs at least two districts.
        assertTrue(app.until(() -> spinner(list).isEnabled() && spinner(list).getCount() > row));
        spinner(list).setSelection(row);
        // idle lets the app react to the selection before the next pick waits on the following
        // list.
        app.idle();
    }

    private Spinner spinner(int n) {
        List<View> all = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), Spinner.class, all);
        List<View> lists = new ArrayList<>();
        // Only spinners with the form value id count. Their order in the tree gives the index:
        // region, city, district.
        for (View v : all) if (v.getId() == R.id.form_spinner_value) lists.add(v);
        // lists.get throws if fewer spinners are shown than n + 1.
        return (Spinner) lists.get(n);
    }

    private String rowText(int row) {
        return ((TextView) grid().getChildAt(row).findViewById(R.id.addresses_address_text)).getText().toString();
    }

    /** Adds an address (first without the street, last name and phone), edits it (first clearing the street), deletes it. */
    @Test
    public void addEditAndDeleteAddress() {
        // The customer starts with one address, which is still row 0 at the end.
        assertTrue(app.until(() -> grid().getCount() == 1));
        app.activity.findViewById(R.id.floating_action_button_single).performClick();
        steps.wait(300);
        app.waitFor("ADD_NEW_ADDRESS");
        assertTrue(app.until(() -> spinner(0).isEnabled()));
        field("First name").setText("Ana");
        app.click(R.id.add_new_address_save_button);
        // Saving with only the first name fails. The field errors are shown and the screen stays
        // on the add form.
        assertTrue(app.until(() -> "Could not save the address".equals(steps.message())));
        assertTrue(shows("Enter a last name") && shows("Enter an address") && shows("Phone is required"));
        assertEquals("ADD_NEW_ADDRESS", app.top().getTag());

        field("Last name").setText("Reis");
        field("Phone").setText("912345678");
        field("Address").setText("9 Harbour Lane");
        pick(0, 0);
        pick(1, 0);
        pick(2, 1);
        app.click(R.id.add_new_address_save_button);
        steps.waitShown("ADDRESSES");
        // The new address appears as the second row, after the existing one.
        assertTrue(app.until(() -> grid().getCount() == 2 && rowText(1).startsWith("9 Harbour Lane")));

        // Clicking row 1 opens the edit form filled from that address.
        grid().performItemClick(grid().getChildAt(1), 1, grid().getItemIdAtPosition(1));
        app.waitFor("EDIT_ADDRESS");
        assertTrue(app.until(() -> "9 Harbour Lane".equals(field("Address").getText().toString())));
        // A cleared street is refused on edit just as a missing one is on add.
        field("Address").setText("");
        app.click(R.id.add_new_address_save_button);
        assertTrue(app.until(() -> shows("Enter an address")));
        field("Address").setText("11 Harbour Lane");
        app.click(R.id.add_new_address_save_button);
        steps.waitShown("ADDRESSES");
        assertTrue(app.until(() -> grid().getCount() == 2 && rowText(1).startsWith("11 Harbour Lane")));

        grid().getChildAt(1).findViewById(R.id.profile_follower_overflow).performClick();
        app.idle();
        // The overflow menu is read from the latest popup window Robolectric recorded. If the
        // platform list id is absent, the first ListView inside the popup is used.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        if (menu == null) menu = firstList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Row 1 of that menu deletes, as the message asserted next shows.
        steps.clickRow(menu, 1);
        assertTrue(app.until(() -> "Address deleted".equals(steps.message()) && grid().getCount() == 1));
        // Only the customer's original address is left.
        assertTrue(rowText(0).startsWith("1 Long Street"));
    }

    /**
     * all.get(0) throws if the view holds no ListView.
     */
    private static ListView firstList(View v) {
        List<View> all = new ArrayList<>();
        collect(v, ListView.class, all);
        return (ListView) all.get(0);
    }
}
