/*
 * Lists the pickup stations passed in the arguments and reports the one the user taps back to the
 * caller. The caller must set the ISelectPickUp callback with setCallbak before the fragment is
 * created, because onCreate notifies it straight away. onCreateView reads the station list, the
 * preselected index and the region-city text, builds the adapter once, and then attaches it to the
 * RecyclerView. A tap sends the position and the station to the callback and closes the screen.
 */
package pt.rocket.view.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.PickUpStationRecyclerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.PickUpStation;
import pt.rocket.view.utils.SpacesItemDecoration;

public class PickUpStationListFragment extends BaseFragment implements PickUpStationRecyclerAdapter.IItemClickListener {

    private ArrayList<PickUpStation> mPickUpStations;
    private PickUpStationRecyclerAdapter mAdapter;

    /**
     * Index of the preselected station. -1 means none is selected and shows a prompt message; the
     * index stays 0 when the argument is absent.
     */
    private int mSelectedStation ;

    private RecyclerView mPickUpStationListView;
    private CartShippingFragment.ISelectPickUp mCallbak;

    private String mRegionCity;
    private View mLoading;

    public PickUpStationListFragment() {
        super(R.string.STRING_PIKUP_STATION_FRAGMENT_TITLE, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.PICKUP_SATION;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is notified here only when setCallbak has run before creation.
        if (mCallbak != null) {
            mCallbak.backFromPickUpFragment(true);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().hideSoftKeyboard();
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.pickup_stations_list_fragment_layout, container, false);
        mLoading = view.findViewById(R.id.loading_overlay);
        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey("pick_up_station_list")) {
                mPickUpStations = arguments.getParcelableArrayList("pick_up_station_list");
            }
            if(arguments.containsKey("pick_up_station_selected")){
                mSelectedStation = arguments.getInt("pick_up_station_selected");
            }
            if(arguments.containsKey("region_city")){
                mRegionCity = arguments.getString("region_city");
            }
            // setupLayout has to run after mLoading is looked up, because it hides that overlay.
            setupLayout();
        }
        if(mSelectedStation == -1){
            view.findViewById(R.id.pick_up_message).setVisibility(View.VISIBLE);
        }
        mPickUpStationListView = (RecyclerView) view.findViewById(R.id.pickup_station_list_grid);
        int margin;
        // Tablets use a side margin of 4, narrower than the 10 used on phones.
        if(getBaseActivity().isTablet()){
            margin = 4;
        }else{
            margin = 10;
        }

        mPickUpStationListView.addItemDecoration(new SpacesItemDecoration(margin, 0, margin, 0));
        mPickUpStationListView.setAdapter(mAdapter);
        // The list is reversed by hand for right-to-left languages only below Android 4.2 (API
        // 17), since the platform does not mirror layouts itself before that level.
        boolean isRTL = CustomApplication.INSTANCE.isRTL() && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
        mPickUpStationListView.setLayoutManager(new LinearLayoutManager(getBaseActivity(),LinearLayoutManager.VERTICAL,isRTL));
        mAdapter.setOnItemClickListener(this);
        return view;
    }

    private void setupLayout() {
        // The adapter is built only once, so a view created again later reuses the adapter and its
        // first data set.
        if(mAdapter == null) {
            mAdapter = new PickUpStationRecyclerAdapter.Builder().withDataSet(mPickUpStations).setSelectedStation(mSelectedStation).setRegionAndCity(mRegionCity).build(getBaseActivity().getApplicationContext());
            mAdapter.notifyDataSetChanged();
            mLoading.setVisibility(View.GONE);
        }
    }


    @Override
    public void onItemClick(int position, View view) {
        // Without a callback, the tap is ignored and the screen stays open.
        if(mCallbak != null){
            mCallbak.setSelectedPickUpStation(position,mPickUpStations.get(position));
            getBaseActivity().onBackPressed();
        }
    }
    public void setCallbak(CartShippingFragment.ISelectPickUp callback){
        this.mCallbak = callback;
    }
}
