/*
 * Shows a product item's listing durations as a single-choice list and writes the chosen duration
 * back into that item. onCreate reads the item from the "product_item_key" argument, and onResume
 * binds the list and checks the current duration. Each click toggles the row in the adapter,
 * stores the row or null as the listing duration, and notifies the listener set through
 * setOnDataFragmentChanged. Request callbacks do nothing.
 */
package pt.rocket.view.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CreateProductRadioButtonListAdapter;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.ListingItem;

public class CreateProductDurationFragment extends BaseFragment {
    
    private CreateProductRadioButtonListAdapter mCreateProductDurationsAdapter;

    private CustomExpandableListView mListDurations;
    
    private ListingItem mProductItem;
    
    private CreateProductFragment.OnDataFragmentChanged mOnDataFragmentChanged;
    
    /**
     * The bundle must carry the ListingItem under "product_item_key", because onResume
     * dereferences mProductItem without a null check.
     */
    public static CreateProductDurationFragment getInstance(Bundle bundle) {
        CreateProductDurationFragment fragment = new CreateProductDurationFragment();
        
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        
        return fragment;
    }
    
    public CreateProductDurationFragment() {
        super(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        
        if (data != null) {
            mProductItem = data.getParcelable("product_item_key");
        }
    }
    
    @Override
    protected void onSuccessEvent(BaseRequest request) {}
    
    @Override
    protected boolean onErrorEvent(final BaseRequest baseRequest) {
        return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.create_product_list_fragment_layout, container, false);
        
        // locate component
        mListDurations = (CustomExpandableListView) rootView.findViewById(R.id.create_product_item_list);
        
        return rootView;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();
        
        // The adapter is rebuilt on every resume, so the list reflects the item's current
        // durations and choice.
        if (mProductItem.getListingDurations() != null) {
            // Set adapter
            mCreateProductDurationsAdapter = new CreateProductRadioButtonListAdapter(getBaseActivity(),
                    mProductItem.getListingDurations());
            mListDurations.setAdapter(mCreateProductDurationsAdapter);
            mListDurations.setOnItemClickListener(mOnItemClickListener);

            // Set current condition
            if (mProductItem.getListingDuration() != null) {
                // indexOf compares with equals; a duration that is not in the list gives -1.
                int index = mProductItem.getListingDurations().indexOf(mProductItem.getListingDuration());
                mListDurations.setItemChecked(index, true);
            }
        }
    }
    
    final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            GenericObject item = mCreateProductDurationsAdapter.getItem(position);
            
            // The selected state is read after toggleOption, so clicking a selected row a second
            // time deselects it and sets the duration to null.
            mCreateProductDurationsAdapter.toggleOption(position);
            
            if (!item.isSelected()) {
                // Clearing the list's checked state keeps the radio display in step with a
                // deselected item.
                mListDurations.clearChoices();
            }
            
            mProductItem.setListingDuration(item.isSelected() ? item : null);
            
            // The listener is optional; without one, the change is only stored in the item.
            if (mOnDataFragmentChanged != null) {
                mOnDataFragmentChanged.onDataChanged();
            }
        }
    };
    
    public void setOnDataFragmentChanged(CreateProductFragment.OnDataFragmentChanged onDataFragmentChanged) {
        mOnDataFragmentChanged = onDataFragmentChanged;
    }
}
