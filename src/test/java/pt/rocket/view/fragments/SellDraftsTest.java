/*
 * Checks the drafts of the selling wizard. Leaving an untouched wizard saves nothing. Leaving it
 * after a title and category saves one draft, which reopens with both and is then deleted from its
 * row's actions. openDrafts reaches the drafts screen through the drawer and My shop and waits 300
 * ms before the list is read.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellDraftsTest {
    /**
     * A fresh driver per test instance, so the spinner property is set anew for each test.
     */
    private final SellDriver d = new SellDriver();

    @After
    public void tearDown() {
        // Clears the spinner property and stops the app, so nothing carries over into the next
        // test.
        d.stop();
    }

    private View openDrafts() {
        d.drawer(R.string.STRING_NAV_MY_SHOP_LABEL);
        d.app.waitFor("MY_SHOP");
        d.app.click(R.id.drafts_button);
        View drafts = d.app.waitFor("MY_DRAFTS").getView();
        d.later(300);
        return drafts;
    }

    @Test
    public void draftSurvivesLeavingTheWizardAndIsOpenedAndDeleted() throws Exception {
        d.app.startServer();
        d.openWizardAsAna();
        // an untouched wizard left behind leaves no draft
        View drafts = openDrafts();
        // Drafts opened straight after the untouched wizard show the empty container.
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.mydrafts_no_drafts_container).getVisibility());

        d.drawer(R.string.STRING_NAV_SELL_ITEM_LABEL);
        d.app.waitFor("CREATE_PRODUCT");
        d.type(R.id.product_name, "Garden chair");
        // A null type means no product type dialog is expected after the Garden leaf.
        d.chooseCategory("Home & Garden", "Garden", null);
        drafts = openDrafts();
        // Leaving the wizard for My shop is what saves the draft, and the message bar reports it.
        assertEquals(d.app.activity.getString(R.string.STRING_DRAFT_SAVED), d.message());
        AdapterView<?> grid = (AdapterView<?>) drafts.findViewById(R.id.mydrafts_list_grid);
        assertEquals(1, grid.getCount());
        View row = grid.getChildAt(0);
        assertNotNull(SellDriver.text(row, "Garden chair"));

        // opened again, the wizard has the draft's title and category
        grid.performItemClick(row, 0, grid.getItemIdAtPosition(0));
        View wizard = d.app.waitFor("CREATE_PRODUCT").getView();
        d.later(300);
        assertEquals("Garden chair", ((EditText) wizard.findViewById(R.id.product_name)).getText().toString());
        assertNotNull(SellDriver.text(wizard, "Garden"));
        // Back from the reopened wizard returns to the drafts screen; the count stays 1, so
        // reopening made no second draft.
        BaseFragment back = d.back();
        assertEquals("MY_DRAFTS", back.getTag());
        drafts = back.getView();
        grid = (AdapterView<?>) drafts.findViewById(R.id.mydrafts_list_grid);
        assertEquals(1, grid.getCount());

        row = grid.getChildAt(0);
        row.findViewById(R.id.catalog_item_actions_container).performClick();
        Spinner actions = (Spinner) row.findViewById(R.id.catalog_item_actions);
        // Index 2 of the row's actions deletes the draft; the wait lets the deletion finish before
        // the message and the empty view are checked.
        actions.setSelection(2);
        d.later(800);
        assertEquals(d.app.activity.getString(R.string.STRING_DRAFT_DELETED), d.message());
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.mydrafts_no_drafts_container).getVisibility());
    }
}
