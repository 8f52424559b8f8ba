/*
 * A bottom-sheet fragment that lists the sort options passed in its arguments and marks the
 * current one as selected. Tapping a row stores the chosen index and the SORT sheet type in a
 * reused response bundle. That bundle is handed to the slide listener's onClosed on a later pass
 * of the main loop. The close button sends the same bundle. setSlidingListener must be called
 * before the view is created so that the layout receives the listener.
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
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.objects.GenericObject;

public class CatalogSortSheet extends BaseFragment{

	/**
	 * The listener to verify if the sheet is open or closed
	 * */
	private ClosableSlidingLayout.SlideListener mListener;
	
	/**
	 * The current sort selected
	 * */
	private int mCurrentSortIndex;

	/**
	 * The adapter
	 * */
	SheetListAdapter mGenericAdapter;
	
	/**
	 * The list
	 * */
	private ListView mContainerList;
	
	/**
	 * Reused across taps, so it keeps the last chosen index. The close button sends this bundle
	 * too, and it is empty if nothing was tapped.
	 */
	private Bundle responseBundle = new Bundle();
	
	/**
	 * Constructor of the class
	 * */
	public CatalogSortSheet() {
		super(true, true, true);
	}
	
	/**
	 * With null args no arguments are set, and onCreateView then skips building the list entirely.
	 */
	public static CatalogSortSheet getInstance(Bundle args) {
		CatalogSortSheet fragment = new CatalogSortSheet();
		if(args!=null){
			fragment.setArguments(args);
		}
		return fragment;
	}
	
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		
	}
	
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		return false;
	}
	
	public void setSlidingListener(ClosableSlidingLayout.SlideListener listener){
		this.mListener = listener;
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		ClosableSlidingLayout mRoot = (ClosableSlidingLayout)inflater.inflate(R.layout.sheet_layout, container, false);
		// Feeds the close-button threshold below: 70% of the display height, so a 1920 px display
		// gives 1344.0.
		final int windowHeight = getBaseActivity().getWindowManager().getDefaultDisplay().getHeight();
		Bundle args = getArguments();
		
		TextView mTitle = (TextView)mRoot.findViewById(R.id.sheet_title);
		mTitle.setText(getBaseActivity().getString(R.string.STRING_CATALOG_SORT_BY));
		
		this.mContainerList = (ListView)mRoot.findViewById(R.id.sheet_list);
		
		mRoot.setTarget(mContainerList);
		
		if(this.mListener!=null)
			mRoot.setSlideListener(mListener);
		
		mRoot.setCloseButton(mRoot.findViewById(R.id.close_icon), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.onClosed(responseBundle);
			}
		}, windowHeight*0.7f);
		
		if(args!=null){
			ArrayList<GenericObject> sortList = args.getParcelableArrayList("right_drawer_sort_list");
			// Defaults to the ordinal of POPULARITY when no index was passed. The index must fall
			// inside sortList, or get throws.
			mCurrentSortIndex=args.getInt("right_drawer_sort_index",ProductsSortConstants.POPULARITY.ordinal());
			
			GenericObject currentOption = sortList.get(mCurrentSortIndex);
			// The option at the current index is handed to the adapter as the current choice, so
			// it is marked when the sheet opens.
			this.mGenericAdapter = new SheetListAdapter(getBaseActivity(), sortList, currentOption,true);
			this.mContainerList.setAdapter(mGenericAdapter);
			this.mContainerList.setOnItemClickListener(onItemClickListener);
			
		}
		return mRoot;

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Applies extended_toolbar only when the key is present, so a missing key leaves the
		// toolbar state unchanged.
		if (getArguments() != null && getArguments().containsKey("extended_toolbar")) {
			boolean extendedToolbar = getArguments().getBoolean("extended_toolbar");
			setExtendedToolBarActive(extendedToolbar);
		}
	}

	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
			
			// The position indexes the right_drawer_sort_list passed in, so the receiver can look
			// the option up in its own copy.
			responseBundle.putInt("right_drawer_sort_index", position);
			responseBundle.putSerializable("right_drawer_sheet_type", CustomBottomSheet.SheetType.SORT);
			
			mGenericAdapter.setSelected(position);
			
			Log.i("FILTER_ISSUE", " responseBundle "+responseBundle);
			
			mGenericAdapter.notifyDataSetChanged();
			
			// Posting defers onClosed until this click callback and the adapter refresh have
			// returned.
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if(mListener!=null)
                        mListener.onClosed(responseBundle);
                }
            });
		}
	};		
	
	
	
}
