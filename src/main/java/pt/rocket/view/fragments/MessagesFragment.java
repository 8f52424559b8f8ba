/*
 * Hosts a tab pager of message-thread lists (inbox, sent, trash) and keeps per-tab state the list
 * pages read back: scroll position, page number, cached threads, total count, and the sort and
 * filter choices. Tab strings from callers map to Tabs ordinals, which key the maps. In onResume
 * it builds a fresh pager adapter with the arguments plus the current sort/filter maps, selects a
 * tab and may show a tips wizard. onPause remembers the shown tab and tears the adapter's
 * fragments down, so each resume starts clean. Menu actions are forwarded to the list fragment on
 * the current page, and search input reaches the adapter through a delayed handler.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.MessagesPagerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.listeners.OnSearchListener;
import pt.rocket.view.objects.MessageThread;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.wizards.WizardFragment;

/**
 * This fragment is about showing messages in threads
 */
public class MessagesFragment extends BaseFragment implements View.OnClickListener  {
	
	/**
	 * Ordinals 0, 1 and 2 key the per-tab maps and are compared with pager positions when
	 * tracking.
	 */
	public static enum Tabs {
		INBOX_TAB,
		SENT_TAB,
		TRASH_TAB;		
	}
	
	private final boolean mHideOverflow = false ;
	/**
	 * Pager index to reselect on resume when the arguments carry no default tab; set by the
	 * constructor, by restored state and by onPause.
	 */
	private int mCurrentSelectedTab;

	/**
	 * Both maps are created in onCreate, so the scroll and page accessors below need onCreate to
	 * have run; their contents are not saved, so they reset when the fragment is recreated.
	 */
	private HashMap<Integer, Integer> mCurrentScrollPosition;
	private HashMap<Integer, Integer> mCurrentPage;

	/**
	 * Control ListView current scroll position. The Message Thread scroll position are save in a hash mapping
	 * 
	 * @param tab
	 * @param position
	 */
	public void setCurrentScrollPosition(String tab, int position) {
		// "trash" and "sent" match exactly; "inbox" and any other string fall to the inbox slot. A
		// null tab throws NullPointerException, because a Java switch on a String dereferences it.
		switch (tab) {
		case "trash": {
			mCurrentScrollPosition.put(Tabs.TRASH_TAB.ordinal(), position);
			break;
		}
		case "sent": {
			mCurrentScrollPosition.put(Tabs.SENT_TAB.ordinal(), position);
			break;
		}
		case "inbox":
		default: {
			mCurrentScrollPosition.put(Tabs.INBOX_TAB.ordinal(), position);
			break;
		}
		}
	}

	/**
	 * Getters for the current scroll position based on the tab
	 * 
	 * @param tab
	 */
	public int getCurrentScrollPosition(String tab) {

		// Stays 0 when the tab has no stored position, so a list with no record starts at the top.
		int currentScrollPosition = 0;

		switch (tab) {
		case "trash": {

			if (mCurrentScrollPosition.containsKey(Tabs.TRASH_TAB.ordinal())) {
				currentScrollPosition = mCurrentScrollPosition.get(Tabs.TRASH_TAB.ordinal());
			}
			break;
		}
		case "sent": {

			if (mCurrentScrollPosition.containsKey(Tabs.SENT_TAB.ordinal())) {
				currentScrollPosition = mCurrentScrollPosition.get(Tabs.SENT_TAB.ordinal());
			}
			break;
		}
		case "inbox":
		default: {

			if (mCurrentScrollPosition.containsKey(Tabs.INBOX_TAB.ordinal())) {
				currentScrollPosition = mCurrentScrollPosition.get(Tabs.INBOX_TAB.ordinal());
			}
			break;
		}
		}

		return currentScrollPosition;
	}

	/**
	 * Control the current page of each tab. The Message Thread pages are saved in a hash mapping
	 *
	 * @param tab
	 * @param page
	 */
	public void setCurrentPage(String tab, int page) {

		switch (tab) {
		case "trash": {
			mCurrentPage.put(Tabs.TRASH_TAB.ordinal(), page);
			break;
		}
		case "sent": {
			mCurrentPage.put(Tabs.SENT_TAB.ordinal(), page);
			break;
		}
		case "inbox":
		default: {
			mCurrentPage.put(Tabs.INBOX_TAB.ordinal(), page);
			break;
		}
		}
	}

