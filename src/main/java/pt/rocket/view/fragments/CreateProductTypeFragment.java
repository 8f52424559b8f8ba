/*
 * Shows a bottom-sheet list of product types for the category chosen earlier and records the
 * user's choice on the listing. The creator passes the listing, category and type list as
 * arguments, and must hand over the hosting sheet through setDialogBottomSheet before any row is
 * tapped. A tap dismisses that sheet, writes the category, type and selection flag into the
 * ListingItem, sends a category-chosen tracking event and unwinds the fragment stack to the
 * create-product screen. No server requests are made.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.SheetListAdapter;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Bottom sheet fragment that lets the user pick the product type of a listing.
 * 
 */
public class CreateProductTypeFragment extends BaseFragment {

    /**
     * The sheet that hosts this list; it is injected from outside and dismissed on selection, so a
     * tap before it is set would fail.
     */
    CustomBottomSheet mDialogBottomSheet;
    private ArrayList<GenericObject> mProductTypes;
    private GenericObject mCurrentType;
    private Category mProductCategory;
    private ListingItem mProductItem;

    /**
     * Arguments are attached only for a non-null bundle; without them, onCreate leaves the list,
     * category and item null.
     */
    public static CreateProductTypeFragment getInstance(Bundle bundle) {
        CreateProductTypeFragment myInstance = new CreateProductTypeFragment();
        if (bundle != null) {
            myInstance.setArguments(bundle);
        }
        return myInstance;
    }

    public CreateProductTypeFragment() {
        // The boolean passed to the base constructor is the only configuration this screen gives
        // its base class.
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (null != bundle) {
            // Restore the item
            mProductItem = bundle.getParcelable("product_item_key");
            mProductCategory = bundle.getParcelable("category");
            // The types shown in the sheet; the adapter in onCreateView receives this list as is,
            // including when it is null.
            mProductTypes = bundle.getParcelableArrayList("product_types");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        ClosableSlidingLayout mRoot = (ClosableSlidingLayout) inflater.inflate(R.layout.sheet_layout, container, false);

        TextView title = (TextView) mRoot.findViewById(R.id.sheet_title);
        title.setText(getString(R.string.STRING_SELECT_PRODUCT_TYPE));

        SheetListAdapter adapter = new SheetListAdapter(getBaseActivity(), mProductTypes, null, true);

        ListView sheetList = (ListView) mRoot.findViewById(R.id.sheet_list);
        sheetList.setOnItemClickListener(mOnItemClickListener);

        sheetList.setAdapter(adapter);

        // The list view is given to the sliding layout as its target, which ties the sheet's
        // sliding and closing to the list.
        mRoot.setTarget(sheetList);
        return mRoot;
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapt = parent.getAdapter();
            // The tapped row is read back from the adapter, so the position is turned into the
            // matching product type.
            mCurrentType = (GenericObject) adapt.getItem(position);
            onProductTypeSelected();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Bundle stateTracking = new Bundle();
        stateTracking.putString("screen_name",
                "ListingCreationProductType");

        TrackingManager.trackScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PRODUCT_TYPE, stateTracking);
        // The same bundle is reused, so the timing call gets the screen name plus the begin time
        // added after the screen was tracked.
        stateTracking.putLong("begin_time", mBeginRequestMillis);
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.LISTING_CREATION_PRODUCT_TYPE, stateTracking);
    }

    private void onProductTypeSelected() {

        // The sheet is dismissed before the item is changed and the stack is unwound.
        mDialogBottomSheet.dismiss();
        mProductItem.setCategory(mProductCategory);
        mProductItem.setType(mCurrentType);
        // The category and type are written together with the selected flag, so the listing now
        // holds a chosen category and type.
        mProductItem.setCategoryWasSelected(true);

        trackCreateProductCategoryChosen();
        // Pops every fragment entry above the create-product screen, which returns the user there
        // after the choice.
        FragmentController.getInstance().popAllEntriesUntil(getBaseActivity(),
                FragmentType.CREATE_PRODUCT.name(), false);

    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        // NO server call being made here.
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // Returns false, because this fragment sends no requests and has no errors of its own to
        // handle.
        return false;
    }

    private void trackCreateProductCategoryChosen() {
        Bundle createProductBundle = new Bundle();
        // Reads the category just set in onProductTypeSelected, so it must run after those
        // setters.
        createProductBundle.putString("listing_category", mProductItem
                .getCategory().getName());
        // The parent category and the item type are added only when they are non-null; the
        // category name and item name are always sent.
        if (mProductItem.getCategory().getParent() != null) {
            createProductBundle.putString("listing_category_parent",
                    mProductItem.getCategory().getParent().getName());
        }

        createProductBundle.putString("transaction_item_name",
                mProductItem.getName());
        if (mProductItem.getType() != null) {
            createProductBundle.putString("transaction_item_type",
                    mProductItem.getType().getName());
        }

        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_SELECT_CATEGORY, createProductBundle);
    }

    public void setDialogBottomSheet(CustomBottomSheet customBottomSheet) {
        this.mDialogBottomSheet = customBottomSheet;
    }
}
