/*
 * Shows a bottom sheet inside a ClosableSlidingLayout, holding a list of GenericObject options and
 * an optional title. The items and the title are read from the arguments under "items_key" and
 * "title_key" in onCreate. The click listener reaches the ListView only in onCreateView, so
 * setOnItemClickListener must be called before the view is created. Both request callbacks do
 * nothing, and onErrorEvent returns false.
 */
package pt.rocket.view.fragments.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.SheetListAdapter;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.objects.GenericObject;

public class GenericListOptionsBottomSheetFragment extends BaseFragment {

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private ArrayList<GenericObject> mBottomListItems;
    private String mSheetTitle;

    public GenericListOptionsBottomSheetFragment() {
        super(Boolean.valueOf(true));
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {}

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, both the items and the title stay null.
        if(bundle != null){
            mBottomListItems = bundle.getParcelableArrayList("items_key");
            mSheetTitle = bundle.getString("title_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ClosableSlidingLayout layoutSheet  = (ClosableSlidingLayout) inflater.inflate(R.layout.sheet_layout,container,false);

        //Sheet Title
        TextView sheetTitle = (TextView) layoutSheet.findViewById(R.id.sheet_title);
        ViewGroup sheetWrapper = (ViewGroup) layoutSheet.findViewById(R.id.wrapper);
        // A null or empty title hides the whole title wrapper, not just the text.
        if(!TextUtils.isEmpty(mSheetTitle)){
            sheetTitle.setText(mSheetTitle);
        }else{
            sheetWrapper.setVisibility(View.GONE);
        }

        //Sheet List
        final SheetListAdapter sheetListAdapter = new SheetListAdapter(getBaseActivity(),mBottomListItems,null,true);
        ListView sheetList = (ListView) layoutSheet.findViewById(R.id.sheet_list);
        // The listener is read once here, so later calls to setOnItemClickListener have no effect
        // on a list that already exists.
        sheetList.setOnItemClickListener(this.mOnItemClickListener);
        sheetList.setAdapter(sheetListAdapter);
        // Hands the list to the sliding layout as its target view.
        layoutSheet.setTarget(sheetList);

        return layoutSheet;
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;
    }
}