	/**
	 * Getters for the current page based on the tab, 1 by default
	 *
	 * @param tab
	 */
	public int getCurrentPage(String tab) {

		// Pages count from 1: getCurrentPage("sent") returns 1 until setCurrentPage("sent", n) has
		// stored n.
		int currentPage = 1;

		switch (tab) {
		case "trash": {

			if (mCurrentPage.containsKey(Tabs.TRASH_TAB.ordinal())) {
				currentPage = mCurrentPage.get(Tabs.TRASH_TAB.ordinal());
			}
			break;
		}
		case "sent": {

			if (mCurrentPage.containsKey(Tabs.SENT_TAB.ordinal())) {
				currentPage = mCurrentPage.get(Tabs.SENT_TAB.ordinal());
			}
			break;
		}
		case "inbox":
		default: {

			if (mCurrentPage.containsKey(Tabs.INBOX_TAB.ordinal())) {
				currentPage = mCurrentPage.get(Tabs.INBOX_TAB.ordinal());
			}
			break;
		}
		}

		return currentPage;
	}


	/**
	 * Thread lists cached per tab, so a page can show its earlier results without refetching while
	 * this fragment lives.
	 */
	private final HashMap<Integer, ArrayList<MessageThread>> mMessageThreadList = new HashMap<>();
	
	public void setMessageThreadList(String tab, ArrayList<MessageThread> messageThreadList) {
		switch (tab) {
		case "trash": {
			mMessageThreadList.put(Tabs.TRASH_TAB.ordinal(), messageThreadList);
			break;
		}
		case "sent": {
			mMessageThreadList.put(Tabs.SENT_TAB.ordinal(), messageThreadList);
			break;
		}
		case "inbox":
		default: {
			mMessageThreadList.put(Tabs.INBOX_TAB.ordinal(), messageThreadList);
			break;
		}
		}
	}
	/**
	 * Returns null, not an empty list, when no list was stored for the tab, so callers must check
	 * for null.
	 */
	public ArrayList<MessageThread> getMessageThreadList(String tab) {
		
		switch (tab) {
		case "trash": {
			return mMessageThreadList.containsKey(Tabs.TRASH_TAB.ordinal()) ? mMessageThreadList.get(Tabs.TRASH_TAB.ordinal()) : null;
		}
		case "sent": {
			return mMessageThreadList.containsKey(Tabs.SENT_TAB.ordinal()) ? mMessageThreadList.get(Tabs.SENT_TAB.ordinal()) : null;
		}
		case "inbox":
		default: {
			return mMessageThreadList.containsKey(Tabs.INBOX_TAB.ordinal()) ? mMessageThreadList.get(Tabs.INBOX_TAB.ordinal()) : null;
		}
		}
	}


	public void setTotalNumberOfMessages(String tab, int totalNumberOfMessages) {
		switch (tab) {
		case "trash": {
			mTotalNumberOfMessages.put(Tabs.TRASH_TAB.ordinal(), totalNumberOfMessages);
			break;
		}
		case "sent": {
			mTotalNumberOfMessages.put(Tabs.SENT_TAB.ordinal(), totalNumberOfMessages);
			break;
		}
		case "inbox":
		default: {
			mTotalNumberOfMessages.put(Tabs.INBOX_TAB.ordinal(), totalNumberOfMessages);
			break;
		}
		}
	}
	
	
	/**
	 * Totals per tab; the getter returns 0 for a tab that was never set.
	 */
	private final HashMap<Integer, Integer> mTotalNumberOfMessages = new HashMap<>();
	public int getTotalNumberOfMessages(String tab) {

		int totalNumberOfMessages = 0;

		switch (tab) {
		case "trash": {
			if (mTotalNumberOfMessages.containsKey(Tabs.TRASH_TAB.ordinal())) {
				totalNumberOfMessages = mTotalNumberOfMessages.get(Tabs.TRASH_TAB.ordinal());
			}
			break;
		}
		case "sent": {

			if (mTotalNumberOfMessages.containsKey(Tabs.SENT_TAB.ordinal())) {
				totalNumberOfMessages = mTotalNumberOfMessages.get(Tabs.SENT_TAB.ordinal());
			}
			break;
		}
		case "inbox":
		default: {

			if (mTotalNumberOfMessages.containsKey(Tabs.INBOX_TAB.ordinal())) {
				totalNumberOfMessages = mTotalNumberOfMessages.get(Tabs.INBOX_TAB.ordinal());
			}
			break;
		}
		}

		return totalNumberOfMessages;
	}


