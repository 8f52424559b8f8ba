/*
 * Shows the about-the-app screen: on each resume it asks CheckVersion for the store version and
 * requests the help and about links, then fills the screen as those answers arrive. The store
 * answer goes to mStoreCallback, which posts its view changes to the main looper to show the
 * version text, the update state and the links list, and to hide the progress view. Request
 * answers go to onSuccessEvent, which either builds the link adapter or opens a CMS screen for a
 * tapped link. A tapped link's URL is kept in mCurrentUrl until that content answer arrives. Both
 * callbacks use views bound in onCreateView, so they rely on it having run first.
 */
package pt.rocket.view.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetHelpAboutLinks;
import pt.rocket.framework.requests.MainGetAboutBlocksContentRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.HelpAboutLinkAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.objects.HelpItem;
import pt.rocket.view.utils.ApplicationVersion;
import pt.rocket.view.utils.CheckVersion;
import pt.rocket.view.utils.CheckVersion.StoreResponse;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingEvent;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingScreen;

/**
 * Implements OnItemClickListener itself so taps on mLinksListView arrive in onItemClick, while
 * mOnClickListener serves the three buttons and mStoreCallback the version check.
 */
public class AboutAppFragment extends BaseFragment implements OnItemClickListener {

    /**
     * Url of the selected help item
     */
    private String mCurrentUrl = "";

    /**
     * Help and about links
     */
    private ArrayList<HelpItem> mLinksList;

    /**
     * List view with the help and about links
     */
    private CustomExpandableListView mLinksListView;

    /**
     * Version information container and its progress indicator
     */
    private View mInfoContainerView, mInfoProgress;
    
    /**
     * Button to update the application
     */
    private View mUpdateButton;

