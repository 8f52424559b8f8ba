/*
 * Shows one catalog filter's options as a searchable multi-select list inside a sliding sheet and
 * reports back through the SlideListener given to getInstance. onCreateView reads the Filter
 * parcelable from the arguments, sorts its options by name, keeps a cloned copy as the initial
 * state and builds a FiltersListAdapter over the live list. For filters without visual info, each
 * selected option is mirrored as a tag view in mFilterListSelected, and clicks on list rows or
 * tags keep the two in step. Search text filters the adapter, save closes with a bundle naming the
 * filter sheet type, and cancel restores each option from the clone.
 */
package pt.rocket.view.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.FiltersListAdapter;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.WrapperLayout;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.FilterOption;
import pt.rocket.view.utils.tracking.TrackingManager;

public class CatalogFilterListDialogFragment extends BaseFragment {

    /**
     * Set in onCreate and sent with the timing event in onResume, so the timing spans from
     * creation to resume.
     */
    private long beginRequestMillis;
    private Filter filter;
    private String title;
    /**
     * Replaced in onCreateView by the list returned from the filter; the cancel branch overwrites
     * its entries in place.
     */
    private ArrayList<FilterOption> filterOptions= new ArrayList<>();
    /**
     * Clone of the sorted options, taken before any user change. Cancel compares against it and
     * copies from it by position, so both lists must share the same order.
     */
    private ArrayList<FilterOption> initialFilterOptions= new ArrayList<>();
    private FiltersListAdapter adapter;
    private MaterialEditText mSearch;
    private WrapperLayout mFilterListSelected;
    private ClosableSlidingLayout.SlideListener mListener;

    public CatalogFilterListDialogFragment() {super(true,true,true);}

