/*
 * Hosts the return policy choices as tabbed pages and passes their data-change notifications up to
 * the parent create-product screen. onCreate builds the pager adapter with the fragment arguments,
 * an edit-mode flag and an internal listener. onCreateView attaches the adapter to the ViewPager
 * and links the tabs. The internal listener forwards to whatever parent listener
 * setOnDataFragmentChanged last stored, so the parent can be attached after the adapter exists.
 * Choosing an option on a page moves the pager to the second tab.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.ReturnPolicyPagerAdapter;

public class CreateProductReturnPolicyFragment extends BaseFragment implements ReturnPolicyPagerAdapter.IChangeTab {

    private TabLayout mTabsReturnPolicy;

    private ViewPager mPagerReturnPolicy;

    private ReturnPolicyPagerAdapter mPolicyPagerAdapter;

    private CreateProductFragment.OnDataFragmentChanged mOnDataFragmentChangedFromParent;

    public static CreateProductReturnPolicyFragment getInstance(Bundle bundle) {

        CreateProductReturnPolicyFragment frag = new CreateProductReturnPolicyFragment();
        if (bundle != null)
            frag.setArguments(bundle);
        return frag;
    }

    public CreateProductReturnPolicyFragment() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isEditMode = false;
        if (getArguments() != null) {
            // get boolean to flag if it is in edit mode or create mode
            isEditMode = getArguments().containsKey("from_edit") ? getArguments().getBoolean("from_edit",
                    false) : false;

        }
        // Built in onCreate, before any view exists, so onCreateView can attach it and
        // setOnDataFragmentChanged can reach it. The adapter gets this fragment both as a fragment
        // and as the IChangeTab callback.
        mPolicyPagerAdapter = new ReturnPolicyPagerAdapter(getBaseActivity(), getChildFragmentManager(), getArguments(),
                mOnDataFragmentChangedInternal, this, isEditMode, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.create_product_return_policy_fragment_layout, container, false);

        mTabsReturnPolicy = ((TabLayout) v.findViewById(R.id.tabs_return_policy));
        mPagerReturnPolicy = (ViewPager) v.findViewById(R.id.viewpager_return_policy);

        mPagerReturnPolicy.setAdapter(mPolicyPagerAdapter);
        // setupWithViewPager needs the adapter already set so that the tabs take their titles from
        // it.
        mTabsReturnPolicy.setupWithViewPager(mPagerReturnPolicy);

        return v;
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {

        return true;
    }

    /**
     * A relay lets the adapter keep one fixed listener while the parent's listener can be set or
     * replaced later. When the parent's listener is null, notifications are dropped.
     */
    CreateProductFragment.OnDataFragmentChanged mOnDataFragmentChangedInternal = new CreateProductFragment.OnDataFragmentChanged() {

        @Override
        public void onDataChanged() {
            if (mOnDataFragmentChangedFromParent != null) {
                mOnDataFragmentChangedFromParent.onDataChanged();
            }
        }
    };

    public void setOnDataFragmentChanged(CreateProductFragment.OnDataFragmentChanged onDataFragmentChanged) {
        mOnDataFragmentChangedFromParent = onDataFragmentChanged;
        // Hands the adapter the internal relay rather than the parent's listener, and only once
        // onCreate has built the adapter.
        if (mPolicyPagerAdapter != null) {
            mPolicyPagerAdapter.setOnDataFragmentChanged(mOnDataFragmentChangedInternal);
        }
    }

    public void changeTab(int index) {
        // Needs onCreateView to have run, because mPagerReturnPolicy is assigned there.
        mPagerReturnPolicy.setCurrentItem(index, true);

    }

    @Override
    public void onOptionSelected() {
        // Index 1 is the second tab, the refunds page, if the pages follow the tab title array
        // that the preview screen reads.
        changeTab(1);
    }

}
