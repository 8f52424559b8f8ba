/*
 * The left navigation drawer: one row per main screen (home, categories, my shop, sales,
 * purchases, messages, notifications, ratings, own profile, settings, about, live chat, sell),
 * built in code. A row opens its screen; screens about the customer's own data first go through
 * login when nobody is logged in, continuing to the screen afterwards. Rows of screens with
 * pending items show their count (UnreadCounters). The row of the screen shown (or of its parent
 * entry) is marked.
 */
package pt.rocket.view.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.ScreenManager;

public class NavigationDrawerFragment extends BaseFragment {

    /**
     * The counts shown on drawer rows.
     */
    public enum UnreadCounters {
        Messages,
        Notifications,
        Sales,
        Purchases,
        Reviews
    }

    /**
     * One drawer row: the screen it opens, its label, whether it needs a logged-in customer, the
     * screen's arguments and the counter it shows (or null).
     */
    private static class Item {
        final FragmentType type;
        final int label;
        final boolean needsLogin;
        final Bundle args;
        final UnreadCounters counter;
        View row;
        TextView badge;

        Item(FragmentType type, int label, boolean needsLogin, Bundle args, UnreadCounters counter) {
            this.type = type;
            this.label = label;
            this.needsLogin = needsLogin;
            this.args = args;
            this.counter = counter;
        }
    }

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final EnumMap<UnreadCounters, Item> mCounterItems = new EnumMap<>(UnreadCounters.class);
    private LinearLayout mItemsContainer;
    private FragmentType mSelectedType;

    public NavigationDrawerFragment() {
        super(true);
        Bundle sales = new Bundle();
        sales.putString("type", "seller");
        Bundle purchases = new Bundle();
        purchases.putString("type", "buyer");
        addItem(new Item(FragmentType.HOME, R.string.STRING_HOME, false, null, null));
        addItem(new Item(FragmentType.CATEGORIES, R.string.STRING_CHOOSE_CATEGORY, false, null, null));
        addItem(new Item(FragmentType.MY_SHOP, R.string.STRING_NAV_MY_SHOP_LABEL, true, null, null));
        addItem(new Item(FragmentType.MY_SALES, R.string.STRING_NAV_SALES_LABEL, true, sales, UnreadCounters.Sales));
        addItem(new Item(FragmentType.MY_PURCHASES, R.string.STRING_NAV_PURCHASES_LABEL, true, purchases, UnreadCounters.Purchases));
        addItem(new Item(FragmentType.MESSAGES, R.string.STRING_MESSAGES, true, null, UnreadCounters.Messages));
        addItem(new Item(FragmentType.NOTIFICATIONS, R.string.STRING_NAV_ACTIVITY_LABEL, true, null, UnreadCounters.Notifications));
        addItem(new Item(FragmentType.RATINGS_AND_FEEDBACK, R.string.STRING_NAV_RATINGS_LABEL, true, null, UnreadCounters.Reviews));
        addItem(new Item(FragmentType.USER_PROFILE, R.string.STRING_NAV_MY_PROFILE_LABEL, true, null, null));
        addItem(new Item(FragmentType.SETTINGS, R.string.STRING_NAV_SETTINGS_LABEL, false, null, null));
        addItem(new Item(FragmentType.ABOUT_APP, R.string.STRING_NAV_ABOUT_APP_LABEL, false, null, null));
        addItem(new Item(FragmentType.LIVE_CHAT, R.string.STRING_NAV_LIVECHAT_LABEL, false, null, null));
        // Selling asks for login here unless the country leaves it to the last step (see onClick)
        addItem(new Item(FragmentType.CREATE_PRODUCT, R.string.STRING_NAV_SELL_ITEM_LABEL, false, null, null));
    }

    private void addItem(Item item) {
        mItems.add(item);
        if (item.counter != null) {
            mCounterItems.put(item.counter, item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundColor(0xFFFFFFFF);
        mItemsContainer = new LinearLayout(getActivity());
        mItemsContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mItemsContainer);
        redrawNavigationDrawer();
        return scrollView;
    }

    /**
     * Builds the rows again (e.g. after the language changed) and refreshes their counts.
     */
    public void redrawNavigationDrawer() {
        if (mItemsContainer == null) {
            return;
        }
        mItemsContainer.removeAllViews();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (final Item item : mItems) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            TextView label = new TextView(getActivity());
            label.setText(getString(item.label, getString(R.string.shopname))); // the home label formats the shop name
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView badge = new TextView(getActivity());
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setVisibility(View.GONE);
            row.addView(badge);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
            item.row = row;
            item.badge = badge;
            mItemsContainer.addView(row);
        }
        markSelected();
        getAllNavigationDrawerInfo();
    }

    /**
     * Refreshes every count.
     */
    public void getAllNavigationDrawerInfo() {
        for (UnreadCounters counter : UnreadCounters.values()) {
            updateUnreadCounter(counter);
        }
    }

    /**
     * Shows the current value of the counter on its row (hidden when 0 or logged out).
     */
    public void updateUnreadCounter(UnreadCounters counter) {
        Item item = mCounterItems.get(counter);
        if (item == null || item.badge == null) {
            return;
        }
        int count = CustomApplication.INSTANCE.isLoggedIn() ? getCount(counter) : 0;
        item.badge.setText(String.valueOf(count));
        item.badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private static int getCount(UnreadCounters counter) {
        switch (counter) {
            case Messages:
                return CustomApplication.INSTANCE.getNumberOfUnreadMessagesInt();
            case Notifications:
                return CustomApplication.INSTANCE.getNumberOfUnreadNotifications();
            case Sales:
                return CustomApplication.CUSTOMER.getTotalPendingSales();
            case Purchases:
                return CustomApplication.CUSTOMER.getTotalPendingPurchases();
            default:
                return CustomApplication.CUSTOMER.getTotalPendingReviews();
        }
    }

    /**
     * Marks the row of parent when it has one, else the row of type (the listing wizard's category
     * step counts as selling).
     */
    public void setSelectedItem(FragmentType type, FragmentType parent) {
        mSelectedType = type == FragmentType.CREATE_PRODUCT_CATEGORIES ? FragmentType.CREATE_PRODUCT : type;
        if (parent != null) {
            for (Item item : mItems) {
                if (item.type == parent) {
                    mSelectedType = parent;
                    break;
                }
            }
        }
        markSelected();
    }

    private void markSelected() {
        for (Item item : mItems) {
            if (item.row != null) {
                item.row.setBackgroundColor(item.type == mSelectedType ? 0x1F000000 : 0x00000000);
            }
        }
    }

    private void onItemClick(Item item) {
        getBaseActivity().closeDrawer(GravityCompat.START);
        Bundle args = item.args != null ? new Bundle(item.args) : new Bundle();
        boolean loginFirst = item.type == FragmentType.CREATE_PRODUCT
                ? !CustomApplication.INSTANCE.getCountry().isLoginAtLastStep() : item.needsLogin;
        if (loginFirst && !CustomApplication.INSTANCE.isLoggedIn()) {
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(item.type);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args);
            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(args).show(getBaseActivity());
        } else if (item.type == FragmentType.HOME) {
            ScreenManager.newScreen(FragmentType.HOME).addToBackstack().setIsSingleInstance(true).show(getBaseActivity());
        } else {
            ScreenManager.newScreen(item.type).setParent(item.type).setParameters(args).addToBackstack().show(getBaseActivity());
        }
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }
}