    public static CatalogFilterListDialogFragment getInstance(Bundle arguments, ClosableSlidingLayout.SlideListener mListener){
        CatalogFilterListDialogFragment dialogFragment = new CatalogFilterListDialogFragment();
        if(arguments != null)
            dialogFragment.setArguments(arguments);
        // The listener is kept in a field, not in the arguments bundle.
        dialogFragment.mListener = mListener;
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        beginRequestMillis = System.currentTimeMillis();
        // Recreated by the system, the list lacks the listener that getInstance hands over, so it
        // closes; the filter can be opened again from the drawer.
        if (mListener == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        filterOptions= new ArrayList<>();
        // Precondition: the arguments must hold a Filter under the key filter.
        filter = getArguments().getParcelable("filter");

        FiltersListAdapter.FilterListType filterListType = FiltersListAdapter.FilterListType.SORTED;
        boolean hasTitle = true;

        title = filter.getName();

        filterOptions= filter.getFilterOptions();
        // Sorting by name happens before cloning, so the initial copy and the live list line up
        // index by index; for example, options B and A become A and B in both lists.
        Collections.sort(filterOptions, new Comparator<FilterOption>() {
            @Override
            public int compare(FilterOption lhs, FilterOption rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        initialFilterOptions = FilterOption.cloneList(filterOptions);
        // Filters with visual info use the image layout with no title. That also turns off tags,
        // because restoreTagsState runs only for SORTED lists with a title and the item listener
        // skips tags when visual info is set.
        if(filter.getHasVisualInfo()){
            filterListType = FiltersListAdapter.FilterListType.IMAGE;
            hasTitle = false;
        }

        View view = inflater.inflate(R.layout.filter_list_fragment_layout, container, false);
        adapter = new FiltersListAdapter(getBaseActivity(), filterListType,filterOptions
                ,hasTitle,FiltersListAdapter.DrawableType.CHECKBOX);
        // Lets several options stay checked at the same time.
        adapter.setMultiSelection(true);

        mFilterListSelected = (WrapperLayout) view.findViewById(R.id.filter_list_selected);
        CustomExpandableListView listView = (CustomExpandableListView) view.findViewById(R.id.filter_list);
        listView.setExpanded(true);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);

        mSearch = (MaterialEditText) view.findViewById(R.id.filter_list_search);
        mSearch.addTextChangedListener(textWatcher);

        CustomTextView filterListTitle = (CustomTextView) view.findViewById(R.id.title);
        filterListTitle.setText(title);

        view.findViewById(R.id.save).setOnClickListener(onClickListener);
        view.findViewById(R.id.cancel).setOnClickListener(onClickListener);

        // Rebuilds tags for options that are already selected when the view is created.
        if(filterListType == FiltersListAdapter.FilterListType.SORTED && hasTitle)
            restoreTagsState();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        getResources();
        String screenName = "Filters_" + title;

        bundle.putString("screen_name", screenName);
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.FILTERS_LIST, bundle);

        bundle.putLong("begin_time", beginRequestMillis);
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.FILTERS_LIST, bundle);

    }

    @Override public void onPause() {
        super.onPause();
        getBaseActivity().hideSoftKeyboard();
    }

    private void restoreTagsState(){
        // Walks the adapter's current items and adds a tag for each selected one; clicking a tag
        // toggles its option by id and removes the tag by its text.
        for (int i =0; i< adapter.getCount(); i++){
            final FilterOption fOption = (FilterOption) adapter.getItem(i);
            if(adapter.getSelectedState(i)){
                TextView tagView = (TextView) View.inflate(getContext(), R.layout.filter_brands_tag_layout, null);
                tagView.setText(fOption.getLabel());
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.toggleStateThroughId(fOption.getId());
                        removeTag(((TextView) v).getText().toString());
                    }
                });
                mFilterListSelected.addView(tagView);
            }
        }
    }

    /**
     * Removes only the first tag whose text matches, ignoring case; with tags Red and red,
     * removing red drops the first one.
     */
    private void removeTag(String tagName){
        for (int i = 0; i < mFilterListSelected.getChildCount(); i++) {
            TextView tagView = (TextView) mFilterListSelected.getChildAt(i);
            if(tagName.equalsIgnoreCase(tagView.getText().toString())){
                mFilterListSelected.removeViewAt(i);
                return;
            }
        }
    }

    private final AdapterView.OnItemClickListener onItemClickListener =  new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final FiltersListAdapter adapter = (FiltersListAdapter) parent.getAdapter();
            // The state is toggled first, so getSelectedState below reads the new state: a newly
            // checked option gets a tag, and an unchecked one loses the first tag matching its
            // label.
            adapter.toggleSelectedState(position);

            if(!filter.getHasVisualInfo()) {
                final FilterOption fOption = (FilterOption) adapter.getItem(position);
                if (adapter.getSelectedState(position)) {
                    TextView tagView = (TextView) View.inflate(getContext(), R.layout.filter_brands_tag_layout, null);
                    tagView.setText(fOption.getLabel());
                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tags made here unselect by label, while tags from restoreTagsState
                            // toggle by id.
                            adapter.unselectItem(fOption.getLabel());
                            removeTag(((TextView) v).getText().toString());
                        }
                    });
                    /** ADD VIEWS*/
                    mFilterListSelected.addView(tagView);

                } else {
                    /** REMOVE VIEWS*/
                    for (int i = 0; i < mFilterListSelected.getChildCount(); i++) {
                        TextView tagView = (TextView) mFilterListSelected.getChildAt(i);
                        if (tagView.getText().toString().equalsIgnoreCase(fOption.getLabel())) {
                            mFilterListSelected.removeViewAt(i);
                            break;
                        }
                    }
                }
            }
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change reruns the adapter's filter with the full current text, which narrows
            // the visible options.
            adapter.getFilter().filter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int viewId = v.getId();
            if (viewId == R.id.save) {

                // Keeps the current selections and closes with a bundle that holds only the sheet
                // type.
                mListener.onClosed(createResponseBundle());
                return;



            } else if (viewId == R.id.cancel) {
                /**
                 * Reverts options selected since the list was opened and
                 * restores every option to its initial state.
                 **/
                for (int position = 0; position < filterOptions.size(); position++) {
                    // Skips positions beyond the clone, so a longer live list cannot index past
                    // it.
                    if(position < initialFilterOptions.size()) {
                        // Only options that went from unselected to selected are toggled back in
                        // the adapter, and each entry is then replaced by a fresh clone of its
                        // initial state. For example, if option 2 started unchecked and is now
                        // checked, the adapter toggles its id and index 2 gets the unchecked
                        // clone.
                        if (!initialFilterOptions.get(position).isSelected() && filterOptions.get(position).isSelected())
                            adapter.toggleStateThroughId(initialFilterOptions.get(position).getId());
                        filterOptions.set(position, (FilterOption) initialFilterOptions.get(position).clone());
                        getBaseActivity().hideSoftKeyboard();
                    }
                }
            }

            mListener.onClosed(null);

        }
    };

    /**
     * Request callbacks do nothing here: success is ignored and errors return false.
     */
    @Override protected void onSuccessEvent(BaseRequest request) {

    }

    @Override protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }

    private Bundle createResponseBundle(){

        // The bundle holds only the FILTER sheet type under right_drawer_sheet_type; no option
        // data is put into it.
        Bundle resultBundle = new Bundle();

        resultBundle.putSerializable("right_drawer_sheet_type", CustomBottomSheet.SheetType.FILTER);

        return resultBundle;
    }
}
