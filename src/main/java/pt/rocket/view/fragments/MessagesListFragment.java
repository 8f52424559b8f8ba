/*
 * Shows one tab of message threads as a paged list and lets the user select threads to delete,
 * restore or mark as read or unread. getMessages asks the server for the next page of 20, as a
 * search when a search term is set and as a plain listing otherwise; onSuccessEvent appends each
 * page through showThreadsLayout, and the scroll listener asks for more until a short page sets
 * NO_MORE_PAGES. Every delete, restore or mark request that succeeds clears the list and reloads
 * it from page 1. The parent MessagesFragment keeps, per tab, the threads, page, scroll position
 * and total: onPause stores them and setUserVisibleHint and onResume read them back. Sort and
 * filter choices come from the right drawer through the two communicator fields, and the current
 * indices go back to the parent through mParentFragmentHandler.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.MessageDeleteRequest;
import pt.rocket.framework.requests.MessageGetAllMessagesRequest;
import pt.rocket.framework.requests.MessageMarkAsReadRequest;
import pt.rocket.framework.requests.MessageSearchRequest;
import pt.rocket.framework.requests.MessageUndeleteRequest;
import pt.rocket.framework.utils.AnimationFactory;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.adapters.MessagesThreadsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.interfaces.IFilterCommunicator;
import pt.rocket.view.interfaces.ISortCommunicator;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Message;
import pt.rocket.view.objects.MessageThread;
import pt.rocket.view.utils.RightDrawerType;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * mCurrentPage, mIsLoadingMessages and the two mark-all flags together decide what each list
 * response does, so change them only alongside onSuccessEvent, onErrorEvent and getMessages.
 */
public class MessagesListFragment extends BaseFragment {

    private ListView mListView;

    /**
     * Tab key taken from the "selected_tab" argument in onResume; compared with "trash" and
     * "sent", and sent lowercased as the "section" parameter.
     */
    private String mCurrentTab = "";

    /**
     * Number of the last page requested. 0 means nothing has been requested yet; getMessages
     * increments it before sending, so the first request asks for page 1. NO_MORE_PAGES stops
     * further paging.
     */
    private int mCurrentPage = 0;

    /**
     * Keeps list requests from overlapping. getMessages sets it when a request goes out and the
     * success and error handlers clear it.
     */
    private boolean mIsLoadingMessages = false;

    /**
     * Order matters: the position of an option in this list is the sort index stored in arguments
     * and sent to the parent.
     */
    private ArrayList<GenericObject> mSortOptions;

    private ArrayList<GenericObject> mFilterOptions;

    private GenericObject mCurrentSort;

    private GenericObject mCurrentFilter;

    /**
     * Position in mSortOptions; it must be 0 to 3 or initSortOptions throws.
     */
    private int mCurrentSortIndex = 0;

    /**
     * Position in mFilterOptions; it must be 0 to 2 or initFilterOptions throws.
     */
    private int mCurrentFilterIndex = 0;

    /**
     * Threads gathered across every page loaded so far. A freshly built adapter is handed this
     * same list object.
     */
    private ArrayList<MessageThread> mMessageThreads;

    private View mNoMessagesView;

    private View mMessagesLoadingContainer;

    /**
     * Undo banner shown after a delete in any tab other than trash. The delete is only sent once
     * the banner fades out.
     */
    private View mDeletedInformationOverlay;

    private TextView mNoMessagesText;

    private int mCurrentSelectedThreadIndex;

    /**
     * Sentinel page value; getMessages and the scroll listener stop requesting once mCurrentPage
     * holds it.
     */
    private final static int NO_MORE_PAGES = -1;

    private Animation mAnimFadeIn;

    private Animation mAnimFadeOut;

    /**
     * True while the undo banner animation runs, so a second delete does not restart the fade-in.
     */
    private boolean mIsDisplayingMessage = false;

    /**
     * Set by the undo button and read when the fade-out ends, where it stops deleteThreads from
     * running; cleared there as well.
     */
    private boolean mCancelDelete = false;

    /**
     * While set, list responses are gathered page by page without being shown, and all gathered
     * threads are marked read once paging ends.
     */
    private boolean mIsMarkingAllAsRead = false;

    /**
     * Same as mIsMarkingAllAsRead, but the gathered threads are marked unread.
     */
    private boolean mIsMarkingAllAsUnread = false;

    /**
     * True while a delete waits on the undo banner; action-mode clicks are then consumed and
     * ignored.
     */
    private boolean mLockActions = false;

    /**
     * A null or empty value selects the plain listing request; any other value selects the search
     * request.
     */
    private String mSearchTerm = null;

    /**
     * Threads ticked in the contextual action mode. markThreads, deleteThreads and undeleteThreads
     * send the ids in this list.
     */
    private ArrayList<MessageThread> mSelectedThreads;

    private ActionMode mActionMode;

    /**
     * Menu captured in onPrepareActionMode so switchReadIcon can update it while threads are
     * toggled.
     */
    private Menu mCabMenu;

    /**
     * Recomputed on every request as "filter id is not All"; it chooses the empty-screen text.
     */
    private boolean mIsFilterActive;

    /**
     * Stored by notifyElement. Sort and filter changes post a message to it with arg1 = sort
     * index, arg2 = filter index and obj = tab.
     */
    Handler mParentFragmentHandler;

    boolean mIsVisibleToUser = false;

    /**
     * Total count from the last listing response or from the parent cache; shown in the right
     * drawer.
     */
    private int mTotalNumberOfMessages = 0;

    /**
     * Kept only when the saved state holds a search query, so onResume can restore mSearchTerm.
     */
    private Bundle mSavedInstance;