    /**
     * The on click listener
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {

        /**
         * Handles the update, rate and share buttons
         */
        @Override
        public void onClick(final View v) {
            int id = v.getId();
            // Every branch needs the host activity, to open the store or to reach the package
            // manager, so clicks are ignored while the fragment has no activity.
            if (null != getBaseActivity()) {
                if (R.id.update_app_button == id) {
                    //Send update event
                    Bundle bundle = new Bundle();
                    // The update event carries a category and an action read from string
                    // resources, and it is sent before the store is opened.
                    bundle.putString("category", getString(R.string.ga_app_update));
                    bundle.putString("action", getString(R.string.ga_about_the_app));
                    TrackingManager.trackEvent(TrackingEvent.APP_UPDATE, bundle);
					//Go to shop
					CheckVersion.goShop(getBaseActivity());
                } else if (R.id.rate_app_button == id) {
                    //Go to shop
                    CheckVersion.goShop(getBaseActivity());
                    // Track rate app action
                    trackingRateApp();
                } else if (R.id.share_app_button == id) {
                    // Sharing builds its own chooser; unlike the update and rate buttons it does
                    // not go to the store.
                    createShareIntent();
                }
            }
        }

    };

    /**
     * Callback to handle store version response
     */
    private final StoreResponse mStoreCallback = new StoreResponse() {

        /**
         * Bundle with the current version and whether a newer one exists
         */
        @Override
        public void success(Bundle bundle) {
            // The current version and the newer_version flag are read from the bundle; a missing
            // flag reads as false, which shows the up-to-date text and hides the update button.
            displayInformation(bundle.<ApplicationVersion> getParcelable("app_version"), bundle.getBoolean("newer_version"));
        }

        /**
         * Bundle with information about see
         * 
         * @see StoreResponse success(Bundle bundle)
         */
        @Override
        public void fail(Bundle bundle) {
            // A failed store lookup goes through the same display path with the same keys, so the
            // current version is still shown.
            displayInformation(bundle.<ApplicationVersion> getParcelable("app_version"), bundle.getBoolean("newer_version"));

        }

        /**
         * Handler to set visibility of buttons in UIThread
         * 
         * @see StoreResponse success(Bundle bundle)
         */
        private void displayInformation(final ApplicationVersion currentVersion, final boolean updateAvailable) {
            // The view work is skipped when there is no activity or the fragment UI is not active,
            // because the runnable touches views bound in onCreateView.
            if (null != getBaseActivity() && isFragmentUIActive()) {
                // The handler is bound to the main looper, so the view changes run on the UI
                // thread whichever thread delivers the store answer.
                Handler handler = new Handler(getBaseActivity().getApplicationContext().getMainLooper());

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Set application version
                        TextView versionTextView = (TextView) mInfoContainerView.findViewById(R.id.appversion_text);
                        // The resource string is a format pattern, and its placeholder receives
                        // currentVersion.toString().
                        versionTextView.setText(String.format(getString(R.string.STRING_APP_VERSION_TEXT), currentVersion.toString()));
                        TextView updateComment = (TextView) mInfoContainerView.findViewById(R.id.appversion_comment);
                        // The update button is shown only when a newer version was reported;
                        // otherwise GONE removes it from the layout.
                        if (updateAvailable) {
                            updateComment.setText(getString(R.string.STRING_UPDATE_AVAILABLE));
                            mUpdateButton.setVisibility(View.VISIBLE);
                        } else {
                            updateComment.setText(getString(R.string.STRING_APP_UP_TO_DATE));
                            mUpdateButton.setVisibility(View.GONE);
                        }
                        // The version block and the links list are made visible in the same step
                        // that hides the progress view.
                        mInfoContainerView.setVisibility(View.VISIBLE);
                        mInfoProgress.setVisibility(View.GONE);
                        mLinksListView.setVisibility(View.VISIBLE);
                    }
                });

            }

        }
    };

    /**
     * Constructor of the class
     */
    public AboutAppFragment() {
        super(R.string.STRING_NAV_ABOUT_APP_LABEL, null, false);
    }
    
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.ABOUT_APP;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE VIEW ");
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are looked up once here and kept in fields, for later use by the store callback
        // and by onSuccessEvent.
        View mContainerView = inflater.inflate(R.layout.about_the_app_fragment_layout, container, false);
        mInfoContainerView = mContainerView.findViewById(R.id.appinfo_container);
        mInfoProgress = mContainerView.findViewById(R.id.appversion_progress);
        
        mUpdateButton = mContainerView.findViewById(R.id.update_app_button);
        mUpdateButton.setOnClickListener(mOnClickListener);
        
        mLinksListView = (CustomExpandableListView) mContainerView.findViewById(R.id.help_about_link_list);
        mLinksListView.setOnItemClickListener(this);
        // The list is expanded before it has an adapter; the adapter arrives with the
        // GET_HELP_ABOUT answer.
        mLinksListView.setExpanded(true);
        mContainerView.findViewById(R.id.rate_app_button).setOnClickListener(mOnClickListener);
        mContainerView.findViewById(R.id.share_app_button).setOnClickListener(mOnClickListener);
        
        return mContainerView;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // Every resume starts a new version check and a new link request, so returning to the
        // screen reloads both; their answers come through mStoreCallback and mResponseCallback.
        Log.d(TAG, " ON RESUME -> ");
        super.onResume();

        // Checks if there is a new version
        CheckVersion.getStoreVersion(getBaseActivity(), mStoreCallback);

        Bundle bundle = new Bundle();
        getResources();
        // The screen is tracked under a fixed screen name.
        bundle.putString("screen_name", "Help & About");
        TrackingManager.trackScreen(TrackingScreen.ABOUT, bundle);

        // Get about links
        RequestManager.newRequest(new GetHelpAboutLinks()).setCallback(mResponseCallback).execute();

    }

    /**
     * Load the correspondent url
     * 
     * @param url
     */
    private void triggerBlockHelper(final String url) {
        // The content request sends the tapped link URL with use_full_path set to false, and its
        // answer reaches onSuccessEvent as GET_ABOUT_BLOCKS.
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("use_full_path", false);
        RequestManager.newRequest(new MainGetAboutBlocksContentRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    private void createShareIntent(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<Intent> appsIntent = new ArrayList<Intent>();
        PackageManager packageManager = getBaseActivity().getPackageManager();
        // Lists every activity that accepts a text/plain ACTION_SEND; when there are none, no
        // chooser is shown and no share event is tracked.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
        
        if (!resInfo.isEmpty()) {
            getResources();
            final String urlStore;
            // The shared store link comes from CheckVersion when the os.name system property
            // equals "qnx", and from a string resource otherwise.
            if(System.getProperty("os.name").equals("qnx")){
            	urlStore = CheckVersion.createUpdateWebsiteUrl(getBaseActivity().getApplicationContext());
            }else{
            	urlStore = getString(R.string.store_url_for_share);
            }
            // The share message pattern takes two arguments in order: the shop name, then the
            // store URL.
            String message = String.format(getString(R.string.STRING_APP_SHARE_MESSAGE), getString(R.string.shopname), urlStore);

            // One explicit intent is made per resolved activity, aimed at its exact component, so
            // each app can get its own extras.
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage(packageName);

                // A package name containing one of the first three substrings gets only the
                // message text. One matching the mail substrings gets type message/rfc822 plus a
                // subject. Any other gets text/plain with both subject and text. The last branch
                // catches everything else, so every resolved activity ends up in appsIntent.
                if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms")) {
                    // Check if it is a twitter or facebook or sms to prepare the message accordinly
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    appsIntent.add(intent);
                } else if (packageName.contains("android.gm") || packageName.contains("android.email")) {
                    // Check if it is a gmail or email to prepare the message accordinly
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.STRING_APP_SHARE_TITLE), getString(R.string.shopname)));
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    appsIntent.add(intent);
                } else {
                    // Any other compatible application
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.STRING_APP_SHARE_TITLE), getString(R.string.shopname)));
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    appsIntent.add(intent);
                }
            }
            // The first intent becomes the chooser's main target and the rest go into
            // EXTRA_INITIAL_INTENTS; it is removed from the list first so it is not offered twice.
            // For example, three resolved apps give one main intent and two extra ones.
            if (!appsIntent.isEmpty()) {
                // Tells the application that an external component is being started, just before
                // the chooser launches.
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
                // Chooser intent
                Intent chooserIntent = Intent.createChooser(appsIntent.remove(0), getString(R.string.STRING_APP_SHARE_DIALOG_TITLE));
                // Set the extra intents
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, appsIntent.toArray(new Parcelable[appsIntent.size()]));
                // Start activity
                startActivityForResult(chooserIntent, 1);
            }

            // Track share app action
            Bundle bundle = new Bundle();
            getBaseActivity().getResources();
            bundle.putString("shareType", "shareApp");
            // The share event is sent whenever at least one activity resolved, whether or not the
            // user then picks one.
            TrackingManager.trackEvent(TrackingEvent.SHARE, bundle);
        }
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onSuccessEvent(pt.rocket.framework.requests.BaseRequest)
     */
    @Override
    protected void onSuccessEvent(final BaseRequest request) {

        // Both request types that this fragment starts come back here, told apart by their event
        // type.
        switch (request.getEventType()) {
        case GET_ABOUT_BLOCKS:
            Bundle bundle = new Bundle();
            getResources();
            bundle.putString("screen_name", "AboutPage_");
            // The timing event starts at mBeginRequestMillis from BaseFragment and ends at this
            // answer.
            bundle.putLong("begin_time", mBeginRequestMillis);
            TrackingManager.trackTiming(TrackingScreen.ABOUT, bundle);
            
            // Bundle with content about
            Bundle response = request.getResponseBundle();
            // The tapped link's URL is added to the content answer, and that bundle then becomes
            // the CMS screen's parameters.
            response.putString("url", mCurrentUrl);

            ScreenManager.newScreen(FragmentType.CMS_CONTENT).setParameters(response).show(getBaseActivity());
            break;
        // The answer is cast to a list of HelpItem, and the same list backs both the adapter and
        // onItemClick, so list positions match items.
        case GET_HELP_ABOUT:
            // Links list
            mLinksList = ((GetHelpAboutLinks) request).getResponse();
            // Create adapter
            HelpAboutLinkAdapter adapter = new HelpAboutLinkAdapter(getBaseActivity().getApplicationContext(), mLinksList);
            // Set adapter
            mLinksListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            getBaseActivity().hideLoading();
            break;
        default:
            //If something different comes here
            break;
        }

    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onErrorEvent(pt.rocket.framework.requests.BaseRequest)
     */
    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        de.akquinet.android.androlog.Log.i(TAG,"on handleErrorResponse");
        // Errors from either request are passed to the activity and the loader is hidden; the
        // method always returns true.
        getBaseActivity().handleErrorResponse(request.getResponseBundle());
        getBaseActivity().hideLoading();
        return true;
    }

    /**
     * Tracks the rate app action
     */
    private static void trackingRateApp() {
        // The rate event is sent with an empty bundle, so it carries only its type.
        Bundle bundle = new Bundle();
        TrackingManager.trackEvent(TrackingEvent.RATE_APP, bundle);
    }

    /**
     * Opens the correspondent item selected
     * 
     * 
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Get item from position
        HelpItem item = mLinksList.get(position);
        // Starts the content request for the tapped item, records its URL for onSuccessEvent, and
        // shows the loader.
        triggerBlockHelper(item.getUrl());
        mCurrentUrl = item.getUrl();
        getBaseActivity().showLoading();
    }
}
