/*
 * A bottom sheet letting the user pick a quantity from "quantity_list", with "current_quantity"
 * pre-selected when present. Tapping a row marks it and, after the click returns, passes the
 * tapped index to the slide listener's onClosed in a reused bundle. The listener must be set
 * before the view is created to be attached to the layout.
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

public class QuantitySheet extends BaseFragment{
	
	private ClosableSlidingLayout.SlideListener mListener;
	
	/**
	 * Reused across taps, so each selection overwrites the previous index.
	 */
	private Bundle responseBundle = new Bundle();
	
	private SheetListAdapter mGenericAdapter;
	private ArrayList<GenericObject> mQuantityList = new ArrayList<GenericObject>();
	
	public QuantitySheet() {
		super(true, true, false);
	}
	
	public static QuantitySheet getInstance(Bundle args) {
		QuantitySheet fragment = new QuantitySheet();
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
		
		// Arguments must be set and contain this list, because its size is read just below.
		mQuantityList = args.getParcelableArrayList("quantity_list");
		final GenericObject selectedObject = args.getParcelable("current_quantity");
		
		android.util.Log.i("QUANTITY", " quantity size "+mQuantityList.size());
		
		String sheetTitle = getResources().getString(R.string.STRING_EDIT_QUANTITY);
		final TextView mTitle = (TextView)mRoot.findViewById(R.id.sheet_title);
		mTitle.setText(sheetTitle);
		
		// No current option is given here. The pre-selection is applied by object right after.
		this.mGenericAdapter = new SheetListAdapter(getBaseActivity(), mQuantityList,null, true);
		final ListView mContainerList = (ListView)mRoot.findViewById(R.id.sheet_list);
		if(selectedObject != null){
			// The initial selection is set by object, while taps select by position.
			mGenericAdapter.setSelected(selectedObject);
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

			// Writes the filter-option index key and the SIZE type, the same keys SizeSheet uses.
			// A listener branching on sheet type therefore handles a quantity pick through the
			// size path.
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
