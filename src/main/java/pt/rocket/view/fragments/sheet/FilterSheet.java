/*
 * A bottom sheet listing the options of the Filter passed under "filter", shown as plain rows or
 * as image rows when the filter has visual info. Tapping a row flips that option in the adapter.
 * After the click returns, the option, its index and the FILTER sheet type go to the slide
 * listener's onClosed. The close button sends null instead. Arguments must be set before the view
 * is created. Without a filter, an empty sheet is returned.
 */
package pt.rocket.view.fragments.sheet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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
import pt.rocket.view.adapters.FiltersListAdapter;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.FilterOption;

public class FilterSheet extends BaseFragment{

    /**
     * The listener to verify if the sheet is open or closed
     * */
    private ClosableSlidingLayout.SlideListener mListener;

    /**
     * Final and reused, so every tap overwrites the same keys. A listener that keeps a reference
     * to this bundle sees later taps too.
     */
    private final Bundle mResponseBundle = new Bundle();

    /**
     * Replaced by the filter's own option list in onCreateView, so adapter positions index this
     * list directly.
     */
    private ArrayList<FilterOption> mFilterOptions = new ArrayList<FilterOption>();

    /**
     * The filter that represents the list.
     * */
    private Filter mFilter;

    /**
     *
     * The adapter
     **/
    private FiltersListAdapter mFilterAdapter;

    /**
     * Default constructor for the class.
     * */
    public FilterSheet() {
        super(true, true, true);
    }

    public static FilterSheet getInstance(Bundle args) {
        FilterSheet fragment = new FilterSheet();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

    }


    public void setSlidingListener(ClosableSlidingLayout.SlideListener listener) {
        this.mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {

        final ClosableSlidingLayout mRoot = (ClosableSlidingLayout) inflater.inflate(R.layout.sheet_layout, container, false);
        final int windowHeight = getBaseActivity().getWindowManager().getDefaultDisplay().getHeight();
        final Bundle args = getArguments();
        mFilter = args.getParcelable("filter");



        if(mFilter!=null){

            FiltersListAdapter.FilterListType type = FiltersListAdapter.FilterListType.LIST;
            // An explicit "title_key" argument overrides the title. Otherwise the filter's name is
            // used.
            String sheetTitle =  args.getString("title_key", mFilter.getName());
            final TextView mTitle = (TextView) mRoot.findViewById(R.id.sheet_title);
            mTitle.setText(sheetTitle);


            mFilterOptions = mFilter.getFilterOptions();

            // A filter with visual info switches the adapter to IMAGE rows. All other filters stay
            // LIST.
            if (mFilter.getHasVisualInfo())
                type = FiltersListAdapter.FilterListType.IMAGE;

            mFilterAdapter = new FiltersListAdapter(getBaseActivity(), type, mFilterOptions, FiltersListAdapter.DrawableType.CHECK);
            final ListView mContainerList = (ListView) mRoot.findViewById(R.id.sheet_list);

            mRoot.setTarget(mContainerList);

            mRoot.setCloseButton(mRoot.findViewById(R.id.close_icon), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Null tells the listener this was a plain close with no selection, unlike a
                    // row tap.
                    if (mListener != null)
                        mListener.onClosed(null); // just close it
                }
            }, windowHeight * 0.7f);

            mContainerList.setOnItemClickListener(mOnItemClickListener);

            mContainerList.setAdapter(mFilterAdapter);

            mContainerList.setSelector(getResources().getDrawable(R.drawable.selector_dialog_list_selected_item_color));
            
            // The listener is attached only if setSlidingListener ran before this view was
            // created.
            if (this.mListener != null)
                mRoot.setSlideListener(mListener);

        }

        return mRoot;

    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
            FilterOption filterOption;
            mResponseBundle.putSerializable("right_drawer_sheet_type", CustomBottomSheet.SheetType.FILTER);
            // Reads from mFilterOptions, the same list the adapter shows, so pos maps to the
            // tapped row.
            filterOption = mFilterOptions.get(pos);
            // The cast requires each FilterOption to be Parcelable, otherwise it throws
            // ClassCastException.
            mResponseBundle.putParcelable("right_drawer_filter_option", (Parcelable) filterOption);
            mResponseBundle.putInt("right_drawer_filter_option_index", pos);
            // The bundle carries the option object and its index, not the state the adapter
            // flipped it to.
            mFilterAdapter.toggleSelectedState(pos);
            mFilterAdapter.notifyDataSetChanged();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, " FILTER SHEET " + mResponseBundle);
                    if (mListener != null)
                        mListener.onClosed(mResponseBundle);
                }
            });
        }
    };

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }


}