    /**
     * The arguments may carry "selected_tab", "secton_selected_sort" and "secton_selected_filter";
     * a null bundle leaves the fragment without arguments.
     */
    public static MessagesListFragment getInstance(Bundle arguments) {
        MessagesListFragment fragment = new MessagesListFragment();

        if (null != arguments) {
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    public MessagesListFragment() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearThreads();

        Bundle bundle = getArguments();

        if (null != bundle) {
            // Both indices go straight into ArrayList.get in the init methods, so a value outside
            // the option range throws IndexOutOfBoundsException.
            mCurrentSortIndex = bundle.getInt("secton_selected_sort", 0);
            mCurrentFilterIndex = bundle.getInt("secton_selected_filter", 0);
        }

        initSortOptions(mCurrentSortIndex);
        initFilterOptions(mCurrentFilterIndex);

        mCurrentPage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE VIEW ");
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.messages_fragment_page_layout, container, false);

        mListView = (ListView) view.findViewById(R.id.threads_list);

        mListView.setOnScrollListener(mOnScrollListener);

        mNoMessagesView = view.findViewById(R.id.no_messages_container);
        // The saved query is held here and copied into mSearchTerm in onResume, after the tab has
        // been read.
        if (savedInstanceState != null && savedInstanceState.containsKey("search_query")) {
            mSavedInstance = savedInstanceState;
        }

        mNoMessagesText = (TextView) view.findViewById(R.id.no_messages_text);

        mMessagesLoadingContainer = view.findViewById(R.id.messages_loading_overlay);

        mDeletedInformationOverlay = view.findViewById(R.id.messages_deleted_container);
        // The undo button shares mOnClickListener with the thread-image flippers; the listener
        // tells them apart by view id.
        view.findViewById(R.id.messages_undo_delete_action).setOnClickListener(mOnClickListener);

        mAnimFadeIn = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.fade_in);
        mAnimFadeOut = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.fade_out);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        getBaseActivity().unlockNavigationDrawer(Gravity.END);

        Bundle args = getArguments();

        Bundle arguments = new Bundle();

        if (args != null && args.containsKey("selected_tab")) {
            arguments.putString("section", args.getString("selected_tab"));
            mCurrentTab = args.getString("selected_tab");
        }
        // A fresh selection, so threads ticked before a pause are not acted on again.
        mSelectedThreads = new ArrayList<MessageThread>();

        // get previous saved query
        if (mSavedInstance != null && mSavedInstance.containsKey("search_query")) {
            mSearchTerm = mSavedInstance.getString("search_query");
        }

        // The total comes from the parent cache for this tab and is replaced when the next listing
        // response arrives.
        mTotalNumberOfMessages = ((MessagesFragment) getParentFragment())
                .getTotalNumberOfMessages(mCurrentTab);


        if (null != getBaseActivity() && isFragmentUIActive()) {
            // Hides the keyboard 150 ms later instead of at once, and only while the fragment UI
            // is active.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            getBaseActivity().hideSoftKeyboard();
                        }
                    }, 150);
        }
    }

    @Override
    public void onPause() {
        if (null != mActionMode) {
            mActionMode.finish();
        }

        super.onPause();
        for (MessageThread messageThread : mMessageThreads) {
            messageThread.setIsSelected(false);
        }

        ((MessagesFragment) getParentFragment()).setCurrentScrollPosition(mCurrentTab, mListView.getFirstVisiblePosition());

        ((MessagesFragment) getParentFragment()).setCurrentPage(mCurrentTab, mCurrentPage);

        ((MessagesFragment) getParentFragment()).setMessageThreadList(mCurrentTab, mMessageThreads);

        ((MessagesFragment) getParentFragment()).setTotalNumberOfMessages(mCurrentTab, mTotalNumberOfMessages);
    }

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "code1back onBackPressed msglist");
        boolean isHandled;
        if (null != mActionMode && getBaseActivity().getActionModeIsOn()) {
            mActionMode.finish();
            getBaseActivity().setActionModeIsOn(false);
            isHandled = true;
        } else {
            isHandled = super.onBackPressed();
        }

        if (null != getBaseActivity()) {
            getBaseActivity().closeDrawer(Gravity.START);
        }

        return isHandled;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (mSearchTerm != null && !mSearchTerm.isEmpty()) {
            outState.putString("search_query", mSearchTerm);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        final Bundle bundle = request.getResponseBundle();
        switch (request.getEventType()) {
            // A listing page goes to one of five branches: normal paging, gathering for
            // mark-all-read, gathering for mark-all-unread, finishing a mark-all when a later page
            // came back null, or the empty screen.
            case GET_ALL_MESSAGES_EVENT:
                // Cleared first so the getMessages calls below, which fetch the next page while
                // gathering, are not blocked.
                mIsLoadingMessages = false;
                @SuppressWarnings("unchecked")
                final ArrayList<MessageThread> threads = ((MessageGetAllMessagesRequest) request).getResponse();

                // Normal paging; skipped while a mark-all is gathering pages.
                if (threads != null && !mIsMarkingAllAsRead && !mIsMarkingAllAsUnread) {

                    int unreadCount = bundle.getInt("unread_count");
                    mTotalNumberOfMessages = bundle.getInt("total_messages");
                    // 20 matches the itemsPerPage value sent. A full page of 20 keeps paging open;
                    // for example, 7 threads on page 2 mark it as the last page.
                    if (20 > threads.size()) {
                        mCurrentPage = NO_MORE_PAGES;
                    }

                    // The loading overlay is hidden before the new threads are appended.
                    showMessagesContainer();
                    showThreadsLayout(threads);

                    final Bundle trackingBundle = new Bundle();

                    // Tracking data
                    trackingBundle.putString("screen_name", "Messages");
                    trackingBundle.putLong("begin_time", mBeginRequestMillis);
                    TrackingManager.trackTiming(TrackingManager.TrackingScreen.MESSAGES, trackingBundle);

                    // Update UI
                    updateUnreadMessages(unreadCount);
                } else if (threads != null && mIsMarkingAllAsRead) {
                    mMessageThreads.addAll(threads);
                    if (threads.size() < 10) {
                        mIsMarkingAllAsRead = false;
                        // The selection becomes the same list object as all gathered threads, so
                        // markThreads sends every gathered id.
                        mSelectedThreads = mMessageThreads;
                        markThreads("read");
                        CustomApplication.INSTANCE.setNumberOfUnreadMessages(0);
                        getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                        MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
                        if (null != adapter) {
                            // The adapter gets a copy, so its item list and mMessageThreads stay
                            // separate objects.
                            adapter.setItems(new ArrayList<MessageThread>(mMessageThreads));
                        }
                        getBaseActivity().hideLoading();
                        hideMessagesLoading();
                    } else {
                        getMessages(mSearchTerm);
                    }
                } else if (threads != null && mIsMarkingAllAsUnread) {
                    mMessageThreads.addAll(threads);
                    if (threads.size() < 10) {
                        mIsMarkingAllAsUnread = false;
                        mSelectedThreads = mMessageThreads;
                        markThreads("unread");
                        CustomApplication.INSTANCE.setNumberOfUnreadMessages(mSelectedThreads.size());
                        getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                        showThreadsLayout(mMessageThreads);
                        getBaseActivity().hideLoading();
                        hideMessagesLoading();
                    } else {
                        getMessages(mSearchTerm);
                    }
                } else if (mIsMarkingAllAsRead && mCurrentPage > 1 && !mMessageThreads.isEmpty()) {
                    mIsMarkingAllAsRead = false;
                    mSelectedThreads = mMessageThreads;
                    markThreads("read");
                    CustomApplication.INSTANCE.setNumberOfUnreadMessages(0);
                    getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                    MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
                    if (null != adapter) {
                        adapter.setItems(new ArrayList<MessageThread>(mMessageThreads));
                    }
                    getBaseActivity().hideLoading();
                } else if (mIsMarkingAllAsUnread && mCurrentPage > 1 && !mMessageThreads.isEmpty()) {
                    mIsMarkingAllAsUnread = false;
                    mSelectedThreads = mMessageThreads;
                    markThreads("unread");
                    CustomApplication.INSTANCE.setNumberOfUnreadMessages(mSelectedThreads.size());
                    getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                    showThreadsLayout(mMessageThreads);
                    getBaseActivity().hideLoading();
                } else {
                    mIsMarkingAllAsRead = false;
                    mIsMarkingAllAsUnread = false;
                    getBaseActivity().hideLoading();
                    showNoMessagesScreen(false, mIsFilterActive);
                }

                // Runs after every listing response so the right drawer shows the total updated
                // above.
                notifyElement(mParentFragmentHandler);

                break;

            // A null result shows the search no-results text. Unlike the listing branch, this one
            // does not check the page size.
            case SEARCH_MESSAGES_EVENT:
                @SuppressWarnings("unchecked")
                final ArrayList<MessageThread> searchResultThreads = ((MessageSearchRequest) request).getResponse();

                if (null != searchResultThreads) {
                    Log.i(TAG, " SEARCH -> SEARCH_MESSAGES_EVENT -> " + mCurrentPage);
                    showMessagesContainer();
                    int unreadCount = bundle.getInt("unread_count");
                    showThreadsLayout(searchResultThreads);

                    updateUnreadMessages(unreadCount);
                } else {
                    showNoMessagesScreen(true, mIsFilterActive);
                }
                mIsLoadingMessages = false;
                break;

            // Each change to threads reloads this tab from page 1. Delete and undelete also clear
            // the parent's cached "trash" or "inbox" list, so that tab fetches again when it is
            // next shown.
            case DELETE_MESSAGES_EVENT:
            case MARK_MESSAGES_READ_EVENT:
            case UNDELETE_MESSAGES_EVENT:
            case REPORT_MESSAGES_EVENT:
                mCurrentPage = 0;
                clearThreads();
                getMessages(mSearchTerm);
                if (request.getEventType() == EventType.DELETE_MESSAGES_EVENT) {
                    ((MessagesFragment) getParentFragment()).setMessageThreadList("trash", null);
                } else if (request.getEventType() == EventType.UNDELETE_MESSAGES_EVENT) {
                    ((MessagesFragment) getParentFragment()).setMessageThreadList("inbox", null);
                }
                break;
        }
    }

    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        final Bundle bundle = request.getResponseBundle();
        if (!getBaseActivity().handleErrorResponse(bundle)) {
            switch (request.getEventType()) {
                case GET_ALL_MESSAGES_EVENT:
                case SEARCH_MESSAGES_EVENT:
                    // mCurrentPage was already incremented before sending, so 1 means the first
                    // page failed: the empty screen appears. A later page that fails only stops
                    // paging.
                    if (1 == mCurrentPage) {
                        showNoMessagesScreen(request.getEventType() == EventType.SEARCH_MESSAGES_EVENT, mIsFilterActive);
                        mIsLoadingMessages = false;
                        return true;
                    }
                    mCurrentPage = NO_MORE_PAGES;
                    mIsLoadingMessages = false;
                    return true;

                case UNDELETE_MESSAGES_EVENT:
                    // An undelete whose error code is NO_ERROR is treated like a success and
                    // reloads the list.
                    if (request.getErrorCode() == ErrorCode.NO_ERROR) {
                        mCurrentPage = 0;
                        clearThreads();
                        getMessages(mSearchTerm);
                        mIsLoadingMessages = false;
                        return true;
                    }
                    break;
                default:
                    break;
            }

            // Every other error resets the activity menu options and, if the activity again
            // declines the bundle, shows the plain empty screen.
            getBaseActivity().updateMenuOptions(null);
            if (!getBaseActivity().handleErrorResponse(bundle)) {
                showNoMessagesScreen(false, mIsFilterActive);
            }
        }
        // Always reports the error as handled.
        mIsLoadingMessages = false;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean isHandled;
        if (R.id.action_mark_read == item.getItemId()) {
            Log.i(TAG, "code1mark marking as(R.id.action_mark_read == menuItemId");
            if (null != mMessageThreads && !mMessageThreads.isEmpty()) {
                Log.i(TAG, "code1mark marking as read : markAllAsRead");
                markAllAsRead();
            }
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void sendValuesToFragment(int requestCode, Object values) {
        super.sendValuesToFragment(requestCode, values);
        resetSelectedThread();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        if (!isVisibleToUser) {
            resetSelectedThread();
        } else {
            // Held true until the posted runnable runs, so the scroll listener and performSearch
            // cannot start a request first.
            mIsLoadingMessages = true;
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    mCurrentPage = 0;
                    mIsLoadingMessages = false;

                    ArrayList<MessageThread> threads = ((MessagesFragment) getParentFragment())
                            .getMessageThreadList(mCurrentTab);

                    if (threads != null && !threads.isEmpty()) {
                        // Copying first keeps the clear() below from emptying the list being
                        // restored, even when the parent returns the same object onPause stored.
                        ArrayList<MessageThread> copyList = new ArrayList<MessageThread>();
                        copyList.addAll(threads);
                        // The cached page number is restored before showThreadsLayout runs; a
                        // value of 2 or more makes it append to an existing adapter instead of
                        // building a new one.
                        mCurrentPage = ((MessagesFragment) getParentFragment())
                                .getCurrentPage(mCurrentTab);

                        mMessageThreads.clear();

                        showThreadsLayout(copyList);
                    } else {
                        // With nothing cached, a fresh page-1 fetch is made.
                        clearThreads();
                        getMessages(mSearchTerm);
                    }

                }
            });
        }
    }

    /**
     * Appends a page to mMessageThreads. On the first page (mCurrentPage 1 after getMessages
     * incremented it), or when there is no adapter, it builds a new adapter over mMessageThreads
     * and restores the cached scroll position. From page 2 on it adds the page to the existing
     * adapter.
     */
    private void showThreadsLayout(final ArrayList<MessageThread> threads) {
        if (threads != null && !threads.isEmpty()) {
            MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();

            mMessageThreads.addAll(threads);
            Log.i(TAG, " SEARCH -> showThreadsLayout -> " + mCurrentPage);


            if (adapter != null && mCurrentPage >= 2) {
                Log.i(TAG, " SEARCH -> showThreadsLayout -> reuse Adapter");
                adapter.addAll(threads);
            } else {
                Log.i(TAG, " SEARCH -> showThreadsLayout -> new Adapter");
                adapter = new MessagesThreadsAdapter(getBaseActivity(), mMessageThreads);

                adapter.setOnClickListener(mOnClickListener);

                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(mThreadsOnItemClickListener);
                mListView.setOnItemLongClickListener(mOnItemLongClickListener);
                // Scroll position saved by onPause for this tab, so returning to the tab keeps the
                // user's place.
                mListView.setSelection(((MessagesFragment) getParentFragment())
                        .getCurrentScrollPosition(mCurrentTab));
                mNoMessagesView.setVisibility(View.GONE);
            }

        } else {
            // An empty page shows the empty screen only when nothing has been gathered and paging
            // has not passed page 1.
            if (mCurrentPage < 2 && mMessageThreads.isEmpty()) {
                showNoMessagesScreen(false, mIsFilterActive);
            }
        }

        getBaseActivity().hideLoading();
        hideMessagesLoading();

        // A second notifyDataSetChanged 300 ms later, skipped if the list has no adapter by then.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mListView.getAdapter() != null) {
                    ((MessagesThreadsAdapter) mListView.getAdapter()).notifyDataSetChanged();
                }
            }
        }, 300);
    }

    /**
     * Replaces both lists with new objects rather than clearing them, so lists already handed out,
     * such as the one stored in the parent, keep their contents. The adapter is pointed at the new
     * empty list.
     */
    private void clearThreads() {
        mMessageThreads = new ArrayList<MessageThread>();
        mSelectedThreads = new ArrayList<MessageThread>();
        if (null != mListView) {
            MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
            if (null != adapter) {
                adapter.setItems(mMessageThreads);
            }

        }
    }

    /**
     * The ids "new", "old", "read" and "unread" are sent as the "sort" parameter; the display
     * strings come from resources.
     */
    private void initSortOptions(int index) {
        mSortOptions = new ArrayList<GenericObject>();
        mSortOptions.add(new GenericObject("new",
                getResources().getString(R.string.STRING_MESSAGES_SORT_NEW)));
        mSortOptions.add(new GenericObject("old",
                getResources().getString(R.string.STRING_MESSAGES_SORT_OLD)));
        mSortOptions.add(new GenericObject("read",
                getResources().getString(R.string.STRING_MESSAGES_SORT_READ)));
        mSortOptions.add(new GenericObject("unread",
                getResources().getString(R.string.STRING_MESSAGES_SORT_UNREAD)));

        mCurrentSort = mSortOptions.get(index);
    }

    /**
     * The ids are lowercased when sent as "filter"; "All" is the id that counts as no active
     * filter.
     */
    private void initFilterOptions(int index) {
        mFilterOptions = new ArrayList<GenericObject>();

        mFilterOptions.add(new GenericObject("All",
                getResources().getString(R.string.STRING_MESSAGES_FILTER_ALL_DETAIL)));
        mFilterOptions.add(new GenericObject("Order",
                getResources().getString(R.string.STRING_MESSAGES_FILTER_ORDER_DETAIL)));
        mFilterOptions.add(new GenericObject("Product",
                getResources().getString(R.string.STRING_MESSAGES_FILTER_PRODUCT_DETAIL)));

        mCurrentFilter = mFilterOptions.get(index);
    }

    private final ISortCommunicator mISortCommunicator = new ISortCommunicator() {

        @Override
        public void onSortSelected(final Object option, final int index) {
            int selectedIndex = -1;
            mCurrentSort = (GenericObject) option;
            int optionIndex = -1;
            for (GenericObject sort : mSortOptions) {
                optionIndex++;
                if (sort.getId().equalsIgnoreCase(mCurrentSort.getId())) {
                    selectedIndex = optionIndex;
                }
            }
            if (selectedIndex >= 0) {
                mCurrentSortIndex = index;
            }
            if (mParentFragmentHandler != null) {
                android.os.Message msg = new android.os.Message();
                msg.arg1 = mCurrentSortIndex;
                msg.arg2 = mCurrentFilterIndex;
                Log.i(TAG, "code1mCurrentFilter : mCurrentSortIndex : " + mCurrentSortIndex + " mCurrentFilterIndex: " + mCurrentFilterIndex);
                msg.obj = mCurrentTab;
                mParentFragmentHandler.sendMessage(msg);
            }
        }
    };

    private final IFilterCommunicator mIFilterCommunicator = new IFilterCommunicator() {
        @Override
        public void onFilterSelected(final Object option, final int index) {
            getBaseActivity().closeDrawer(Gravity.END);
            getBaseActivity().unlockNavigationDrawer(Gravity.END);
            mCurrentFilterIndex = index;
            mCurrentFilter = (GenericObject) option;
            mCurrentPage = 0;
            clearThreads();
            getMessages(mSearchTerm);
            if (mParentFragmentHandler != null) {
                android.os.Message msg = new android.os.Message();
                msg.arg1 = mCurrentSortIndex;
                msg.arg2 = mCurrentFilterIndex;
                msg.obj = mCurrentTab;
                mParentFragmentHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Builds the bundle the base activity uses to fill the right drawer: filter and sort lists,
     * current choices, total count and a tab title. The title is the trash or sent string for
     * those tabs and the inbox string for every other tab.
     */
    private Bundle generateRightDrawerInfo() {
        Bundle bundle = new Bundle();
        de.akquinet.android.androlog.Log.i("ROTATE_ISSUE", "drawerInfoBundle " + bundle);
        bundle.putBoolean("right_drawer_type_messages", true);
        bundle.putBoolean("right_drawer_update", true);
        bundle.putBoolean("extended_toolbar", false);
        bundle.putParcelableArrayList("filter",
                mFilterOptions);

        bundle.putSerializable("right_drawer_type",
                RightDrawerType.FILTERS);

        bundle.putParcelable("right_drawer_filter_option",
                mCurrentFilter);

        bundle.putInt("right_drawer_filter_option_index",
                mCurrentFilterIndex);
        bundle.putString("right_drawer_title",
                getString(R.string.STRING_FILTER_MESSAGES_FRAGMENT_TITLE));
        bundle.putInt("right_drawer_products_amount",
                mTotalNumberOfMessages);

        String tab = getString(R.string.STRING_MESSAGES_INBOX_TAB);
        if (mCurrentTab.equals("trash")) {
            tab = getString(R.string.STRING_MESSAGES_TRASH_TAB);
        } else if (mCurrentTab.equals("sent")) {
            tab = getString(R.string.STRING_MESSAGES_SENT_TAB);
        }

        bundle.putString("right_drawer_products_amount_title",
                tab);
        bundle.putInt("right_drawer_sort_index",
                mCurrentSortIndex);
        bundle.putParcelableArrayList("right_drawer_sort_list",
                mSortOptions
        );

        return bundle;
    }

    /**
     * Does nothing while the UI is inactive or a request is in flight. A null query is treated as
     * empty, which selects the listing request.
     */
    private void getMessages(final String query) {
        if (isFragmentUIActive()) {
            Log.i(TAG, "code1messages getMessages : isFragmentUIActive ");
            if (!mIsLoadingMessages) {
                Log.i(TAG, "code1messages getMessages : !mIsLoadingMessages && null != mSearchEditText " + query);
                final String searchText = (null == query) ? "" : query;
                if (mCurrentPage != NO_MORE_PAGES) {
                    Log.i(TAG, "code1messages getMessages : mCurrentPage != NO_MORE_PAGES ");
                    // The full loading overlay appears only for the first page; later pages load
                    // in place under the list.
                    if (mCurrentPage == 0) {
                        Log.i(TAG, "code1messages getMessages :showMessagesLoading ");
                        showMessagesLoading();
                    }
                    final Bundle parameters = new Bundle();
                    mIsLoadingMessages = true;
                    mIsFilterActive = !mCurrentFilter.getId().equals("All");
                    if (!searchText.isEmpty()) {
                        parameters.putString("q", searchText);
                        parameters.putString("section", mCurrentTab.toLowerCase());
                        // Pre-increment: with mCurrentPage 0, "page" is sent as "1" and
                        // mCurrentPage becomes 1 before the response arrives.
                        parameters.putString("page", String.valueOf(++mCurrentPage));
                        parameters.putString("sort", mCurrentSort.getId());
                        parameters.putString("itemsPerPage", "20");
                        parameters.putString("filter", mCurrentFilter.getId().toLowerCase());
                        Log.i(TAG, " SEARCH -> getMessages:MessageSearchRequest -> " + mCurrentPage);
                        RequestManager.newRequest(new MessageSearchRequest())
                                .setParameters(parameters)
                                .setCallback(mResponseCallback)
                                .execute();
                    } else {
                        parameters.putString("section", mCurrentTab.toLowerCase());
                        parameters.putString("page", String.valueOf(++mCurrentPage));
                        parameters.putString("sort", mCurrentSort.getId());
                        parameters.putString("itemsPerPage", "20");
                        parameters.putString("filter", mCurrentFilter.getId().toLowerCase());
                        Log.i(TAG, " SEARCH -> getMessages:MessageGetAllMessagesRequest -> " + mCurrentPage);
                        RequestManager.newRequest(new MessageGetAllMessagesRequest())
                                .setParameters(parameters)
                                .setCallback(mResponseCallback)
                                .execute();
                    }
                } else {
                    // Paging has ended. With no adapter yet, the gathered threads are shown;
                    // otherwise a pending mark-all is completed with the threads gathered so far.
                    if (null == mListView.getAdapter()) {
                        Log.i(TAG, " SEARCH -> getMessages:NO_MORE_PAGES -> " + mCurrentPage);
                        MessagesThreadsAdapter adapter = new MessagesThreadsAdapter(getBaseActivity(), mMessageThreads);
                        mListView.setAdapter(adapter);

                        showMessagesContainer();
                        showThreadsLayout(mMessageThreads);
                    } else {
                        // Marks every gathered thread, updates the unread counter, then replaces
                        // the thread lists. The mark request already built its ids from the old
                        // list, and clearThreads does not change that list.
                        if (mIsMarkingAllAsRead) {
                            mIsMarkingAllAsRead = false;
                            mSelectedThreads = mMessageThreads;
                            markThreads("read");
                            CustomApplication.INSTANCE.setNumberOfUnreadMessages(0);
                            getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                            getBaseActivity().hideLoading();
                            hideMessagesLoading();
                            clearThreads();
                        } else if (mIsMarkingAllAsUnread) {
                            mIsMarkingAllAsUnread = false;
                            mSelectedThreads = mMessageThreads;
                            markThreads("unread");
                            CustomApplication.INSTANCE.setNumberOfUnreadMessages(mSelectedThreads.size());
                            getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                            getBaseActivity().hideLoading();
                            hideMessagesLoading();
                            clearThreads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks only threads already loaded, both on the server and in the local read flags, and sets
     * the unread counter to 0.
     */
    private void markAllAsRead() {
        mSelectedThreads = mMessageThreads;
        markThreads("read");
        CustomApplication.INSTANCE.setNumberOfUnreadMessages(0);
        getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
        MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts mark-all-read: the flag routes later listing responses to the gathering branches. The
     * loading guard is cleared so the next-page request goes out even if one is in flight. When
     * paging has already ended, getMessages marks at once.
     */
    public void markAllMessagesAsRead() {
        if (null != mMessageThreads && !mMessageThreads.isEmpty()) {
            mIsMarkingAllAsRead = true;
            mIsLoadingMessages = false;
            getBaseActivity().showLoading(false);
            getMessages(mSearchTerm);
        }

    }

    /**
     * Mirror of markAllMessagesAsRead that sets the unread flag instead.
     */
    public void markAllMessagesAsUnread() {
        if (null != mMessageThreads && !mMessageThreads.isEmpty()) {
            mIsMarkingAllAsUnread = true;
            mIsLoadingMessages = false;
            getBaseActivity().showLoading(false);
            getMessages(mSearchTerm);
        }

    }

    /**
     * Stores the handler even when the UI is inactive, so later sort and filter changes still
     * reach the parent. The drawer and list refresh only when active.
     */
    public void notifyElement(final Handler parentFragmentHandler) {
        mParentFragmentHandler = parentFragmentHandler;
        if (isFragmentUIActive()) {
            getBaseActivity().updateRightNavigationDrawerInfo(generateRightDrawerInfo(), mISortCommunicator, mIFilterCommunicator, null);
            getBaseActivity().unlockNavigationDrawer(Gravity.END);
            MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends one request carrying "type" and indexed ids "threads_ids[0]", "threads_ids[1]" and so
     * on from mSelectedThreads. Each local read flag is set at once. Each thread logs a read or
     * unread event plus a general actions event. An empty selection sends only the type.
     */
    private void markThreads(final String type) {
        final Bundle parameters = new Bundle();

        final ContentValues values = new ContentValues();
        values.put("type", type);
        int index = 0;
        for (MessageThread messageThread : mSelectedThreads) {
            messageThread.setIsRead(type.equals("read"));
            values.put("threads_ids[" + String.valueOf(index++) + "]", messageThread.getId());

            // Tracking data
            final Bundle trackingBundle = new Bundle();
            trackingBundle.putString("threadId", String.valueOf(messageThread.getId()));
            if (null != CustomApplication.CUSTOMER) {
                trackingBundle.putString("userName", CustomApplication.CUSTOMER.getScreenName());
            }
            trackingBundle.putString("section", mCurrentTab);
            if (type.equals("read")) {
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGES_MARK_AS_READ, trackingBundle);
            } else {
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGES_MARK_AS_UNREAD, trackingBundle);
            }
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_ACTIONS, trackingBundle);
        }

        parameters.putParcelable("form_data", values);

        RequestManager.newRequest(new MessageMarkAsReadRequest())
                .setParameters(parameters)
                .setCallback(mResponseCallback)
                .execute();
    }

    /**
     * Same indexed-id form as markThreads, but keyed by "section" instead of "type". Local thread
     * state is left unchanged; the reload after success drops the threads.
     */
    private void deleteThreads() {
        final Bundle parameters = new Bundle();

        final ContentValues values = new ContentValues();
        values.put("section", mCurrentTab);
        int index = 0;
        for (MessageThread messageThread : mSelectedThreads) {
            values.put("threads_ids[" + String.valueOf(index++) + "]", messageThread.getId());
            // Tracking data
            final Bundle trackingBundle = new Bundle();
            trackingBundle.putString("threadId", String.valueOf(messageThread.getId()));
            if (null != CustomApplication.CUSTOMER) {
                trackingBundle.putString("userName", CustomApplication.CUSTOMER.getScreenName());
            }
            trackingBundle.putString("section", mCurrentTab);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_DELETE, trackingBundle);
        }

        parameters.putParcelable("form_data", values);

        RequestManager.newRequest(new MessageDeleteRequest())
                .setParameters(parameters)
                .setCallback(mResponseCallback)
                .execute();
    }

    /**
     * Restores the selected threads in this section; success reloads the list, and onErrorEvent
     * also reloads on a NO_ERROR code.
     */
    private void undeleteThreads() {
        final Bundle parameters = new Bundle();

        final ContentValues values = new ContentValues();
        values.put("section", mCurrentTab);
        int index = 0;
        for (MessageThread messageThread : mSelectedThreads) {
            values.put("threads_ids[" + String.valueOf(index++) + "]", messageThread.getId());
            // Tracking data
            final Bundle trackingBundle = new Bundle();
            trackingBundle.putString("threadId", String.valueOf(messageThread.getId()));
            if (null != CustomApplication.CUSTOMER) {
                trackingBundle.putString("userName", CustomApplication.CUSTOMER.getScreenName());
            }
            trackingBundle.putString("section", mCurrentTab);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_UNDELETE, trackingBundle);
        }

        parameters.putParcelable("form_data", values);

        RequestManager.newRequest(new MessageUndeleteRequest())
                .setParameters(parameters)
                .setCallback(mResponseCallback)
                .execute();
    }

    /**
     * Sets the app-wide unread counter and asks the activity to redraw the matching badge.
     */
    private void updateUnreadMessages(final int count) {
        CustomApplication.INSTANCE.setNumberOfUnreadMessages(count);
        getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            // Each image flipper's tag holds its list position as an Integer, which indexes
            // mMessageThreads.
            if (R.id.thread_image_flipper == v.getId()) {
                mCurrentSelectedThreadIndex = (Integer) v.getTag();
                toggleThreadSelection(v, mCurrentSelectedThreadIndex);
            } else if (R.id.messages_undo_delete_action == v.getId()) {
                // Undo deleted message action
                mCancelDelete = true;

                // Undo: mCancelDelete makes the fade-out handler skip deleteThreads. Since nothing
                // was sent to the server, the page-1 reload shows the threads again.
                mCurrentPage = 0;
                mDeletedInformationOverlay.setVisibility(View.GONE);
                clearThreads();
                resetSelectedThread();
                getMessages(mSearchTerm);
            }
        }
    };

    /**
     * Timeline: the banner is invisible while fading in, becomes visible when the fade-in ends,
     * and fades out 1000 ms later. The delete is sent only when the fade-out ends. Actions stay
     * locked throughout. The listeners are set again on every call.
     */
    private void displayDeletedMessage() {
        mDeletedInformationOverlay.setVisibility(View.INVISIBLE);
        mLockActions = true;
        // Start animation when loaded
        mAnimFadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                // Not Implemented
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
                // Not Implemented
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                mDeletedInformationOverlay.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mDeletedInformationOverlay.startAnimation(mAnimFadeOut);
                    }
                }, 1000);
            }
        });

        // Start animation when hide
        mAnimFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                // Not Implemented
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
                // Not Implemented
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // In trash the delete was already sent, so only the banner state is reset here.
                if (!mCancelDelete && !mCurrentTab.equals("trash")) {
                    deleteThreads();
                    getBaseActivity().setActionModeIsOn(false);
                    if (null != mActionMode) {
                        mActionMode.finish();
                    }
                    mLockActions = false;
                }

                mDeletedInformationOverlay.setVisibility(View.GONE);
                mIsDisplayingMessage = false;
                mCancelDelete = false;
            }
        });

        if (!mIsDisplayingMessage) {
            mIsDisplayingMessage = true;
            mDeletedInformationOverlay.startAnimation(mAnimFadeIn);
        }
    }

    /**
     * Hides the loading overlay and keyboard, sets the empty text, then shows the empty view.
     */
    private void showNoMessagesScreen(final boolean isASearchResult, boolean isFilterActive) {

        hideMessagesLoading();
        hideKeyboard();

        redrawNoMessagesView(isASearchResult, isFilterActive);

        mNoMessagesView.setVisibility(View.VISIBLE);
    }

    private void showMessagesLoading() {
        mMessagesLoadingContainer.setVisibility(View.VISIBLE);

        mListView.setVisibility(View.GONE);
    }

    private void hideMessagesLoading() {
        mListView.setVisibility(View.VISIBLE);

        mMessagesLoadingContainer.setVisibility(View.GONE);
    }

    /**
     * Text priority: search results, then active filter, then the plain no-messages text.
     */
    private void redrawNoMessagesView(final boolean isASearchResult, boolean isFilterActive) {
        if (isASearchResult) {
            mNoMessagesText.setText(getResources().getString(R.string.STRING_NO_SEARCH_RESULTS_TEXT));
        } else if (isFilterActive) {
            mNoMessagesText.setText(getResources().getString(R.string.STRING_MESSAGES_FILTER_NO_RESULTS));
        } else {
            mNoMessagesText.setText(getResources().getString(R.string.STRING_NO_MESSAGES_TEXT));
        }
    }

    /**
     * Returning true consumes the long click, so the normal item click does not also fire.
     */
    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            View imageFlipper = view.findViewById(R.id.thread_image_flipper);
            toggleThreadSelection(imageFlipper, position);
            return true;
        }
    };

    private final AdapterView.OnItemClickListener mThreadsOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            if (mSelectedThreads.isEmpty()) {
                final Bundle screenParams = new Bundle();
                if (!mMessageThreads.get(position).isRead()) {
                    for (final Message message : mMessageThreads.get(position).getMessages()) {
                        if (!message.isRead()) {
                            mMessageThreads.get(position).setIsRead(true);
                            CustomApplication.INSTANCE.setNumberOfUnreadMessages(CustomApplication.INSTANCE.getNumberOfUnreadMessagesInt() - 1);
                        }
                    }
                    getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                }
                // The list position must match the index in mMessageThreads for the right thread
                // to open.
                screenParams.putInt("message_thread_id", mMessageThreads.get(position).getId());
                screenParams.putString("selected_tab", mCurrentTab);
                ScreenManager.newScreen(FragmentType.MESSAGE_THREAD).setParameters(screenParams).addToBackstack().show(getBaseActivity());
            } else {
                View imageFlipper = view.findViewById(R.id.thread_image_flipper);
                toggleThreadSelection(imageFlipper, position);
            }
        }
    };

    /**
     * Used when a search starts, to show the loading overlay in place of the list.
     */
    private void hideMessagesContainer() {
        if (null != mListView) {
            mListView.setVisibility(View.GONE);
        }

        showMessagesLoading();
    }

    private void showMessagesContainer() {
        mListView.setVisibility(View.VISIBLE);

        hideMessagesLoading();
    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(final AbsListView listView, final int scrollState) {
            // Not implemented yet
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            loadMoreItemsWhenScrolling(firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Loads more when the first visible item passes total minus three screens. For example,
        // with 20 items and 5 visible, 20 - 15 = 5, so scrolling the first visible item to
        // position 6 fetches the next page.
        private void loadMoreItemsWhenScrolling(final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            final boolean loadMoreItems = firstVisibleItem > (totalItemCount - (visibleItemCount * 3));
            if (loadMoreItems && NO_MORE_PAGES != mCurrentPage && !mIsLoadingMessages) {
                getMessages(mSearchTerm);
            }

        }
    };

    private final ActionMode.Callback mCabActionsCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Placeholder title; toggleThreadSelection replaces it with the formatted selection
            // count at once.
            mode.setTitle("1");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // invalidate() calls this again, so the menu is cleared and inflated again each time
            // before visibility is set.
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.messages_menu_items, menu);
            mCabMenu = menu;
            initMenu(menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // While locked by the undo banner, clicks are consumed and nothing happens.
            if (!mLockActions) {
                if (item.getItemId() == R.id.messages_action_undelete) {
                    undeleteThreads();
                    getBaseActivity().setActionModeIsOn(false);
                    if (null != mActionMode) {
                        mActionMode.finish();
                    }

                } else if (item.getItemId() == R.id.messages_action_delete) {
                    // Outside trash, a delete first flags the threads as deleted, runs the adapter
                    // filter with "deleted" and shows the undo banner; the request waits until the
                    // banner fades. In trash it is sent at once.
                    if (!mCurrentTab.equals("trash")) {
                        for (final MessageThread messageThread : mSelectedThreads) {
                            messageThread.setIsDeleted(true);
                        }
                        ((MessagesThreadsAdapter) mListView.getAdapter()).getFilter().filter(
                                "deleted");
                        displayDeletedMessage();
                    } else {
                        deleteThreads();
                        getBaseActivity().setActionModeIsOn(false);
                        if (null != mActionMode) {
                            mActionMode.finish();
                        }
                    }
                } else if (item.getItemId() == R.id.messages_action_mark_read) {
                    // markThreads reads mSelectedThreads, so it must run before
                    // resetSelectedThread replaces that list.
                    markThreads("read");
                    resetSelectedThread();
                } else if (item.getItemId() == R.id.messages_action_mark_unread) {
                    markThreads("unread");
                    resetSelectedThread();
                } else {
                    return false;
                }
                return true;
            } else {
                return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Passes true so resetSelectedThread does not call finish on a mode that is already
            // being destroyed.
            resetSelectedThread(true);
            mLockActions = false;
            getBaseActivity().closeDrawer(Gravity.START);
            getBaseActivity().setActionModeIsOn(false);

        }
    };

    /**
     * Flips the thread image for 250 ms and toggles the thread in mSelectedThreads. The first
     * selection starts action mode; removing the last selection finishes it. The title shows the
     * count, and outside trash the read or unread item is updated.
     */
    private void toggleThreadSelection(View imageFlipper, int position) {
        AnimationFactory.flipTransition(((ViewAnimator) imageFlipper),
                AnimationFactory.FlipDirection.LEFT_RIGHT,
                250L);
        final MessageThread messageThread = mMessageThreads.get(position);

        if (mSelectedThreads.isEmpty()) {
            mSelectedThreads.add(messageThread);
            messageThread.setIsSelected(true);
            mActionMode = getBaseActivity().startSupportActionMode(mCabActionsCallback);
            mActionMode.invalidate();
            getBaseActivity().setActionModeIsOn(true);
        } else {

            if (!mSelectedThreads.contains(messageThread)) {
                messageThread.setIsSelected(true);
                mSelectedThreads.add(messageThread);
            } else {
                mSelectedThreads.remove(messageThread);
                messageThread.setIsSelected(false);
            }
        }

        mActionMode.setTitle(String.format(
                getBaseActivity().getString(R.string.STRING_SELECTED),
                String.valueOf(mSelectedThreads.size())));
        if (mSelectedThreads.isEmpty()) {
            getBaseActivity().setActionModeIsOn(false);
            mActionMode.finish();
        } else if (!mCurrentTab.equals("trash")) {
            switchReadIcon(mCabMenu);
        }
        mListView.refreshDrawableState();

        MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Convenience form used everywhere except onDestroyActionMode; it also finishes any open
     * action mode.
     */
    private void resetSelectedThread() {
        resetSelectedThread(false);
    }

    /**
     * Clears each selection flag, swaps in a new empty list, and refreshes the adapter if there is
     * one.
     */
    private void resetSelectedThread(boolean isDestroyedByActionMode) {
        if (mSelectedThreads != null) {
            for (final MessageThread messageThread : mSelectedThreads) {
                messageThread.setIsSelected(false);
            }
        }

        mSelectedThreads = new ArrayList<MessageThread>();

        mCurrentSelectedThreadIndex = -1;
        if (mActionMode != null && !isDestroyedByActionMode) {
            mActionMode.finish();
            getBaseActivity().setActionModeIsOn(false);
        }
        if (null != mListView && null != mListView.getAdapter()) {
            ((MessagesThreadsAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * The delete item is always shown; undelete is shown only in trash, where the read items are
     * left as inflated.
     */
    private void initMenu(Menu menu) {
        if (!mCurrentTab.equals("trash")) {
            switchReadIcon(menu);

            menu.findItem(R.id.messages_action_delete).setVisible(true);
        } else {
            menu.findItem(R.id.messages_action_undelete).setVisible(true);
            menu.findItem(R.id.messages_action_delete).setVisible(true);
        }
    }

    /**
     * Offers "mark read" when any selected thread is unread and "mark unread" otherwise; for
     * example, two read threads and one unread thread show "mark read".
     */
    private void switchReadIcon(Menu menu) {
        boolean isThereUnreadMessages = false;
        for (final MessageThread messageThread : mSelectedThreads) {
            if (!messageThread.isRead()) {
                isThereUnreadMessages = true;
                break;
            }
        }
        if (!isThereUnreadMessages) {
            menu.findItem(R.id.messages_action_mark_unread).setVisible(true);
            menu.findItem(R.id.messages_action_mark_read).setVisible(false);
        } else {
            menu.findItem(R.id.messages_action_mark_read).setVisible(true);
            menu.findItem(R.id.messages_action_mark_unread).setVisible(false);
        }
    }

    /**
     * Ignored while the page is hidden or a request is in flight. A non-null query, even an empty
     * one that getMessages treats as a listing, restarts from page 1. A null query clears an
     * existing search and reloads, but only if a search was set.
     */
    public void performSearch(final String query) {
        if (mIsVisibleToUser) {
            Log.i(TAG, "codperformSearchch -> onEditorAction -> " + query);
            if (null != query) {
                if (!mIsLoadingMessages) {
                    hideMessagesContainer();
                    Log.i(TAG, " SEARCH -> onEditorAction -> " + mCurrentPage);
                    mCurrentPage = 0;
                    clearThreads();
                    mSearchTerm = query;
                    getMessages(mSearchTerm);
                    resetSelectedThread();
                    MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!mIsLoadingMessages && null != mSearchTerm) {
                hideMessagesContainer();
                mCurrentPage = 0;
                clearThreads();
                mSearchTerm = null;
                getMessages(mSearchTerm);
                resetSelectedThread();
                MessagesThreadsAdapter adapter = (MessagesThreadsAdapter) mListView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
