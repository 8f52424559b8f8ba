/*
 * Shows the seller's shop dashboard: fixed sell-now and drafts buttons plus a grid of listing
 * groups fetched each time the view is created. onViewCreated sends CustomerListingsRequest, and
 * onSuccessEvent stores the groups and calls setupDynamicViews. That method first pulls the
 * "products_active" group out of mListingsGroups to draw it on its own, then lays the rest out two
 * per row. Tapping a group with listings opens its listings screen. The sell button may detour
 * through login first, leaving the create-product step with the registration step support.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerListingsRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.ListingsGroup;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;

public class MyShopFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout mDynamicContainer;
    private View mSellButton;
    private View mDraftsButton;
    private ArrayList<ListingsGroup> mListingsGroups;
    /**
     * Removed from mListingsGroups by popActiveListingGroup and drawn alone above the paired rows.
     */
    private ListingsGroup mActiveListingGroup;

    public MyShopFragment() {
        super(R.string.STRING_NAV_MY_SHOP_LABEL, EnumSet.of(ActionBarMenuItem.SEARCH), false);
    }


    @Override
    public FragmentType getFragmentType() {
        return FragmentType.MY_SHOP;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments are handled only while the fragment is attached and shown. "next_step" enables
        // the back button, and CLEAN_STACK pops the back stack to the CREATE_PRODUCT_SUCCESS
        // entry.
        if (!isDetached() && isVisible()) {
            Bundle args = getArguments();

            if (args != null) {
                if (args.containsKey("next_step")) {
                    getBaseActivity().enableActionBarBackButton(true);
                }
                if (args.getBoolean("CLEAN_STACK", false)) {
                    ScreenManager.popBackStackToFragment(getBaseActivity(), FragmentType.CREATE_PRODUCT_SUCCESS);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getBaseActivity().setTitle(getString(R.string.STRING_NAV_MY_SHOP_LABEL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.my_shop_fragment_layout, container, false);

        mDynamicContainer = (LinearLayout) content.findViewById(R.id.dynamic_content);
        mSellButton = content.findViewById(R.id.sell_now_button);
        mSellButton.setOnClickListener(this);
        mDraftsButton = content.findViewById(R.id.drafts_button);
        mDraftsButton.setOnClickListener(this);
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request goes out on every view creation with empty parameters. Loading is hidden in
        // onSuccessEvent, or on the error path when the activity handles the error.
        getBaseActivity().showLoading(true);
        BaseRequest request = new CustomerListingsRequest();
        Bundle requestBundle = new Bundle();
        RequestManager.newRequest(request).setParameters(requestBundle)
                .setCallback(mResponseCallback).execute();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sell_now_button:
                onClickOnSell();
                break;
            case R.id.drafts_button:
                onClickOnDrafts();
                break;

            default:
                break;
        }
    }

    private void onClickOnSell() {

        Bundle data = new Bundle();
        data.putBoolean("next_step", true);
        // Login comes first only when the user is logged out and the country does not defer login
        // to the last step. The stored next-step type and bundle let the flow continue to product
        // creation afterwards. The login screen is not added to the back stack here.
        if (!CustomApplication.INSTANCE.isLoggedIn() && !CustomApplication.INSTANCE.getCountry().isLoginAtLastStep()) {
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(data);
            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(data).show(getBaseActivity());
            return;
        }

        ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParameters(data).addToBackstack()
                .show(getBaseActivity());
    }

    private void onClickOnDrafts() {
        Bundle data = new Bundle();
        ScreenManager.newScreen(FragmentType.MY_DRAFTS).setParameters(data).addToBackstack().show(getBaseActivity());
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        Bundle bundle = request.getResponseBundle();
        // Loading is hidden only when the activity handles the error response. The method always
        // returns true.
        if (getBaseActivity().handleErrorResponse(bundle)) {
            getBaseActivity().hideLoading();
        }
        return true;
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            case GET_CUSTOMER_LISTINGS_EVENT:
                mListingsGroups = (ArrayList) ((CustomerListingsRequest) request).getResponse();
                setupDynamicViews();
                getBaseActivity().hideLoading();
                break;

            default:
                break;
        }
    }

    private void setupDynamicViews() {

        // This must run before the loop so the active group is not drawn a second time inside the
        // rows.
        mActiveListingGroup = popActiveListingGroup();

        LinearLayout container = new LinearLayout(getBaseActivity());
        container.setWeightSum(2);
        container.setOrientation(LinearLayout.HORIZONTAL);

        // When no active group exists, popActiveListingGroup returns a fresh ListingsGroup. The
        // label check decides whether that placeholder is drawn.
        if (mActiveListingGroup != null && mActiveListingGroup.getGroupLabel() != null) {
            View view = generateItem(mActiveListingGroup, false);
            mDynamicContainer.addView(view);
        }

        boolean isFirstRow = false;

        // A new row starts on every even index and the previous row is added, except at i=0, where
        // the initial container is discarded. With five groups the rows are [0,1] and [2,3], then
        // [4] is added after the loop. Only the first row gets large counters, because
        // isFirstRow is true only until i=2.
        for (int i = 0; i < mListingsGroups.size(); i++) {
            if (i % 2 == 0) {
                if (i != 0) { // for avoiding first iteration
                    mDynamicContainer.addView(container);
                    isFirstRow = false;
                } else {
                    isFirstRow = true;
                }
                container = new LinearLayout(getBaseActivity());
                container.setWeightSum(2);
                container.setOrientation(LinearLayout.HORIZONTAL);
            }

            container.addView(generateItem(mListingsGroups.get(i), isFirstRow));
        }
        // Adds the last row; with no groups left this is an empty row.
        mDynamicContainer.addView(container);
    }

    private View generateItem(ListingsGroup item, boolean isBigText) {
        LayoutInflater inflater = (LayoutInflater) getBaseActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dynamic_dashboard_item, mDynamicContainer, false); // do not attach to root

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Weight 1 out of the row's weight sum of 2, so each tile takes half a row.
        params.weight = 1f;
        view.setLayoutParams(params);

        TextView counter = (TextView) view.findViewById(R.id.button_counter);
        TextView label = (TextView) view.findViewById(R.id.button_label);

        counter.setText(String.valueOf(item.getTotal()));
        // Zero totals get a fixed counter color. Tiles in the first row get counter text size 45.
        if (item.getTotal() == 0) {
            counter.setTextColor(0xFFBDBDBD);
        }
        if (isBigText) {
            counter.setTextSize(45);
        }

        label.setText(String.valueOf(item.getGroupLabel()));
        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                ListingsGroup group = (ListingsGroup) v.getTag();
                // Only groups with listings navigate. The group is read back from the tag and
                // passed as a parcelable under "listing_group_key".
                if (group.getTotal() > 0) {
                    data.putString("listing_group_key", group.getGroupKey());
                    data.putParcelable("listing_group_key", group);
                    ScreenManager.newScreen(FragmentType.MY_LISTINGS).setParameters(data)
                            .addToBackstack().show(getBaseActivity());
                }
            }
        });

        return view;
    }

    /**
     * Method to return and delete active group from listings group.
     * @return active group or empty group 
     */
    private ListingsGroup popActiveListingGroup() {
        // Matches keys case-insensitively with no break, so the last "products_active" group wins
        // and only that one is removed. With no match, the new empty group is returned and remove
        // changes nothing.
        ListingsGroup activeGroup = new ListingsGroup();
        for (ListingsGroup group : mListingsGroups) {
            if (group.getGroupKey().equalsIgnoreCase("products_active")) {
                activeGroup = group;
            }
        }
        mListingsGroups.remove(activeGroup);
        return activeGroup;
    }

}
