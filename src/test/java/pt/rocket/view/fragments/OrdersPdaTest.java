/*
 * Checks the after-delivery screen, PDA_ORDER_ACTIONS, which lists Cleo's shipped orders with a
 * Yes and a No action on each. Yes leads to PDA_RATING_ACTIONS to rate the product. No leads to
 * PDA_ERROR_SCREEN to pick a problem. The second test opens the screen with no group passed in, so
 * it loads the orders itself. It then binds one view holder to two different orders to check that
 * a reused row shows only the second order's images and actions.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.rocket.view.fragments.OrdersSteps.CLEO;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import pt.rocket.view.R;
import pt.rocket.view.adapters.PDAOrdersListRecyclerViewAdapter;
import pt.rocket.view.components.RatingCardComponent;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.OrderHistoric;
import pt.rocket.view.objects.OrdersHistoricGroup;
import pt.rocket.view.utils.ScreenManager;

import java.util.ArrayList;

/** After-delivery actions: the app asks the buyer about her shipped orders when she comes home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersPdaTest {
    private final OrdersSteps steps = new OrdersSteps();

    @Before
    public void setUp() throws Exception {
        steps.start();
    }

    @After
    public void tearDown() {
        steps.stop();
    }

    @Test
    public void buyerConfirmsOneDeliveryAndReportsAProblemWithTheOther() {
        steps.open("Purchases", "MY_PURCHASES", CLEO);
        // Going back from MY_PURCHASES is what brings up PDA_ORDER_ACTIONS for the buyer.
        steps.back();
        steps.await("PDA_ORDER_ACTIONS");
        // One row for each of Cleo's shipped orders, 300007 and 300008.
        assertEquals(2, steps.list(R.id.pda_actions_list).getAdapter().getItemCount());
        steps.shot();

        // received: the app confirms the delivery and asks for a rating of the product
        steps.tapIn(steps.row(R.id.pda_actions_list, "Order 300007"), "Yes, I received it");
        steps.await("PDA_RATING_ACTIONS");
        View card = steps.row(R.id.products_list, "Aurora Smartphone X2");
        ((RatingCardComponent) card.findViewById(R.id.rating_card)).getRatingBar().setRating(4);
        steps.app.idle();
        steps.field("Review").setText("Works well, well packed.");
        steps.shot();
        steps.tapIn(card, "Send");
        steps.await("PDA_ORDER_ACTIONS");
        // Both the delivery confirmation and the product rating reached the server.
        assertEquals("delivered", steps.orderField("300007", "status"));
        assertEquals("true", steps.orderField("300007", "rated_by_buyer"));

        // a problem: the error screen offers the reasons; OK needs one chosen
        steps.tapIn(steps.row(R.id.pda_actions_list, "Order 300008"), "No, there is a problem");
        steps.await("PDA_ERROR_SCREEN");
        steps.tap("Cancel order");
        assertTrue(steps.waitText("Item arrived damaged"));
        // Before a reason is picked, OK is disabled and takes no tap.
        assertFalse(steps.tap("OK"));
        steps.tap("Item arrived damaged");
        steps.tap("OK");
        steps.app.until(() -> !"PDA_ERROR_SCREEN".equals(steps.tag()));
        steps.shot();
        assertEquals("Item arrived damaged", steps.orderField("300008", "problem"));
        // Reporting a problem stores the reason and leaves the order shipped.
        assertEquals("shipped", steps.orderField("300008", "status"));
    }

    @Test
    public void withoutAGroupTheScreenAsksForTheOrdersAndRecycledRowsShowOnlyTheirOwn() {
        steps.open("Purchases", "MY_PURCHASES", CLEO);
        // No orders group is handed to the screen here, so the adapter only appears once the
        // screen has fetched the orders itself.
        ScreenManager.newScreen(FragmentType.PDA_ORDER_ACTIONS).show(steps.app.main());
        steps.await("PDA_ORDER_ACTIONS");
        assertTrue(steps.app.until(() -> steps.list(R.id.pda_actions_list).getAdapter() != null));
        PDAOrdersListRecyclerViewAdapter adapter = (PDAOrdersListRecyclerViewAdapter) steps.list(R.id.pda_actions_list).getAdapter();
        assertEquals(2, adapter.getItemCount());

        // one row bound to an order with images and two actions, then to one with neither images nor the first action
        PDAOrdersListRecyclerViewAdapter.ViewHolder row = adapter.onCreateViewHolder(steps.list(R.id.pda_actions_list), 0);
        adapter.onBindViewHolder(row, 0);
        // This is the group the shown screen holds. The test edits its second order before
        // rebinding, and expects the row to show the edit.
        OrdersHistoricGroup group = ReflectionHelpers.getField(steps.shown(), "mOrdersGroup");
        OrderHistoric second = group.getOrders().get(1);
        second.getProductImages().clear();
        ArrayList<OrderAction> actions = second.getOrderActions();
        actions.remove(0);
        adapter.onBindViewHolder(row, 1);
        // The second order has no images, so a leftover images adapter from the first bind would
        // fail this check.
        assertNull(row.mPDAOrderItem.getImagesRecycler().getAdapter());
        ViewGroup buttons = (ViewGroup) row.mPDAOrderItem.findViewById(R.id.action_buttons_container);
        ArrayList<String> shown = new ArrayList<>();
        // Only buttons that are VISIBLE count, so a hidden first action from the earlier bind does
        // not appear in the result.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        // Without its first action, only the problem action shows.
        assertEquals("[No, there is a problem]", shown.toString());
    }
}
