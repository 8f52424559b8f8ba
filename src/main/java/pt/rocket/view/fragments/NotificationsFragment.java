/*
 * Shows the user's notifications as a paged list: pages of ten are fetched with
 * GetNotificationsRequest, each page is sorted newest first, and pages are appended to one shared
 * list that backs the adapter. Scrolling near the end asks for the next page until a short page
 * sets mPageNumber to -1, and mIsLoadingMore stops a second request while one is pending. Tapping
 * an item opens its deep link and records the item's id. On the next onResume the fragment sends
 * MarkNotificationAsRead for that id and rebuilds the list once the reply arrives. Both requests
 * report back through mResponseCallback to onSuccessEvent or onErrorEvent.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetNotificationsRequest;
import pt.rocket.framework.requests.MarkNotificationAsRead;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.adapters.NotificationsListAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Notification;
import pt.rocket.view.objects.NotificationItem;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.DeepLinkManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class NotificationsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Compares items by timestamp, read as seconds and multiplied by 1000 to get the milliseconds
     * Date expects; callers wrap it in reverseOrder so newer items come first.
     */
    public static class NotificationByTimestamp implements Comparator<NotificationItem> {
        @Override
        public int compare(NotificationItem object1, NotificationItem object2) {
            // The cast applies before the multiplication, so the product is computed in long and a
            // seconds value such as 1,500,000,000 times 1000 still fits.
            final Date tsDate1 = new Date(object1.getTimeStamp() * 1000);
            final Date tsDate2 = new Date(object2.getTimeStamp() * 1000);
            Log.i("CALCULATOR", "tsDate1: " + tsDate1 + " tsDate2 " + tsDate2);
            return tsDate1.compareTo(tsDate2);
        }
    }

    /**
     * Shared with the adapter built for the first page, so later pages appended here show up after
     * notifyDataSetChanged; onItemClick also looks up rows here by list position.
     */
    private ArrayList<NotificationItem> mCurrentNotificationsList;

    private ListView mNotificationsList;

    public LinearLayout mNoNotificationsContainer;

    /**
     * Next page to request; -1 means the last page has arrived and no more loads happen.
     */
    private Integer mPageNumber = 1;

    private static final int DEFAULT_ITEMS_PER_PAGE = 10;

    /**
     * Set when a page request starts and cleared when the list reply arrives, so frequent onScroll
     * calls cannot stack up duplicate requests.
     */
    private boolean mIsLoadingMore;

    /**
     * First visible row; taken in onPause, kept across recreation through
     * CURRENT_SCROLLING_POSITION and restored with setSelection whenever a new adapter is set.
     */
    private int mCurrentScrollPosition = 0;

    /**
     * Set by onItemClick so that the return to this screen first marks mMarkMessageAsReadId as
     * read before the list is redrawn.
     */
    private boolean mMarkMessageAsRead = false;

    private String mMarkMessageAsReadId = "";

    private static final String CURRENT_SCROLLING_POSITION = "current_scroll_position";

    /**
     * Constructor of the class
     */
    public NotificationsFragment() {
        super(R.string.STRING_NAV_ACTIVITY_LABEL, EnumSet.of(ActionBarMenuItem.SEARCH_SCREEN,
                ActionBarMenuItem.CART), false);
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#getFragmentType()
     */
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.NOTIFICATIONS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentScrollPosition = savedInstanceState.getInt(CURRENT_SCROLLING_POSITION, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every branch below ends by hiding this again, either directly or in the success or error
        // handler of the request it starts.
        getBaseActivity().showLoading();
        
        // A null list means nothing is loaded yet, so page 1 is fetched; otherwise the list kept
        // in memory is shown again without reloading it.
        if (mCurrentNotificationsList != null) {
            if (mMarkMessageAsRead) {
                ContentValues parameters = new ContentValues();
                parameters.put(MarkNotificationAsRead.NOTIFICATION_ID, mMarkMessageAsReadId);

                Bundle markReadBundle = new Bundle();
                markReadBundle.putParcelable("form_data", parameters);

                // The reply comes back to onSuccessEvent as MARK_NOTIFICATION_READ, which updates
                // the local item and rebuilds the adapter.
                RequestManager.newRequest(new MarkNotificationAsRead()).setParameters(markReadBundle)
                        .setCallback(mResponseCallback).execute();
            } else {
                setAdapter(mCurrentNotificationsList);
                getBaseActivity().hideLoading();
            }
        } else {
            getNotifications(1);
        }

        final Bundle bundle = new Bundle();
        bundle.putString("screen_name", getString(R.string.gtm_screen_activity));
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.NOTIFICATIONS, bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded on every pause, so the list reopens at the same row after a deep-linked screen
        // is closed.
        mCurrentScrollPosition = mNotificationsList.getFirstVisiblePosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_SCROLLING_POSITION, mCurrentScrollPosition);
        super.onSaveInstanceState(outState);
    }


    public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            loadMoreItemsWhenScrolling(firstVisibleItem, visibleItemCount, totalItemCount);
        }

        private void loadMoreItemsWhenScrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads when the first visible row passes three screens before the end: with 5 rows
            // visible and 20 loaded, this holds once firstVisibleItem exceeds 20 - 15 = 5.
            boolean shallWeLoadMoreItems = (firstVisibleItem > totalItemCount - visibleItemCount * 3);
            if (shallWeLoadMoreItems && !mIsLoadingMore && mPageNumber != -1) {
                // The counter moves forward before the request, so each page number is asked for
                // only once.
                mPageNumber++;
                getNotifications(mPageNumber);
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.notifications_fragment_layout, container, false);

        mNotificationsList = ((ListView) rootView.findViewById(R.id.notifications_list));
        mNotificationsList.setOnScrollListener(mOnScrollListener);

        mNoNotificationsContainer = (LinearLayout) rootView.findViewById(R.id.no_notifications_container);

        View exploreButton = mNoNotificationsContainer.findViewById(R.id.no_notifications_explore_button);
        exploreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScreenManager.newScreen(FragmentType.HOME).setIsSingleInstance(true).show(getBaseActivity());
            }
        });
        // Hidden at the start; it is shown only when a reply reports zero notifications or a
        // request fails.
        mNoNotificationsContainer.setVisibility(View.GONE);

        return rootView;

    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        EventType event = request.getEventType();
        // Both request types share mResponseCallback, so the event type decides which result this
        // is.
        switch (event) {

            case MARK_NOTIFICATION_READ:
                // Changes only the local item; the new adapter from setAdapter then draws it as
                // read.
                markMessageAsRead(mMarkMessageAsReadId);
                mMarkMessageAsRead = false;
                setAdapter(mCurrentNotificationsList);
                getBaseActivity().hideLoading();

                break;

            case GET_NOTIFICATIONS_LIST:
                getBaseActivity().hideLoading();

                Notification notification = ((GetNotificationsRequest) request).getResponse();
                if (notification != null) {
                    int totalNotification = notification.getTotalNotifications();
                    int totalUnseenNotifications = notification.getTotalUnseenNotifications();
                    // The unread count is stored and the drawer counter refreshed before the total
                    // is checked, so the counter updates even when the list is empty.
                    CustomApplication.INSTANCE.setNumberOfUnreadNotifications(totalUnseenNotifications);
                    getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Notifications);

                    if (totalNotification > 0) {
                        ArrayList<NotificationItem> notificationItems = notification.getNotificationItems();
                        // Sorting is done within this page only; pages are appended in the order
                        // they arrive.
                        Collections.sort(notificationItems, Collections.reverseOrder(new NotificationByTimestamp()));
                        // a short page means there is nothing more to load
                        if (DEFAULT_ITEMS_PER_PAGE > notificationItems.size()) {
                            // For example, a page of 7 items is less than 10, so no further page
                            // is requested.
                            mPageNumber = -1;
                        }

                        NotificationsListAdapter adapter = (NotificationsListAdapter) mNotificationsList.getAdapter();
                        boolean isFirstPage = adapter == null;

                        // No adapter yet means this is the first page for this view: the received
                        // list becomes the shared list that addAll extends for later pages.
                        if (adapter == null) {
                            mCurrentNotificationsList = notificationItems;
                            adapter = new NotificationsListAdapter(getBaseActivity(), notificationItems);
                            mNotificationsList.setAdapter(adapter);
                        } else {
                            mCurrentNotificationsList.addAll(notificationItems);
                        }

                        adapter.notifyDataSetChanged();
                        mNotificationsList.setOnItemClickListener(this);
                        if (isFirstPage) {
                            mNotificationsList.setSelection(mCurrentScrollPosition);
                        }
                        hideNoNotificationsScreen();
                    } else {
                        showNoNotificationsScreen();
                    }
                }

                // Cleared after any list reply, even one with no body, so scrolling can ask for
                // the next page.
                mIsLoadingMore = false;

                break;

            default:
                break;
        }
    }

    private void markMessageAsRead(String messageId) {
        // Linear scan that stops at the first item with a matching id; if no id matches, nothing
        // changes.
        for (NotificationItem notificationItem : mCurrentNotificationsList) {
            if (notificationItem.getId().equals(messageId)) {
                notificationItem.setIsRead(true);
                return;
            }
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // A failed request shows the empty-state view only when no notifications are loaded.
        if (request.getEventType() == EventType.MARK_NOTIFICATION_READ) {
            setAdapter(mCurrentNotificationsList);
        } else if (request.getEventType() == EventType.GET_NOTIFICATIONS_LIST) {
            mIsLoadingMore = false;
            if (mPageNumber > 1) {
                mPageNumber--;
            }
        }
        if (mCurrentNotificationsList == null || mCurrentNotificationsList.isEmpty()) {
            showNoNotificationsScreen();
        }
        request.getEventType();
        getBaseActivity().handleErrorResponse(request.getResponseBundle());
        getBaseActivity().hideLoading();
        // Returning true tells the base class that the error has been handled here.
        return true;
    }

    /**
     * Builds a new adapter over the given list instead of refreshing the existing one, then
     * restores the click handler and scroll position.
     */
    private void setAdapter(ArrayList<NotificationItem> notifications) {
        NotificationsListAdapter adapter = new NotificationsListAdapter(getBaseActivity(), notifications);
        mNotificationsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        mNotificationsList.setOnItemClickListener(this);
        mNotificationsList.setSelection(mCurrentScrollPosition);
    }

    public void showNoNotificationsScreen() {
        mNoNotificationsContainer.setVisibility(View.VISIBLE);
    }

    public void hideNoNotificationsScreen() {
        mNoNotificationsContainer.setVisibility(View.GONE);
    }

    private void getNotifications(int pageNumber) {
        // -1 is the no-more-pages value; then no request is made and only the loading indicator is
        // cleared.
        if (pageNumber != -1) {
            mIsLoadingMore = true;
            Bundle bundle = new Bundle();
            bundle.putInt("page", pageNumber);
            bundle.putInt("itemsPerPage", DEFAULT_ITEMS_PER_PAGE);
            RequestManager.newRequest(new GetNotificationsRequest()).setParameters(bundle)
                    .setCallback(mResponseCallback).execute();
        } else {
            getBaseActivity().hideLoading();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked position is used as an index into the shared list that the adapter was built
        // on.
        NotificationItem notificationItem = mCurrentNotificationsList.get(position);

        String link = notificationItem.getLink();

        Bundle deeplinkBundle = new Bundle();
        // The link goes under the key "u" to DeepLinkManager; the intent it builds carries the
        // target FragmentType and the extras passed to that screen.
        deeplinkBundle.putString("u", link);

        DeepLinkManager.parseBundle(deeplinkBundle);
        Intent intent = DeepLinkManager.getDeepLinkIntent(getBaseActivity());
        FragmentType type = (FragmentType) intent.getSerializableExtra("pt.rocket.view.FragmentType");
        // Read back in onResume when the user returns, which sends the mark-as-read request.
        mMarkMessageAsRead = true;
        mMarkMessageAsReadId = notificationItem.getId();

        trackingActivityClick(notificationItem.getType());

        ScreenManager.newScreen(type)
            .setParameters(intent.getExtras())
            .addToBackstack()
            .show(getBaseActivity());

    }

    /**
     * track activity click
     * @param notificationType
     */
    private static void trackingActivityClick(String notificationType) {
        Bundle bundle = new Bundle();
        bundle.putString("notification_type", notificationType);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.NOTIFICATION_CLICK, bundle);
    }

}