	/**
	 * These keys are used both in saved instance state and in the bundle given to the pager
	 * adapter.
	 */
	private static final String DEFAULT_TAB_KEY = "default_tab";
	private static final String SORT_LIST_KEY = "sort_list";
	private static final String FILTER_LIST_KEY = "filter_list";

	public MessagesFragment() {
		super(R.string.STRING_MESSAGES, EnumSet.of(ActionBarMenuItem.RIGHT_DRAWER,
				ActionBarMenuItem.FILTER,
				ActionBarMenuItem.CUSTOM_SEARCH),false);
		
		// In right-to-left layouts the tab order is mirrored, so inbox sits at the last index: (3
		// - 1) - 0 = 2; otherwise it is 0.
		mCurrentSelectedTab = (CustomApplication.INSTANCE.isRTL()) ? (Tabs.values().length - 1)- Tabs.INBOX_TAB.ordinal() : Tabs.INBOX_TAB.ordinal();
	}

	private MessagesPagerAdapter mMessagesPagerAdapter;
	private ViewPager mMessagesPager;
	private TabLayout mMessagesPagerTabStrip;
	private ViewPager.OnPageChangeListener mPageChangeListener;
    private WizardFragment mWizardFragment;

	/**
	 * Keyed by tab name string rather than ordinal; filled by mSaveSectionSortFilterHandler and
	 * handed to the adapter in onResume.
	 */
	private HashMap<String, Integer> mTabSortSelected = new HashMap<>();
	private HashMap<String, Integer> mTabFilterSelected = new HashMap<>();

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.MESSAGES;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A saved tab overrides the constructor's default. The filter map is read only when the
		// sort key is present, because onSaveInstanceState always writes both together.
		if (null != savedInstanceState && savedInstanceState.containsKey(DEFAULT_TAB_KEY))
			mCurrentSelectedTab = savedInstanceState.getInt(DEFAULT_TAB_KEY);
		if (null != savedInstanceState && savedInstanceState.containsKey(SORT_LIST_KEY)) {
			mTabSortSelected = (HashMap<String, Integer>)savedInstanceState.getSerializable(SORT_LIST_KEY);
			mTabFilterSelected = (HashMap<String, Integer>)savedInstanceState.getSerializable(FILTER_LIST_KEY);
		} else {
            mTabSortSelected = new HashMap<>();
            mTabFilterSelected = new HashMap<>();
        }
		setHasOptionsMenu(true);

