/*
 * Shows the listing's available payment methods as a multi-choice list and reports selection
 * changes to a parent screen. The product item arrives in the fragment arguments under
 * "product_item_key" and is read in onCreate. The list is built in onCreateView, and onResume
 * fills it from the product's payment dataset and re-checks the rows already chosen. Each tap
 * toggles the option through the adapter, then calls the listener set by setOnDataFragmentChanged.
 * That listener may still be null, in which case the notification is skipped.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CreateProductPaymentsListAdapter;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.objects.DatasetPaymentObject;
import pt.rocket.view.objects.Products.ListingItem;

public class CreateProductPaymentFragment extends BaseFragment {

    private CreateProductPaymentsListAdapter mListPaymentsAdapter;

    private ListingItem mProductItem;

    private CreateProductFragment.OnDataFragmentChanged mOnDataFragmentChanged;

    private CustomExpandableListView mListPayments;

    /**
     * Leaves the arguments unset when the bundle is null, so onCreate then leaves mProductItem
     * null.
     */
    public static CreateProductPaymentFragment getInstance(Bundle bundle) {

        CreateProductPaymentFragment frag = new CreateProductPaymentFragment();
        if (bundle != null)
            frag.setArguments(bundle);
        return frag;
    }

    public CreateProductPaymentFragment() {
        super(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
            mProductItem = args.getParcelable("product_item_key");
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.create_product_list_fragment_layout, container, false);

        mListPayments = ((CustomExpandableListView) v.findViewById(R.id.create_product_item_list));
        // Multiple choice lets several payment methods stay checked at once, and setItemChecked in
        // onResume relies on it.
        mListPayments.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        return v;
    }
    @Override
    public void onResume() {
        super.onResume();

        // The adapter and click listener are only attached when the product has a payment dataset,
        // so without one the list stays empty and taps do nothing.
        if (mProductItem.getPaymentObject().getDatasetObject() != null) {

            mListPaymentsAdapter = new CreateProductPaymentsListAdapter(getBaseActivity(), mProductItem.getPaymentObject()
                    .getDatasetObject(), true);
            mListPayments.setAdapter(mListPaymentsAdapter);
            mListPayments.setOnItemClickListener(onItemClickListener);

            // Notifies the parent once, on the first selected entry, so it can react to a listing
            // that already has a payment method chosen.
            for (DatasetPaymentObject payment : mProductItem.getPaymentObject().getDatasetObject()) {
                if (payment.isSelected()) {
                    notifyDataChanged();
                    break;
                }
            }
            for (DatasetPaymentObject payment : mProductItem.getPaymentObject().getSelectedPaymentMethods()) {
                // Checked state is kept by row position, so each selected method is looked up by
                // its index in the full dataset that backs the adapter.
                int index = mProductItem.getPaymentObject().getDatasetObject().indexOf(payment);
                mListPayments.setItemChecked(index, true);
            }

        }

    }
    final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter keeps the selection state, and the parent is notified after every
            // toggle, whether the option was turned on or off.
            mListPaymentsAdapter.toggleOption(position);
            notifyDataChanged();
        }

    };
    
    private void notifyDataChanged() {
        if (mOnDataFragmentChanged != null) {
            mOnDataFragmentChanged.onDataChanged();
        }
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {

        return true;
    }

    public void setOnDataFragmentChanged(CreateProductFragment.OnDataFragmentChanged onDataFragmentChanged) {
        mOnDataFragmentChanged = onDataFragmentChanged;
    }

}
