/*
 * Supplies the messages screen's fragments, one per Tabs constant, each a MessagesListFragment.
 * Each is built from a copy of the screen arguments plus the tab name and any sort and filter
 * stored for that tab. Created fragments are kept in mTabPages by tab, so executeSearch can reach
 * the fragment for a position and destroyFragments can remove them all. In right-to-left mode the
 * inbox and trash fragments swap places and the title order is reversed.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import de.akquinet.android.androlog.Log;

import java.util.HashMap;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.MessagesFragment.Tabs;
import pt.rocket.view.fragments.MessagesListFragment;

public class MessagesPagerAdapter extends FragmentPagerAdapter {
	
	private static final String TAG = MessagesPagerAdapter.class.getSimpleName();
	private final int NUMBER_OF_TABS = Tabs.values().length;
	/**
	 * Cache of created fragments keyed by tab after any RTL swap; destroyFragments sets it to
	 * null, and getItem recreates it when needed.
	 */
	private HashMap<Tabs, BaseFragment> mTabPages = new HashMap<Tabs, BaseFragment>();
	private Bundle mArguments;
	private final String[] mTabs;

	public MessagesPagerAdapter(Context parentActivity, FragmentManager fragmentManger, 
			Bundle bundle) {
		
		super(fragmentManger);
    	// A missing bundle becomes an empty one so getItem can always copy it.
    	mArguments = bundle;
    	if (mArguments == null) {
    		mArguments = new Bundle();
    	}
    	mTabs = parentActivity.getResources().getStringArray(R.array.STRING_MESSAGES_TABS);
		mTabPages = new HashMap<Tabs, BaseFragment>();
	}

	@Override
	public Fragment getItem(int position) {
		return getItem(Tabs.values()[position]);
	}
	
	/**
	 * Returns the cached fragment for the tab or builds a new one. A cached fragment is returned
	 * as it is, so later changes to the arguments don't reach it.
	 */
	public Fragment getItem(Tabs tab) {

		// In RTL the inbox and trash tabs swap places
		if(CustomApplication.INSTANCE.isRTL())
		{
			switch (tab) {
			case INBOX_TAB:
				tab = Tabs.TRASH_TAB;
				break;
			case SENT_TAB:
				break;
			case TRASH_TAB:
				tab = Tabs.INBOX_TAB;
				break;
			}
		}
		
		if(mTabPages == null)
			mTabPages = new HashMap<Tabs,BaseFragment>();			
		Fragment tabPage = mTabPages.get(tab);
		Fragment fragment = null;
	     // Each fragment gets its own copy, so the per-tab keys written below never land in the
	     // shared mArguments.
	     Bundle bundle = new Bundle(mArguments);
	     
	        // sort_list and filter_list map tab names to selected indexes. For example, a
	        // sort_list of {inbox: 2} gives the inbox fragment secton_selected_sort 2.
	        HashMap<String, Integer> SELECTED_SORT_LIST = (HashMap<String, Integer>) bundle.getSerializable("sort_list");
	        HashMap<String, Integer> SELECTED_FILTER_LIST = (HashMap<String, Integer>) bundle.getSerializable("filter_list");

		if (tabPage == null) {
			switch (tab) {
				case INBOX_TAB:
					bundle.putString("selected_tab", "inbox");
					// The filter is read only inside this block, so it is ignored when no
					// non-empty sort_list was passed; the same holds for the other two tabs.
					if (bundle.getSerializable("sort_list") != null && SELECTED_SORT_LIST.size() > 0) {
						if (null != SELECTED_SORT_LIST.get("inbox")) {
							bundle.putInt("secton_selected_sort", SELECTED_SORT_LIST.get("inbox"));
						}
						if (SELECTED_FILTER_LIST != null && null != SELECTED_FILTER_LIST.get("inbox")) {
							bundle.putInt("secton_selected_filter", SELECTED_FILTER_LIST.get("inbox"));
							Log.i(TAG, "code1mCurrentFilter : SELECTED_FILTER_LIST :" + SELECTED_FILTER_LIST.get("inbox"));
						}
					}
					fragment = MessagesListFragment.getInstance(bundle);
					break;
				case SENT_TAB:

					bundle.putString("selected_tab", "sent");

					if (bundle.getSerializable("sort_list") != null && SELECTED_SORT_LIST.size() > 0) {
						if (null != SELECTED_SORT_LIST.get("sent")) {
							bundle.putInt("secton_selected_sort", SELECTED_SORT_LIST.get("sent"));
						}
						if (SELECTED_FILTER_LIST != null && null != SELECTED_FILTER_LIST.get("sent")) {
							bundle.putInt("secton_selected_filter", SELECTED_FILTER_LIST.get("sent"));
							Log.i(TAG, "code1mCurrentFilter : SELECTED_FILTER_LIST :" + SELECTED_FILTER_LIST.get("sent"));
						}
					}
					bundle.putString("selected_tab", "sent");
					fragment = MessagesListFragment.getInstance(bundle);
					break;
				case TRASH_TAB:
					bundle.putString("selected_tab", "trash");
					if (bundle.getSerializable("sort_list") != null && SELECTED_SORT_LIST.size() > 0) {
						if (null != SELECTED_SORT_LIST.get("trash")) {
							bundle.putInt("secton_selected_sort", SELECTED_SORT_LIST.get("trash"));
						}
						if (SELECTED_FILTER_LIST != null && null != SELECTED_FILTER_LIST.get("trash")) {
							bundle.putInt("secton_selected_filter", SELECTED_FILTER_LIST.get("trash"));
							Log.i(TAG, "code1mCurrentFilter : SELECTED_FILTER_LIST :" + SELECTED_FILTER_LIST.get("trash"));
						}
					}

					bundle.putString("selected_tab", "trash");

					fragment = MessagesListFragment.getInstance(bundle);

			}

			// The fragment is cached under the swapped tab, so in RTL the fragment requested for
			// INBOX_TAB is a trash fragment stored under TRASH_TAB.
			tabPage = (BaseFragment) fragment;
			mTabPages.put(tab, (BaseFragment) tabPage);

			Log.d("MyKaymuPagerAdapter","code1messages CREATED TAB : " + tab);
		} else {

			Log.d("MyKaymuPagerAdapter","code1messages SELECTED TAB : " + tab);

		}
		return tabPage;
	}


	
	@Override
	public int getCount() {
		return NUMBER_OF_TABS;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are read in reverse: with N tabs, position 0 shows the last title and position
		// N-1 the first.
		if(CustomApplication.INSTANCE.isRTL()){
			return mTabs[(NUMBER_OF_TABS - 1) - position];
		}else{
			return mTabs[position];
		}
	}


	public void executeSearch(String searchQuery, int position) {

		// Uses the position as getItem(int) does; getItem(Tabs) applies the RTL swap.
		Tabs currentTab = Tabs.values()[position];
		MessagesListFragment convo = (MessagesListFragment) getItem(currentTab);
		
		Log.i(TAG, "codperformSearchch executeSearch : "+searchQuery + " currentTab "+currentTab);
		if (null != convo) {
			Log.i(TAG, "codperformSearchch not null executeSearch : "+searchQuery + " currentTab "+currentTab +" PERFORMING!");
			convo.performSearch(searchQuery);
		}
	}
	
	public void destroyFragments(){
		// Each cached fragment is removed through its own FragmentManager, and the commits run
		// asynchronously. The cache is then dropped, and getItem starts a new one on its next
		// call.
		for (Tabs tab : mTabPages.keySet()){
			destroyFragment(mTabPages.get(tab));
		}
		
		mTabPages = null;
	}
	
	public void destroyFragment(Fragment fragment){
		FragmentManager manager = fragment.getFragmentManager();
    	FragmentTransaction transaction = manager.beginTransaction();
    	transaction.remove(fragment);
    	transaction.commit();
	}

}
