/*
 * A bottom sheet listing the buyable size variants from "buyable_list", with the size of the
 * "product_simple" product pre-selected. A tap marks the row and, after the click returns, sends
 * its index and the SIZE sheet type to the slide listener's onClosed through a reused bundle.
 * Arguments must be set before the view is created, and the listener must be set by then for the
 * layout to receive it.
 */
package pt.rocket.view.fragments.sheet;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.SheetListAdapter;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.SimpleProduct;

public class SizeSheet extends BaseFragment{
	/**
	 * The size that represents the list.
	 * */
	private DetailedProduct mProduct;
	
	/**
	 * The listener to verify if the sheet is open or closed
	 * */
	private ClosableSlidingLayout.SlideListener mListener;
	
	/**
	 * Reused across taps, so each selection overwrites the previous index.
	 */
	private Bundle responseBundle = new Bundle();
	
	private SheetListAdapter mGenericAdapter;
	private ArrayList<SimpleProduct> mSizesOptions = new ArrayList<SimpleProduct>();

	private SimpleProduct mSelectedSimple;
	
	public SizeSheet(){
		super(true, true, false);
	}

	
	public static SizeSheet getInstance(Bundle args) {
		SizeSheet fragment = new SizeSheet();
		if(args!=null){
			fragment.setArguments(args);
		}
		return fragment;
	}


	public void setSlidingListener(ClosableSlidingLayout.SlideListener listener){
		this.mListener = listener;
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		setHasFABMenuEnabled(true);
		
		ClosableSlidingLayout mRoot = (ClosableSlidingLayout)inflater.inflate(R.layout.sheet_layout, container, false);
		
		Bundle args = getArguments();
		
		
		this.mProduct = args.getParcelable("filter");
		
		this.mSelectedSimple = args.getParcelable("product_simple");
		// Becomes the adapter's data, so tapped positions index this list.
		this.mSizesOptions =args.getParcelableArrayList("buyable_list");
		

		final TextView mTitle = (TextView)mRoot.findViewById(R.id.sheet_title);
		mTitle.setText(getString(R.string.STRING_CHOOSE_SIZE));
		
		this.mGenericAdapter = new SheetListAdapter(getBaseActivity(), mSizesOptions,null, true);
		final ListView mContainerList = (ListView)mRoot.findViewById(R.id.sheet_list);
		if(mSelectedSimple != null){
			// Builds the pre-selection from the simple product's SKU and size variation. Whether a
			// row is marked depends on how the adapter matches this object.
			GenericObject currentSize = new GenericObject(mSelectedSimple.getSku(),mSelectedSimple.getSizeVariation());
			if(mSelectedSimple != null)
				mGenericAdapter.setSelected(currentSize);
		}
		
		
		mRoot.setTarget(mContainerList);
		
		mContainerList.setOnItemClickListener(onItemClickListener);
		mContainerList.setAdapter(mGenericAdapter);
		
		if(this.mListener!=null)
			mRoot.setSlideListener(mListener);
		
		return mRoot;
	}
	
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

			// The position indexes "buyable_list", so the receiver can find the chosen variant in
			// its own copy of that list.
			responseBundle.putInt("right_drawer_filter_option_index", position);
			responseBundle.putSerializable("right_drawer_sheet_type", CustomBottomSheet.SheetType.SIZE);
			mGenericAdapter.setSelected(position);
			mGenericAdapter.notifyDataSetChanged();
			// Posting defers onClosed until this click callback and the adapter refresh have
			// returned.
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, " FILTER SHEET " + responseBundle);
                    if(mListener!=null)
                        mListener.onClosed(responseBundle);
                }
            });
		}
	};	
	
	
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		
	}
	
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		return false;
	}
}