		mCurrentScrollPosition = new HashMap<>();
		mCurrentPage = new HashMap<>();
		// Records the screen view for the tab that will be shown first.
		trackMessageTabSelection(mCurrentSelectedTab);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, " ON CREATE VIEW ");
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.messages_fragment_layout, container, false);

		mMessagesPager = (ViewPager) rootView.findViewById(R.id.messages_pager);
		mMessagesPagerTabStrip = (TabLayout) rootView.findViewById(R.id.messages_pager_tab);

		return rootView;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows mark-as-read, the filter item and the right-drawer item, with the drawer item
        // given the filters icon.
        menu.findItem(R.id.action_mark_read).setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(true);
        MenuItem item = menu.findItem(R.id.action_right_drawer);
        item.setIcon(R.drawable.ic_actionbar_filters);
        item.setVisible(true);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved when the view was never built, so restore then keeps the default tab
		// and starts with empty selections.
		if (mMessagesPager != null) {
			outState.putInt(DEFAULT_TAB_KEY, mMessagesPager.getCurrentItem());
			outState.putSerializable(SORT_LIST_KEY, mTabSortSelected);
			outState.putSerializable(FILTER_LIST_KEY, mTabFilterSelected);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Copies the arguments rather than changing them, then adds the current sort and filter
		// selections so the new adapter's pages can apply them.
		Bundle args = new Bundle();

		if (getArguments() != null) {
			args.putAll(getArguments());
		}

		args.putSerializable(SORT_LIST_KEY, mTabSortSelected);
		args.putSerializable(FILTER_LIST_KEY, mTabFilterSelected);

		// A new adapter is built on every resume; onPause destroys the previous adapter's
		// fragments.
		mMessagesPagerAdapter = new MessagesPagerAdapter(getBaseActivity(),getChildFragmentManager(), args);
		mMessagesPager.setAdapter(mMessagesPagerAdapter);
		mMessagesPagerTabStrip.setupWithViewPager(mMessagesPager);


		if (mPageChangeListener != null) {
			mMessagesPager.removeOnPageChangeListener(mPageChangeListener);
		}
		mPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab strip in step with swipes and records a screen view for each newly
				// selected tab.
				mMessagesPager.setCurrentItem(position);
				mMessagesPagerTabStrip.getTabAt(position).select();
				trackMessageTabSelection(position);
			}
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};
		mMessagesPager.addOnPageChangeListener(mPageChangeListener);
		
		// A "next_step" argument turns on the action bar back button.
		if (args.containsKey("next_step"))
			getBaseActivity().enableActionBarBackButton(true);

		// An explicit default tab in the arguments wins on every resume and is applied after 250
		// ms; otherwise the remembered tab is set right after the current work is done, without a
		// page animation.
		if (args.containsKey(DEFAULT_TAB_KEY)) {
			final Bundle finalArgs = args;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mMessagesPager.setCurrentItem(finalArgs.getInt(DEFAULT_TAB_KEY));
					mMessagesPagerTabStrip.getTabAt(finalArgs.getInt(DEFAULT_TAB_KEY)).select();
				}
			}, 250);
		} else {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					mMessagesPager.setCurrentItem(mCurrentSelectedTab, false);
					mMessagesPagerTabStrip.getTabAt(mCurrentSelectedTab).select();
				}
			});
		}
		
		//Tips of MessageFragment
		if (isFragmentUIActive()
				&& getBaseActivity()
						.getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE)
						.getBoolean("messages_tips_key_2", true)) {
			// The tips wizard shows while the stored preference flag is true; it reads true when
			// never written.
			showWizard();			
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Discharge the old adapter
		mCurrentSelectedTab = mMessagesPager.getCurrentItem();
		mMessagesPagerAdapter.destroyFragments();
        //Wizard
        if (mWizardFragment != null) {
            mWizardFragment.dismiss();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.detach(mWizardFragment);
            ft.remove(mWizardFragment);
            ft.commit();
            mWizardFragment = null;
        }
	}

	@Override
	public boolean onBackPressed() {
		boolean isHandled = false;

		// Note that the condition order is relevant!

		MessagesPagerAdapter adapter = (MessagesPagerAdapter) mMessagesPager.getAdapter();
		
		// Handlers are tried in order and each runs only if the previous one declined: the open
		// search, then the current list page, then the right drawer.
		isHandled = getBaseActivity().closeCustomSearch();

		// Inner Fragments get priority!!
		if (adapter != null && !isHandled) {
			isHandled = (((MessagesListFragment) adapter.getItem(mMessagesPager.getCurrentItem())).onBackPressed());
		}

		// Then, if the drawer is open, we close it!
		if (!isHandled && getBaseActivity().isDrawerOpened(Gravity.END)) {
			getBaseActivity().closeDrawer(Gravity.END);
			isHandled = true;
		}

		// In last case, the selections are discarded
		if (!isHandled) {
			// When nothing consumed Back, the sort and filter choices are discarded.
			mTabSortSelected = null;
			mTabFilterSelected = null;
		}


		return isHandled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int menuId = item.getItemId();
		
		// Mark-read and mark-unread act only on the page now shown, and only when it is a
		// MessagesListFragment.
		if (R.id.action_mark_read == menuId) {
			if (mMessagesPagerAdapter!=null && mMessagesPager!=null){
				if (mMessagesPagerAdapter.getItem(mMessagesPager.getCurrentItem()) instanceof MessagesListFragment) {
					((MessagesListFragment) mMessagesPagerAdapter.getItem(mMessagesPager.getCurrentItem())).markAllMessagesAsRead();
				}
			}

			return true;
		}
		else if (R.id.action_mark_unread == menuId) {
			if (mMessagesPagerAdapter!=null && mMessagesPager!=null){
				if (mMessagesPagerAdapter.getItem(mMessagesPager.getCurrentItem()) instanceof MessagesListFragment) {
					((MessagesListFragment)mMessagesPagerAdapter.getItem(mMessagesPager.getCurrentItem())).markAllMessagesAsUnread();
				}
			}
            return true;
        }
		else if (R.id.action_right_drawer == menuId) {
			if (getBaseActivity().isDrawerOpened(Gravity.END)) {
				getBaseActivity().closeDrawer(Gravity.END);
			} else {
				((MessagesListFragment)mMessagesPagerAdapter.getItem(mMessagesPager.getCurrentItem())).notifyElement(mSaveSectionSortFilterHandler);
				getBaseActivity().openDrawer(Gravity.END);
			}
			return true;
		} else if (R.id.action_custom_search == menuId){
            // Puts the activity search into messages mode and routes typed queries to
            // mOnSearchListener.
            getBaseActivity().setSearchToMessagesMode();
			getBaseActivity().setSearchListener(mOnSearchListener);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {

	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		return true;
	}

	@Override
	public void onClick(View view) {

	}


    /**
     * Any wizard already shown under "wizard_tag" is dismissed first, so only one is visible at a
     * time.
     */
    private void showWizard() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mWizardFragment = new WizardFragment();
        Bundle args = new Bundle();

        args.putSerializable("wizard_type", WizardFragment.WIZARDS_TYPE.MESSAGES_WIZARD);

        mWizardFragment.setArguments(args);

        if (getChildFragmentManager().findFragmentByTag("wizard_tag") != null) {
            ((WizardFragment) getChildFragmentManager().findFragmentByTag("wizard_tag")).dismiss();
        }

        mWizardFragment.show(ft, "wizard_tag");
    }

	/**
	 * Positions are mapped back to Tabs ordinals in right-to-left layouts; those other than the
	 * inbox and sent ordinals are tracked as the trash screen.
	 */
	private void trackMessageTabSelection(int position){
		if (CustomApplication.INSTANCE.isRTL()) position = (Tabs.values().length - 1) - position;

		Bundle data = new Bundle();
		String messageScreenName = "";

		if(position == Tabs.INBOX_TAB.ordinal()){
			messageScreenName = getString(R.string.gtm_screen_messages_inbox);
		}
		else if(position == Tabs.SENT_TAB.ordinal()){
			messageScreenName = getString(R.string.gtm_screen_messages_sent);
		}else{
			messageScreenName = getString(R.string.gtm_screen_messages_trash);
		}

		data.putString("screen_name", messageScreenName);
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.MESSAGES, data);
	}

	private final OnSearchListener mOnSearchListener = new OnSearchListener() {
		@Override
		public void searchProducts(String query, TrackingManager.SearchTypes type) {

			Log.i(TAG, "codperformSearchch -> onEditorAction -> OnSearchListener ");
			getBaseActivity().setCurrentMessagesSearchTerm(query);
			// Pending messages with the same what code are removed before the new one is queued,
			// so while typing continues only the last query runs, 500 ms after the last keystroke.
			final Message msg = new Message();
			msg.obj = query;
			msg.what = 83;
			mMessagesSearchHandler.removeMessages(msg.what);
			mMessagesSearchHandler.sendMessageDelayed(msg, 500);
		}
		@Override
		public void openProduct(String productSku, String productTitle, TrackingManager.SearchTypes type) {}
		@Override
		public void openCatalog(String key, String catalogTitle, String filter, TrackingManager.SearchTypes trackingSearchType) {}
	};

	/**
	 * The search goes to whichever page is current when the delayed message is handled, not when
	 * the query was typed.
	 */
	private final Handler mMessagesSearchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final String query = (String) msg.obj;
			((MessagesPagerAdapter)mMessagesPager.getAdapter()).executeSearch(query, mMessagesPager.getCurrentItem());
		}
	};
	
	public Handler mSaveSectionSortFilterHandler =  new Handler() {
		// arg1 carries the sort choice, arg2 the filter choice and obj the tab name; both maps are
		// updated under that name.
		public void handleMessage(android.os.Message msg) {
			int sortSelected = msg.arg1;
			int filterSelected = msg.arg2;
			String tabName = (String)msg.obj;
			mTabSortSelected.put(tabName, sortSelected);
			mTabFilterSelected.put(tabName, filterSelected);
		}
	};

}
