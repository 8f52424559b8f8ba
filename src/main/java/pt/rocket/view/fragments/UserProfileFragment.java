/*
 * Shows a user's profile, either the signed-in customer's own or another seller's, as a collapsing
 * header with picture, blurred copy, name, rating and member-since date above a tab pager of
 * products, feedback, followers, following and an optional wishlist. Seller information is fetched
 * with a request and cached in the fragment, and the tab order is rebuilt from it, the text
 * direction and whose profile it is before the header and pager are refreshed. A single FAB sells,
 * follows or unfollows, and a follow started while logged out is carried through login and
 * replayed in onResume. The own picture can be replaced from the camera or the gallery, with
 * optional cropping by an external app, then saved to private storage, size-checked and uploaded
 * through an account-settings request whose success reloads the profile. The static photo file and
 * request code carry state across the external-app round trips.
 */
package pt.rocket.view.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerEditAccountSettingsRequest;
import pt.rocket.framework.requests.SellerInformationRequest;
import pt.rocket.framework.requests.SocialFollowUnfollowMemberRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.adapters.UserProfilePagerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.fragments.dialogs.GenericListOptionsBottomSheetFragment;
import pt.rocket.view.fragments.dialogs.HintCropPhotosDialogFragment;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.SellerInformation;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.BitmapUtils;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Registered on the app bar in onCreateView so that header scrolling updates mWasCollapsed.
 */
public class UserProfileFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Values are compared by ordinal against the action id in sendValuesToFragment, so reordering
     * these constants changes which branch a sent id reaches.
     */
    public enum ProfileActions {
        NO_ACTION, ACTION_FOLLOW, ACTION_UNFOLLOW, ACTION_ADD_WISHLIST, ACTION_REMOVE_WISHLIST, ACTION_CLEAR_WISHLIST, ACTION_REFRESH, ACTION_COLLAPSE, ACTION_OPEN_SHOP;
    }

    /**
     * The on-screen order of these tabs comes from orderProfileTabs, not from the declaration
     * order here.
     */
    public static enum Tabs {
        PRODUCTS_TAB, FEEDBACK_TAB, FOLLOWERS_TAB, FOLLOWING_TAB, WISHLIST_TAB
    }

    // orange colour used for the single FAB
    private static final int FAB_COLOR = 0xFFF57C00;

    /**
     * Set from the "seller_screen_name" argument; when it is absent outside a deeplink, the
     * fragment treats itself as the current user's profile.
     */
    private String mSellerScreenName;

    private boolean mIsCurrentUser;

    /**
     * Filled by updateSellerInformation from the seller's shop API URL and handed to the shop
     * screen by openSellerShop.
     */
    private String mShopUrl = "";

    /**
     * True only when state was restored; onResume uses it with mIsFirstTime to decide whether to
     * show the FAB at once, then clears it.
     */
    private boolean mIsSavedInstance = false;
    private boolean mIsFirstTime = true;
    /**
     * Set only by the FAB's follow or unfollow handlers, so a follow success redraws the FAB just
     * for those requests; every follow or unfollow success clears it.
     */
    private boolean mRefreshFab = false;
    /**
     * Becomes true as soon as the app bar has moved away from fully expanded (any non-zero
     * offset).
     */
    private boolean mWasCollapsed;

    /**
     * Static holder for the photo request code picked in the bottom sheet until the crop hint
     * dialog answers; a "yes" in that dialog promotes 1 to 4 and 2 to 5.
     */
    private static int REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG;

    /**
     * Marks that onResume replayed a follow request after login, so the success handler then
     * reloads the seller information.
     */
    private boolean mExecutedFollowRequest = false;

    /**
     * Index into mProfileTabs, not an enum ordinal; in a right-to-left layout without a
     * "current_tab" argument it starts at -1 (see onCreate).
     */
    private int mCurrentTabPosition = 0;

    public static final String TAG = UserProfileFragment.class.getSimpleName();

    private CustomBottomSheet mBottomSheet;

    /**
     * Static, so the value is shared by all instances of the fragment and outlives any one of them
     * while an external app runs.
     */
    private static File sPhotoFile = null; // file written by the camera or crop app, or picked from the gallery

    /**
     * Always written as a JPEG with quality 50 into the app's private files; saveInfo uploads the
     * absolute path of this file.
     */
    private File mLastSavedImageFile; // used for profile image - can come from picker app or camera app

    /**
     * ACTION_REFRESH makes the next onResume fetch fresh data instead of reusing the cache;
     * updateSellerInformation resets it to NO_ACTION.
     */
    private ProfileActions mCurrentAction;

    private String mProfileImageUrl = "";

    private RoundedImageView mProfileImage;
    private ImageView mProfileImageBlured;

    private TextView mProfileUserName;
    private TextView mProfileRatingLable;
    private TextView mProfileDateSince;
    private RatingBar mProfileRatingBar;

    private TabLayout mProfileSlidingTabs;
    private View mProfileDateSinceContainer;

    private ViewPager myProfilePager;

    /**
     * Rebuilt in place by orderProfileTabs; its indexes are the positions used to select tabs and
     * pager pages throughout the fragment.
     */
    private ArrayList<Tabs> mProfileTabs = new ArrayList<>();

    private AppBarLayout mAppBarLayout;

    private SellerInformation mCurrentSellerInformation;

    /**
     * Empty default implementation that is handed to the pager adapter in updateSellerInformation.
     */
    public IUserProfileUpdate mIUserProfileUpdate = new IUserProfileUpdate() {};

    public UserProfileFragment() {
        // Passes the title string and the shop and cart action bar items to the base fragment.
        super(R.string.STRING_NAV_MY_PROFILE_LABEL, EnumSet.of(ActionBarMenuItem.PROFILE_SHOP, ActionBarMenuItem.CART), false);
    }

    @Override
    public Bundle prepareFragment(Bundle bundle) {
        // A null bundle is replaced, so callers always get a bundle back that carries the unique
        // key and the parent fragment type.
        if (bundle == null) {
            bundle = new Bundle();
        }
        mUniqueID = uniqueMD5(getClass().getSimpleName());
        bundle.putString("unique_md5_key", mUniqueID);
        bundle.putSerializable("parent_fragment", FragmentType.USER_PROFILE);
        return bundle;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.USER_PROFILE;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the header is fully expanded; any other offset counts as collapsed.
        mWasCollapsed = verticalOffset != 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the FAB handling of the base fragment and this fragment's options menu.
        setHasFABMenuEnabled(true, false);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();

        if (arguments != null && arguments.containsKey("seller_screen_name")) {
            mSellerScreenName = arguments.getString("seller_screen_name");
        }

        // A deeplink can only set mIsCurrentUser to true, and it compares names ignoring case;
        // otherwise the field keeps its default of false.
        if (arguments != null && arguments.containsKey("deeplink")) {
            // A deeplink with no or an empty screen name, or the customer's own name, opens the
            // current user's profile.
            if(mSellerScreenName == null || mSellerScreenName.isEmpty() || (CustomApplication.CUSTOMER != null && mSellerScreenName.equalsIgnoreCase(CustomApplication.CUSTOMER.getScreenName()))) {
                mIsCurrentUser = true;
            }
        } else {
            // Outside a deeplink the comparison is case-sensitive, a missing name means the own
            // profile, and an empty name does not.
            mIsCurrentUser = mSellerScreenName == null || (CustomApplication.CUSTOMER != null && (mSellerScreenName.equals(CustomApplication.CUSTOMER.getScreenName())));
        }

        if (arguments != null && arguments.containsKey("current_tab")) {
            mCurrentTabPosition = arguments.getInt("current_tab");
        } else {
            // mProfileTabs is still empty at this point, so in right-to-left mode the position
            // becomes 0 - 1 = -1; onSuccessEvent replaces -1 with the last tab index.
            mCurrentTabPosition = CustomApplication.INSTANCE.isRTL() ? mProfileTabs.size() - 1 : 0;
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("saved_state")) {
                mIsSavedInstance = savedInstanceState.getBoolean("saved_state");
            }
            if (savedInstanceState.containsKey("seller_information")) {
                mCurrentSellerInformation = savedInstanceState.getParcelable("seller_information");
            }
        }


        // The wishlist tab appears for other users only when a wishlist URL exists and the count
        // is zero or more; on a fresh start the info is still null here, so this is false.
        boolean hasWishlist = (mCurrentSellerInformation != null && mCurrentSellerInformation.getWishlistUrl() != null && mCurrentSellerInformation.getNumberWishlist() >= 0);
        orderProfileTabs(hasWishlist);

        // The saved pager index is mapped through the rebuilt tab list; it must be smaller than
        // the list's size, or get throws IndexOutOfBoundsException.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_tab")) {
            if (mProfileTabs != null && !mProfileTabs.isEmpty()) {
                mCurrentTabPosition = mProfileTabs.indexOf(getTabByPosition(savedInstanceState.getInt("current_tab")));
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.user_profile_layout, container, false);

        // The FAB lives in the activity layout rather than this fragment's view, so its visibility
        // is shared with the activity.
        mFabView = getBaseActivity().findViewById(R.id.floating_action_menu);
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.appbarlayout);
        mAppBarLayout.addOnOffsetChangedListener(this);

        mProfileImageBlured = (ImageView) view.findViewById(R.id.profile_image_blured);
        mProfileImage = (RoundedImageView) view.findViewById(R.id.profile_user_image);
        // One listener serves both the picture and the edit button and tells them apart by view
        // id.
        mProfileImage.setOnClickListener(mOnClickListener);

        mProfileUserName = (TextView) view.findViewById(R.id.profile_user_name);
        mProfileRatingLable = (TextView) view.findViewById(R.id.profile_rating_label);
        mProfileRatingBar = (RatingBar) view.findViewById(R.id.profile_ratingbar);

        mProfileDateSinceContainer = view.findViewById(R.id.profile_user_date_container);
        mProfileDateSince = (TextView) view.findViewById(R.id.profile_date_since);

        View editButton = view.findViewById(R.id.profile_edit);

        editButton.setOnClickListener(mOnClickListener);

        // Only the owner of the profile can edit it, so the button is removed from layout for
        // other users.
        if (!mIsCurrentUser) {
            editButton.setVisibility(View.GONE);
        }

        mProfileSlidingTabs = (TabLayout) view.findViewById(R.id.profile_pager_tab);
        myProfilePager = (ViewPager) view.findViewById(R.id.profile_viewpager);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.action_profile_shop);
        // The shop item is made visible every time the menu is created, for any profile.
        menuItem.setVisible(true);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are handled separately; a non-OK result from any external app only gets
        // logged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Log.d(TAG, "PHOTO camera app created file here: " + sPhotoFile);
                // The camera has already written to sPhotoFile, and decoding and upload are posted
                // to run 300 ms later on the main thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "PHOTO camera app created file here: " + sPhotoFile);
                        processUploadAndShowNewPhoto(requestCode);
                    }
                }, 300L);

            } else if (requestCode == 4) {
                Log.d(TAG, "PHOTO camera app created file here: " + sPhotoFile);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "PHOTO camera app created file here: " + sPhotoFile);
                        // sPhotoFile is the camera output here; startCameraAppToCropPhoto then
                        // replaces it with a new temp file that receives the cropped result.
                        startCameraAppToCropPhoto(sPhotoFile.getAbsolutePath());
                    }
                }, 300L);

            } else if ((requestCode == 2 || requestCode == 5)
                    && data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();

                    // Asks the media provider for the file-system path (the DATA column) behind
                    // the returned content URI.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // A null query result or an empty cursor leaves the path null.
                    Cursor cursor = getBaseActivity().getContentResolver().query(uri, projection, null, null, null);
                    String path = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(cursor.getColumnIndex(projection[0]));
                        }
                        cursor.close();
                    }
                    final String imagePath = path;
                    String data_string = uri.toString();

                    if (imagePath != null) { // absolute path found for the returned uri
                        if (requestCode == 5) { // cropping flow
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "PHOTO gallery returned following path: " + imagePath);
                                    startCameraAppToCropPhoto(imagePath);
                                }
                            }, 300L);
                        } else { // non cropping flow
                            // A path naming that host is loaded through the image loader and
                            // recompressed as a JPEG with quality 75 into a new public temp file,
                            // which then goes through the plain gallery handling.
                            if (imagePath.contains("googleusercontent.com")) {
                                RocketImageLoader.getInstance().preload(imagePath, new RocketImageLoader.RocketImageLoaderListener() {

                                    @Override
                                    public void onLoadedSuccess(Bitmap bitmap) {
                                        FileOutputStream fos;
                                        try {

                                            File file = createTempImageFile();
                                            fos = new FileOutputStream(file);

                                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)) {
                                                setPhotoFile(file);
                                                processUploadAndShowNewPhoto(requestCode);

                                            }
                                            fos.flush();
                                            fos.close();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onLoadedError() {
                                    }

                                    @Override
                                    public void onLoadedCancel(String pImageUrl) {
                                    }
                                });

                            } else {
                                // A local path is used directly as the photo file, with no copy
                                // made.
                                setPhotoFile(new File(imagePath));
                                processUploadAndShowNewPhoto(requestCode);
                            }
                        }
                    } else if (data_string != null) { // no absolute path found, decode the content uri instead
                        Bitmap bmp = null;
                        try {
                            InputStream galleryStream = getBaseActivity().getContentResolver().openInputStream(Uri.parse(data_string));
                            try {
                                bmp = BitmapFactory.decodeStream(galleryStream, null, null);
                            } finally {
                                galleryStream.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bmp == null) { // the content uri could not be opened or decoded
                            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                            return;
                        }

                        // Copies the decoded bitmap to private storage so that the crop intent and
                        // later decoding have an absolute file path.
                        sPhotoFile = saveFileFromBmpInternalStorage(bmp); // save image to internal storage temporarily, so we can get an absolute path

                        // next we want to process the temp file, both flows, cropping or not
                        if (requestCode == 5) { // cropping flow
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    startCameraAppToCropPhoto(sPhotoFile.getAbsolutePath());
                                }
                            }, 300L);
                        } else { // non cropping flow
                            // A second private copy is used for the checks: a file larger than the
                            // country upload limit, or smaller than the product resolution in
                            // either width or height, stops the flow with a message.
                            mLastSavedImageFile = saveFileFromBmpInternalStorage(bmp); // save image file to app specific internal storage

                            if (mLastSavedImageFile.length() > CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes()) {
                                getBaseActivity().displayInformationMessage(
                                        getString(R.string.STRING_PRODUCT_PHOTOS_MAX_FILE_SIZE,
                                                TextUtils.humanReadableByteCount(CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes(), true)),
                                        true);
                                return;
                            }

                            if (BitmapUtils.getPictureWidth(mLastSavedImageFile) < CustomApplication.INSTANCE.getCountry().getProductResolution().getWidth()
                                    || BitmapUtils.getPictureHeight(mLastSavedImageFile) < CustomApplication.INSTANCE.getCountry().getProductResolution().getHeight()) {
                                getBaseActivity().displayInformationMessage(
                                        getString(R.string.STRING_PRODUCT_PHOTOS_MIN_RESOLUTION,
                                                (CustomApplication.INSTANCE.getCountry().getProductResolution().getHeight())),
                                        true);
                                return;
                            }

                            // The first private copy becomes the photo file and is processed as
                            // request code 2, which scales it down and saves it once more.
                            setPhotoFile(sPhotoFile);
                            processUploadAndShowNewPhoto(requestCode);
                        }
                    } else {
                        getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                    }
                } else {
                    Log.e(TAG, "Gallery returned an empty result!");
                }
            } else if (requestCode == 3) { // returned from camera app after cropping photo
                // The crop app wrote into the sPhotoFile set by startCameraAppToCropPhoto, and
                // code 3 decodes it without scaling.
                processUploadAndShowNewPhoto(requestCode);
            } else {
                // Reached for request code 3's siblings 2 and 5 with null data, and for any
                // unknown request code.
                Log.e(TAG, "onActivityResult data is null!!");
            }
        } else {
            Log.e(TAG, "onActivityResult action canceled");
        }
    }

    @Override
    public void onResume() {

        // Each resume takes one of three paths: replay a pending follow from login, reuse the
        // cached seller info, or fetch it.
        if (!isDetached()) {
            prepareView();
            Bundle arguments = getArguments();
            // The flag is removed after the request starts, so later resumes do not send the same
            // follow or unfollow again.
            if (arguments != null && arguments.containsKey("execute_follow_request") && arguments.getBoolean("execute_follow_request")) {
                Bundle bundle = new Bundle();
                mExecutedFollowRequest = true;
                bundle.putString("screen_name", arguments.getString("screen_name"));
                bundle.putInt("action_type", arguments.getInt("action_type"));
                getBaseActivity().showLoading();
                RequestManager.newRequest(new SocialFollowUnfollowMemberRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                arguments.remove("execute_follow_request");

            } else {
                // Cached info, from a restore or an earlier fetch, is reused unless a refresh was
                // requested through sendValuesToFragment.
                if (mCurrentSellerInformation != null && mCurrentAction != ProfileActions.ACTION_REFRESH) {
                    boolean hasWishlist = (mCurrentSellerInformation != null && mCurrentSellerInformation.getWishlistUrl() != null && mCurrentSellerInformation.getNumberWishlist() >= 0);
                    orderProfileTabs(hasWishlist);

                    Tabs tabSelected = mProfileTabs.get(mCurrentTabPosition);
                    // A "requested_tab" argument overrides the tab that was stored by position.
                    if (arguments != null && arguments.containsKey("requested_tab")) {
                        tabSelected = (Tabs) arguments.get("requested_tab");
                    }

                    updateSellerInformation(mCurrentSellerInformation, tabSelected);


                } else {

                    Log.i("JaneRoe ----------------  mCurrentSellerInformation = null");

                    Bundle bundle = null;
                    // Other users are fetched by screen name; the own profile is fetched with null
                    // parameters, and only the other user's title is posted to a later main-thread
                    // pass.
                    if (!mIsCurrentUser) {
                        bundle = new Bundle();
                        bundle.putString("screen_name", mSellerScreenName);
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                setTitle(String.format(getString(R.string.STRING_USER_PROFILE), mSellerScreenName));
                            }
                        });

                    } else {
                        setTitle(getString(R.string.STRING_NAV_MY_PROFILE_LABEL));
                    }

                    getBaseActivity().showLoading();
                    RequestManager.newRequest(new SellerInformationRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                }
            }
            // On a first, unrestored resume the FAB stays hidden until the seller info arrives;
            // otherwise it is shown now and the restore flag is consumed.
            if (mIsFirstTime && !mIsSavedInstance) {
                mFabView.setVisibility(View.GONE);
            } else {
                showFABButton();
                mIsSavedInstance = false;
            }
        }
        // If the header was scrolled away when the fragment resumes, it is expanded again with
        // animation.
        if(mWasCollapsed){
            mAppBarLayout.setExpanded(true,true);
        }
        mIsFirstTime = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads these keys back, and the parceled info lets onResume skip the network
        // request after a recreation.
        outState.putBoolean("saved_state", true);
        Log.i("JaneRoe ------------  It's gonna save currentSellerInformation");
        outState.putParcelable("seller_information", mCurrentSellerInformation);
        if (myProfilePager != null) {
            // Saves the pager's current item, which onCreate maps back through the rebuilt tab
            // list.
            outState.putInt("current_tab", myProfilePager.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undone by prepareView, which hides the placebo again on resume.
        getBaseActivity().togglePlaceboVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_profile_shop == item.getItemId()) {
            openSellerShop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void sendValuesToFragment(int actionId, Object values) {
        // Tabs are rebuilt before any branch, even for catalog pages that then return early.
        super.sendValuesToFragment(actionId, values);

        boolean hasWishlist = (mCurrentSellerInformation != null && mCurrentSellerInformation.getWishlistUrl() != null && mCurrentSellerInformation.getNumberWishlist() >= 0);
        orderProfileTabs(hasWishlist);

        if (values instanceof GenericCatalogPage) {
            // catalog pages don't change the profile counters
            return;
        }
        // For the count actions, values must be a Tabs, which becomes the tab to refresh; for
        // example a follow with a following count of 3 stores 4 and then redraws the header and
        // tabs.
        if (actionId == ProfileActions.ACTION_FOLLOW.ordinal()) {
            mCurrentSellerInformation.setNumberFollows(mCurrentSellerInformation.getNumberFollows() + 1);
            updateSellerInformation(mCurrentSellerInformation, (Tabs) values);
        } else if (actionId == ProfileActions.ACTION_UNFOLLOW.ordinal()) {
            mCurrentSellerInformation.setNumberFollows(mCurrentSellerInformation.getNumberFollows() - 1);
            updateSellerInformation(mCurrentSellerInformation, (Tabs) values);
        } else if (actionId == ProfileActions.ACTION_ADD_WISHLIST.ordinal()) {
            mCurrentSellerInformation.setNumberWishlist(mCurrentSellerInformation.getNumberWishlist() + 1);
            updateSellerInformation(mCurrentSellerInformation, (Tabs) values);
        } else if (actionId == ProfileActions.ACTION_REMOVE_WISHLIST.ordinal()) {
            mCurrentSellerInformation.setNumberWishlist(mCurrentSellerInformation.getNumberWishlist() - 1);
            updateSellerInformation(mCurrentSellerInformation, (Tabs) values);
        } else if (actionId == ProfileActions.ACTION_CLEAR_WISHLIST.ordinal()) {
            // Clearing sets the wishlist count to 0 whatever it was before.
            mCurrentSellerInformation.setNumberWishlist(0);
            updateSellerInformation(mCurrentSellerInformation, (Tabs) values);
        } else if (actionId == ProfileActions.ACTION_REFRESH.ordinal()) {
            // Only marks the action, and the next onResume then fetches fresh seller information.
            mCurrentAction = ProfileActions.ACTION_REFRESH;
        } else if (actionId == ProfileActions.ACTION_OPEN_SHOP.ordinal()) {
            openSellerShop();
        }
    }

    public interface IUserProfileClick {

        void onClickListener(int pPosition);

    }

    /**
     * Decodes the last saved file scaled to the picture view's current size, then shows and
     * uploads it.
     */
    private void showNewPhoto() {

        Log.i(TAG, "code1change UPLOAD_IMAGE_EVENT");

        int scaleWidth = mProfileImage.getWidth();
        int scaleHeight = mProfileImage.getHeight();
        Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(mLastSavedImageFile, scaleWidth, scaleHeight);
        uploadAndShowProfilePhoto(bmp, null); // no image url, the new bitmap is shown directly
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        // Dispatches on the request's event type; event types not listed here are ignored.
        switch (request.getEventType()) {
            case GET_SELLER_INFO:
                Log.i(TAG, "code1imgup : GET_SELLER_INFO");
                // The response replaces the cache, the tabs are rebuilt from it, and the chosen
                // tab is shown before tracking and hiding the loading indicator.
                mCurrentSellerInformation = ((SellerInformationRequest) request).getResponse();
                boolean hasWishlist = (mCurrentSellerInformation != null && mCurrentSellerInformation.getWishlistUrl() != null && mCurrentSellerInformation.getNumberWishlist() >= 0);
                orderProfileTabs(hasWishlist);

                if (CustomApplication.INSTANCE.isRTL() && mCurrentTabPosition == -1) {
                    mCurrentTabPosition = mProfileTabs.size() - 1;
                }
                Tabs tabSelected = mProfileTabs.get(mCurrentTabPosition);
                // getArguments must be non-null here, since it is dereferenced without a check.
                if (getArguments().containsKey("requested_tab")) {
                    tabSelected = (Tabs) getArguments().get("requested_tab");
                }
                updateSellerInformation(mCurrentSellerInformation, tabSelected);
                if (null != getView()) {
                    showFABButton();
                }
                trackUserProfile();
                getBaseActivity().hideLoading();
                break;
            // The follow flag is set locally, and the FAB is redrawn only when the request started
            // from the FAB.
            case FOLLOW_USER:
                if (mCurrentSellerInformation != null) {
                    mCurrentSellerInformation.setIsFollowedByMe(true);
                    if (mRefreshFab) {
                        showFABButton();
                    }
                    getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_FOLLOWED),
                            mCurrentSellerInformation.getUserScreenName()), false);
                }

                // After a follow replayed from login, the profile is reloaded 300 ms later so its
                // counters come from the server; the flag is cleared so only one reload happens.
                if (mExecutedFollowRequest) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!isDetached()) {
                                Bundle bundle = null;
                                if (!mIsCurrentUser) {
                                    bundle = new Bundle();
                                    bundle.putString("screen_name", mSellerScreenName);
                                    setTitle(String.format(getString(R.string.STRING_USER_PROFILE), mSellerScreenName));
                                } else {
                                    setTitle(getString(R.string.STRING_NAV_MY_PROFILE_LABEL));
                                }
                                getBaseActivity().showLoading();
                                RequestManager.newRequest(new SellerInformationRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                            }
                        }
                    }, 300L);
                    mExecutedFollowRequest = false;
                }

                // Cleared for every follow success, whether the request came from the FAB or not.
                mRefreshFab = false;
                break;
            case UNFOLLOW_USER:
                if (mCurrentSellerInformation != null) {
                    mCurrentSellerInformation.setIsFollowedByMe(false);
                    if (mRefreshFab) {
                        showFABButton();
                    }

                }

                // Mirrors the follow path: a replayed unfollow triggers one delayed reload of the
                // profile.
                if (mExecutedFollowRequest) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Bundle bundle = null;
                            if (!mIsCurrentUser) {
                                bundle = new Bundle();
                                bundle.putString("screen_name", mSellerScreenName);
                                setTitle(String.format(getString(R.string.STRING_USER_PROFILE), mSellerScreenName));
                            } else {
                                setTitle(getString(R.string.STRING_NAV_MY_PROFILE_LABEL));
                            }
                            getBaseActivity().showLoading();
                            RequestManager.newRequest(new SellerInformationRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                        }
                    }, 300L);
                    mExecutedFollowRequest = false;
                }

                if (mCurrentSellerInformation != null) {
                    getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_UNFOLLOWED),
                            mCurrentSellerInformation.getUserScreenName()), false);
                }

                mRefreshFab = false;
                break;
            // The upload response becomes the global customer, and the own profile is reloaded
            // with null parameters; updateSellerInformation then reads the new picture URL from
            // that customer.
            case CHANGE_ACCOUNT_SETTINGS:
                Log.i(TAG, "code1change CHANGE_ACCOUNT_SETTINGS");
                Log.i(TAG, "code1imgup : CHANGE_ACCOUNT_SETTINGS");
                CustomApplication.setCustomer(((CustomerEditAccountSettingsRequest) request).getResponse());
                getBaseActivity().showLoading();
                RequestManager.newRequest(new SellerInformationRequest()).setCallback(mResponseCallback).execute();
                break;
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // The generic message and hiding of the loading indicator happen only when the activity
        // does not handle the error itself; the visited profile name is recorded in every case.
        if (!getBaseActivity().handleErrorResponse(request.getResponseBundle())) {
            getBaseActivity().displayInformationMessage("ERROR", true);
            getBaseActivity().hideLoading();
        }
        CustomApplication.setCurrentlyVisitedProfileName(mSellerScreenName);
        return true;
    }

    public SellerInformation getCurrentSellerInformation() {
        return mCurrentSellerInformation;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current tab list, including -1.
     */
    public Tabs getTabByPosition(int position) {
        return mProfileTabs.get(position);
    }

    /**
     * The own profile takes its picture URL from the global customer and any other profile from
     * the seller info; the method returns the adapter, which current callers ignore.
     */
    private UserProfilePagerAdapter updateSellerInformation(SellerInformation sellerInfo, final Tabs tabSelected) {
        boolean firstTimeFlag = false;
        UserProfilePagerAdapter adapter = null;
        String imageUrl = null;
        if (mIsCurrentUser) {
            imageUrl = CustomApplication.CUSTOMER.getProfilePictureUrl();
        } else {
            imageUrl = sellerInfo.getProfileImageUrl();
        }

        RocketImageLoader.getInstance().loadImage(imageUrl, mProfileImage, false, new RocketImageLoader.RocketImageLoaderListener() {

            @Override
            public void onLoadedSuccess(Bitmap loadedImage) {
                // Views are touched only while the UI is active; after a load, the header
                // collapses again if it was collapsed before or the screen is flagged as small.
                if (isFragmentUIActive()) {
                    mProfileImage.setImageBitmap(loadedImage);
                    mProfileImageBlured.setImageBitmap(ViewUtils.blurImage(loadedImage));
                    mProfileImageBlured.postInvalidate();
                    if(mWasCollapsed || getResources().getBoolean(R.bool.isSmallScreen)) {
                        mAppBarLayout.setExpanded(false, true);
                    }
                    mWasCollapsed = false;
                }
            }

            @Override
            public void onLoadedError() {
                getBaseActivity().hideLoading();
            }

            @Override
            public void onLoadedCancel(String pImageUrl) {
                getBaseActivity().hideLoading();
            }
        });
        mProfileUserName.setText(sellerInfo.getUserScreenName());
        mProfileRatingBar.setRating(sellerInfo.getAverageRating());
        // Both URLs are kept for openSellerShop.
        mShopUrl = sellerInfo.getShopApiUrl();
        mProfileImageUrl = imageUrl;
        // Every branch writes the rating count in parentheses, so 12 ratings show as "(12)".
        if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mProfileRatingLable.setText("(" + sellerInfo.getNumberRatings() + ")");
        } else if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mProfileRatingLable.setText("(" + sellerInfo.getNumberRatings() + ")");
        } else {
            mProfileRatingLable.setText("(" + sellerInfo.getNumberRatings() + ")");
        }

        // The first call builds the adapter from the fragment arguments, which are changed in
        // place when present, so "seller_screen_name" in the arguments is overwritten with the
        // loaded name.
        adapter = (UserProfilePagerAdapter) myProfilePager.getAdapter();
        if (adapter == null) {
            firstTimeFlag = true;
            Bundle bundle;
            if (getArguments() == null) {
                bundle = new Bundle();
            } else {
                bundle = getArguments();

            }

            bundle.putString("seller_screen_name", sellerInfo.getUserScreenName());
            bundle.putSerializable("parent_fragment", FragmentType.USER_PROFILE);

            adapter = new UserProfilePagerAdapter.Builder(
                    getBaseActivity(),
                    getChildFragmentManager()
            ).withParent(this).withFragmentArguments(bundle).isCurrentUser(mIsCurrentUser).withSellerInformation(sellerInfo).
                    withUserProfileUpdateListener(mIUserProfileUpdate).build();

            myProfilePager.setAdapter(adapter);
        } else {
            adapter.setSellerInformation(sellerInfo);
        }

        // Per-tab counts feed the tab titles; the wishlist count is added only under the same
        // wishlist rule that orderProfileTabs uses, checked on the cached info.
        adapter.addTabItemCount(Tabs.PRODUCTS_TAB, sellerInfo.getNumberProducts());
        adapter.addTabItemCount(Tabs.FEEDBACK_TAB, sellerInfo.getNumberRatings());
        adapter.addTabItemCount(Tabs.FOLLOWERS_TAB, sellerInfo.getNumberFollowers());
        adapter.addTabItemCount(Tabs.FOLLOWING_TAB, sellerInfo.getNumberFollows());
        if ((mCurrentSellerInformation != null && mCurrentSellerInformation.getWishlistUrl() != null && mCurrentSellerInformation.getNumberWishlist() >= 0)) {
            adapter.addTabItemCount(Tabs.WISHLIST_TAB, sellerInfo.getNumberWishlist());
        }
        adapter.notifyDataSetChanged();

        // On the first call the tabs are linked to the pager and the listener is set; on later
        // calls only the selected tab's title is refreshed.
        if (firstTimeFlag) {
            mProfileSlidingTabs.setupWithViewPager(myProfilePager);
            mProfileSlidingTabs.setOnTabSelectedListener(mOnTabSelectedListener);
        } else {
            int tabSelectedPosition;
            tabSelectedPosition = mProfileTabs.indexOf(tabSelected);
            if (tabSelectedPosition != -1) {
                mProfileSlidingTabs.getTabAt(tabSelectedPosition).setText(adapter.getPageTitle(tabSelectedPosition));
            }
        }

        // Following someone from the followers tab changes this profile's following count, so that
        // title and list are refreshed as well; the reverse case refreshes the followers list.
        if (tabSelected == Tabs.FOLLOWERS_TAB) {
            mProfileSlidingTabs.getTabAt(mProfileTabs.indexOf(Tabs.FOLLOWING_TAB)).setText(adapter.getPageTitle(mProfileTabs.indexOf(Tabs.FOLLOWING_TAB)));
            adapter.notifyTabDataSetChanged(Tabs.FOLLOWING_TAB);
        } else if (tabSelected == Tabs.FOLLOWING_TAB) {
            adapter.notifyTabDataSetChanged(Tabs.FOLLOWERS_TAB);
        }

        // Selection runs on a later main-thread pass, after the adapter has received the new data
        // in this call.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                int tabSelectedPosition;
                tabSelectedPosition = mProfileTabs.indexOf(tabSelected);
                if (tabSelectedPosition != -1) {
                    // the tab list may hold one tab more than the pager shows
                    if (tabSelectedPosition >= mProfileSlidingTabs.getTabCount()) {
                        tabSelectedPosition--;
                    }
                    mProfileSlidingTabs.getTabAt(tabSelectedPosition).select();
                    myProfilePager.setCurrentItem(tabSelectedPosition, false);
                    if (isFragmentUIActive()) {
                        if (!mIsCurrentUser) {
                            setTitle(String.format(getString(R.string.STRING_USER_PROFILE), mSellerScreenName));
                        } else {
                            setTitle(getString(R.string.STRING_NAV_MY_PROFILE_LABEL));
                        }
                    }
                }
            }
        });

        // Other users show their join date; the own profile hides it and asks the activity to
        // redraw its navigation drawer.
        if (!mIsCurrentUser) {
            mProfileDateSince.setText(String.format(getString(R.string.STRING_PROFILE_USER_SINCE), TextUtils.formatDate(sellerInfo.getCreationTimeStamp())));
            mProfileDateSinceContainer.setVisibility(View.VISIBLE);
        } else {
            getBaseActivity().redrawNavigationDrawer();
            mProfileDateSinceContainer.setVisibility(View.GONE);
        }
        // Consumes any pending refresh request, so the next resume can reuse the cache again.
        mCurrentAction = ProfileActions.NO_ACTION;

        return adapter;
    }

    /**
     * For the own profile the name comes from the global customer rather than from the fragment
     * arguments.
     */
    public String getSellerScreenName() {
        if (!mIsCurrentUser) {
            return mSellerScreenName;
        }
        return CustomApplication.CUSTOMER.getScreenName();
    }

    public interface IUserProfileUpdate {

    }

    /**
     * A logged-out user is sent to login, with product creation stored as the next step and the
     * same bundle passed along.
     */
    private void onClickOnSell() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("next_step", true);

        if (CustomApplication.INSTANCE.isLoggedIn()) {
            ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParameters(bundle).addToBackstack().show(getBaseActivity());
        } else {
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(bundle).show(getBaseActivity());
        }
    }

    /**
     * The flag is set before the request, so the success handler knows to redraw the FAB.
     */
    private void onClickFollow() {
        mRefreshFab = true;
        followUser(mSellerScreenName);
    }

    private void onClickUnfollow() {
        mRefreshFab = true;
        unfollowUser(mSellerScreenName);
    }

    /**
     * executes the call to follow to the User
     */
    public void followUser(String screenName) {
        // The ordinal of the action type is what the follow request and the replay in onResume
        // exchange.
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", SocialFollowUnfollowMemberRequest.ActionTypes.FOLLOW.ordinal());
        callAPI(screenName, bundle);
    }

    /**
     * executes the call to unfollow the User
     */
    public void unfollowUser(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", SocialFollowUnfollowMemberRequest.ActionTypes.UNFOLLOW.ordinal());
        callAPI(screenName, bundle);
    }

    /**
     * this will call the API for follow/unfollow user
     */
    private void callAPI(String screenName, Bundle bundle) {

        bundle.putString("screen_name", screenName);
        if (CustomApplication.INSTANCE.isLoggedIn()) {
            RequestManager.newRequest(new SocialFollowUnfollowMemberRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
        } else {
            Bundle loginBundle = generateBundleForLogin(bundle);
            loginBundle.putString("seller_screen_name", mSellerScreenName);
            loginBundle.putBoolean("execute_follow_request", true);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.USER_PROFILE);

            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(loginBundle);
            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(loginBundle).show(getBaseActivity());
        }

    }

    /**
     * Only three FAB states exist: sell on the own profile, unfollow when the user is already
     * followed, and follow otherwise; all use the same colour.
     */
    private void showFABButton() {
        if (mIsCurrentUser) {
            super.setSingleFabInsteadOfMenu(0, R.drawable.ic_sell, FAB_COLOR, FAB_COLOR, true, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickOnSell();
                }
            }, BaseActivity.FAB_ACTIONS.SELL);
        } else {
            if (mCurrentSellerInformation != null && mCurrentSellerInformation.isFollowedByMe()) {
                super.setSingleFabInsteadOfMenu(0, R.drawable.ic_profile_user_white, FAB_COLOR,
                        FAB_COLOR, true, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                onClickUnfollow();
                            }
                        }, null);
            } else {
                super.setSingleFabInsteadOfMenu(0, R.drawable.ic_follow_white, FAB_COLOR,
                        FAB_COLOR, true, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                onClickFollow();
                            }
                        }, null);
            }
        }
        getBaseActivity().showFabSingleAnimation();
    }

    /**
     * Copies the given bundle (the Bundle copy constructor copies the mappings, not the values
     * inside) and adds the login keys.
     */
    private Bundle generateBundleForLogin(Bundle bundle) {
        Bundle loginBundle = new Bundle(bundle);
        loginBundle.putString("fragment_name", getString(R.string.STRING_NAV_MY_PROFILE_LABEL));
        loginBundle.putBoolean("next_step", true);
        loginBundle.putBoolean("execute_follow_request", true);
        return loginBundle;
    }

    private void setTitle(String title) {
        getBaseActivity().setTitle(title);
    }

    /**
     * The placebo view is hidden and the toolbar made opaque only when the activity has an action
     * bar.
     */
    private void prepareView() {
        if (!isDetached()) {
            if (null != getBaseActivity().getSupportActionBar()) {
                getBaseActivity().togglePlaceboVisibility(View.GONE);
                getBaseActivity().setToolbarAlpha(1.0F);
            }

        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clicking the picture opens the photo chooser only for the owner; any other clicked
            // view opens account info.
            int id = view.getId();
            if (id == R.id.profile_user_image) {
                if (mIsCurrentUser) {
                    showChooseCamOrGallBottomSheet();
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("parent_fragment", FragmentType.USER_PROFILE);
                bundle.putBoolean("came_from_user_profile", true);
                ScreenManager.newScreen(FragmentType.MY_ACCOUNT_INFO).setParameters(bundle).addToBackstack().show(getBaseActivity());
            }
        }
    };

    /**
     * The item order here must match the positions handled in
     * mOnPhotosBottomSheetItemClickListener.
     */
    private void showChooseCamOrGallBottomSheet() {
        final GenericListOptionsBottomSheetFragment bottomSheetFragment = new GenericListOptionsBottomSheetFragment();
        bottomSheetFragment.setOnItemClickListener(mOnPhotosBottomSheetItemClickListener);
        Bundle bundle = new Bundle();

        ArrayList<GenericObject> items = new ArrayList<GenericObject>();
        items.add(new GenericObject("0", getString(R.string.STRING_PRODUCT_PHOTOS_TAKE_AND_CROP)));
        items.add(new GenericObject("1", getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH_AND_CROP)));
        items.add(new GenericObject("2", getString(R.string.STRING_PRODUCT_PHOTOS_TAKE)));
        items.add(new GenericObject("3", getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH)));

        bundle.putParcelableArrayList("items_key", items);
        bottomSheetFragment.setArguments(bundle);
        mBottomSheet = CustomBottomSheet.newInstance(getBaseActivity());
        mBottomSheet.setFragmentContent(bottomSheetFragment);
        mBottomSheet.show(getFragmentManager(), "select_cam_or_gallery");
    }

    // request codes: 1 camera, 2 gallery, 3 crop finished, 4 camera with crop, 5 gallery with crop
    private final AdapterView.OnItemClickListener mOnPhotosBottomSheetItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions map to request codes: take and crop 4, attach and crop 5, take 1, attach
            // 2.
            mBottomSheet.dismiss();
            switch (position) {
                case 0:
                    showHintCropPhotoDialogOrLaunchAction(4);
                    trackAddPhotoOption(4);
                    break;
                case 1:
                    showHintCropPhotoDialogOrLaunchAction(5);
                    trackAddPhotoOption(5);
                    break;
                case 2:
                    showHintCropPhotoDialogOrLaunchAction(1);
                    trackAddPhotoOption(1);
                    break;
                case 3:
                    showHintCropPhotoDialogOrLaunchAction(2);
                    trackAddPhotoOption(2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cancelling the hint dialog brings the photo chooser back instead of dropping the flow.
     */
    private final DialogInterface.OnCancelListener mOnCancelListenerHintCropPhotosDialog = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.d("TAG", "onDismissListenerHintCropPhotosDialog ");
            showChooseCamOrGallBottomSheet();
        }
    };

    private final View.OnClickListener mOnClickListenerHintCropPhotosDialog = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.d("TAG", "onClickListenerHintCropPhotosDialog ");
            // cropAccepted records whether cropping was chosen, not the dialog's checkbox. The
            // checkbox state is read from preferences instead.
            boolean cropAccepted = false;
            // "dont_crop" launches with the stored code unchanged; "yes_crop" promotes 1 to 4 and
            // 2 to 5 first; any other view launches nothing, but the tracking below still runs.
            if (view.getId() == R.id.dont_crop) {
                cropAccepted = false;
                launchTakeOrPickPhotoApps(REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG);
            }
            else if (view.getId() == R.id.yes_crop) {
                cropAccepted = true;
                switch (REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG) {
                    case 1:
                        REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG = 4;
                        break;
                    case 2:
                        REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG = 5;
                        break;
                    default:
                        break;
                }
                launchTakeOrPickPhotoApps(REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG);
            }
            {
                SharedPreferences settings = CustomApplication.INSTANCE.getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
                boolean checkboxChecked = settings.getBoolean("dont_show_tip_crop_photos_again", false);
                trackCropHintEvent(cropAccepted, checkboxChecked);
            }
        }
    };

    /**
     * Only the plain codes 1 and 2 can show the crop hint, unless the preference suppresses it;
     * codes 4 and 5 launch at once. For example "take" stores 1 and shows the dialog, and "yes"
     * there turns it into 4, so the camera runs and cropping follows.
     */
    private void showHintCropPhotoDialogOrLaunchAction(int pRequestCodeToUseAfterDialog) {
        REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG = pRequestCodeToUseAfterDialog;
        SharedPreferences settings = CustomApplication.INSTANCE.getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);

        switch (REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG) {
            case 1:
            case 2:
                boolean dontShowAgain = settings.getBoolean("dont_show_tip_crop_photos_again", false);
                if (dontShowAgain == true) { //  dont show it again, no dialog needed
                    launchTakeOrPickPhotoApps(REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG);
                } else {
                    HintCropPhotosDialogFragment hintFragment = new HintCropPhotosDialogFragment();
                    hintFragment.setOnFragmentClickListener(mOnClickListenerHintCropPhotosDialog);
                    hintFragment.setOnFragmentCancelListener(mOnCancelListenerHintCropPhotosDialog);
                    Bundle args = new Bundle();
                    hintFragment.setArguments(args);
                    hintFragment.show(getBaseActivity().getSupportFragmentManager(), "hint_crop_photos_dialog");
                }
                break;
            case 4:
            case 5:
                launchTakeOrPickPhotoApps(REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG);
                break;
        }
    }

    /**
     * The request code passes through unchanged, so onActivityResult can tell a crop flow from a
     * plain one.
     */
    private void launchTakeOrPickPhotoApps(int requestCode) {
        switch (requestCode) {
            case 4:
            case 1:
                takePhotoUsingNativeCameraApp(requestCode);
                break;
            case 5:
            case 2:
                choosePhotoUsingGallery(requestCode);
                break;
        }
    }

    /**
     * The flag marking an external component is set before launch and reset on failure; the camera
     * writes into a new public temp file that is given as a file URI.
     */
    private void takePhotoUsingNativeCameraApp(final int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getBaseActivity().getApplicationContext().getPackageManager()) != null) {
            try {
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
                setPhotoFile(createTempImageFile());
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
                startActivityForResult(takePictureIntent, requestCode);
            } catch (Exception ex) {
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
                ex.printStackTrace();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_SDCARD), true);
            }
        } else {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_CAMERA_APP), true);
        }
    }

    /**
     * Static setter for the shared photo file, used by every capture, crop and pick path.
     */
    private static void setPhotoFile(File photoFile) {
        sPhotoFile = photoFile;
    }

    /**
     * Uses the public Pictures directory and creates it if missing; File.createTempFile puts
     * random characters between prefix and suffix, so names stay unique even within one second.
     */
    private File createTempImageFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            Log.d("createTempImageFile", String.valueOf(dir.mkdirs()));
        }

        return File.createTempFile(createUniqueFilename(false), ".jpg", dir);
    }

    /**
     * Names follow "JPG_yyyyMMdd_HHmmss", with ".jpg" appended when asked; two private saves in
     * the same second get the same name, and the second write replaces the first.
     */
    private String createUniqueFilename(boolean withExtension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()); // by using yyyyMMdd_HHmmss.SSS you can get milliseconds
        return "JPG_" + timeStamp + (withExtension ? ".jpg" : "");
    }

    /**
     * The pick intent targets external image media; the request code decides later whether
     * cropping follows.
     */
    private void choosePhotoUsingGallery(final int requestCode) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (pickPhoto.resolveActivity(getBaseActivity().getApplicationContext().getPackageManager()) != null) {
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            startActivityForResult(pickPhoto, requestCode);
        } else {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_GALLERY_APP), true);
        }
    }

    /**
     * Asks the crop app for a square output whose side is the country's biggest product image
     * resolution, for example 1000 by 1000 for a value of 1000; the result lands in a new temp
     * file under request code 3.
     */
    private void startCameraAppToCropPhoto(String imagePath) {
        int sizeToCropResolution = CustomApplication.INSTANCE.getCountry().getResolutionBiggestProductImage();

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");

        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", sizeToCropResolution);
        cropIntent.putExtra("outputY", sizeToCropResolution);


        try {
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            setPhotoFile(createTempImageFile());
            Log.d(TAG, "Camera  app going to crop to: " + String.valueOf(sizeToCropResolution) + ", the following image file path: " + sPhotoFile);
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
            startActivityForResult(cropIntent, 3);
        } catch (Exception e) {
            e.printStackTrace();
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);

        }
    }

    /**
     * Codes 1 and 2 are scaled down to the country's biggest product resolution, and any other
     * code (the crop result) is decoded at full size; a failed decode leaves a null bitmap whose
     * save throws, which ends in the "not accessible" message.
     */
    private void processUploadAndShowNewPhoto(int requestCode) {
        Bitmap bm = null;
        try {
            InputStream stream = getBaseActivity().getContentResolver().openInputStream(Uri.fromFile(sPhotoFile));
            try {
                if (requestCode != 1 && requestCode != 2) {
                    bm = BitmapFactory.decodeStream(stream);
                } else { // scale down bmp if using picture from plain camera app or gallery app
                    int sizeToScaleDown = CustomApplication.INSTANCE.getCountry().getResolutionBiggestProductImage();
                    bm = BitmapUtils.decodeSampledBitmapFromStream(getBaseActivity(), sPhotoFile, sizeToScaleDown, sizeToScaleDown);
                }
            } finally {
                stream.close();
            }

            // The private JPEG copy is what gets size-checked and uploaded, not the original photo
            // file.
            mLastSavedImageFile = saveFileFromBmpInternalStorage(bm);
            if (mLastSavedImageFile.length() > CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes()) {
                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_PRODUCT_PHOTOS_MAX_FILE_SIZE,
                                TextUtils.humanReadableByteCount(CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes(), true)),
                        true);
                return;
            }

            showNewPhoto();

        } catch (Exception e) {
            e.printStackTrace();
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
        }
    }

    /**
     * The name has second precision, so it is unique only across seconds (see
     * createUniqueFilename).
     */
    private File saveFileFromBmpInternalStorage(Bitmap bmp) {
        String imageFileName = createUniqueFilename(true);
        return saveFile(getBaseActivity(), bmp, imageFileName);
    }

    /**
     * Writes a JPEG with quality 50; FileNotFoundException and IOException are only logged, and
     * the path is returned even when nothing was written.
     */
    private File saveFile(Context context, Bitmap bmp, String filename) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "io exception");
            e.printStackTrace();
        }
        return getBaseActivity().getFileStreamPath(filename);
    }

    // uploads the new photo and shows it in the profile header
    private void uploadAndShowProfilePhoto(Bitmap bm, String imageUrl) {
        // The upload starts before the header changes; the blur view gets the same unblurred
        // bitmap until the reload after upload sets both images again.
        saveInfo();

        if (mProfileImage != null) {
            mProfileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (bm != null) {
                mProfileImage.setImageBitmap(bm);
                mProfileImageBlured.setImageBitmap(bm);
                mProfileImage.postInvalidate();
                mProfileImageBlured.postInvalidate();
            } else if (imageUrl != null) {
                RocketImageLoader.getInstance().loadImage(imageUrl, mProfileImageBlured);
            }
        }
    }

    /**
     * Only the image path goes into the form, so no request is sent when there is no saved image
     * file.
     */
    private void saveInfo() {
        getBaseActivity().hideSoftKeyboard();
        ContentValues params = new ContentValues();

        if (mLastSavedImageFile != null) {
            params.put("image", mLastSavedImageFile.getAbsolutePath());
        }

        if (params.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("form_data", params);

            getBaseActivity().showLoading(false);
            RequestManager.newRequest(new CustomerEditAccountSettingsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
        }
    }

    /**
     * The screen name is built as the tab prefix, user name, " | ", page label and "1"; it needs
     * cached seller info and a valid tab position.
     */
    private void trackUserProfile() {

        Bundle data = new Bundle();
        String screen = "";

        Tabs currentTab = getTabByPosition(mCurrentTabPosition);
        if (currentTab == Tabs.PRODUCTS_TAB) {
            screen = mIsCurrentUser ? getString(R.string.gtm_screen_profile_products) : getString(R.string.gtm_screen_seller_page_products);
        } else if (currentTab == Tabs.FEEDBACK_TAB) {
            screen = mIsCurrentUser ? getString(R.string.gtm_screen_profile_feedbacks) : getString(R.string.gtm_screen_seller_page_feedbacks);
        } else if (currentTab == Tabs.FOLLOWERS_TAB) {
            screen = mIsCurrentUser ? getString(R.string.gtm_screen_profile_followers) : getString(R.string.gtm_screen_seller_page_followers);
        } else if (currentTab == Tabs.FOLLOWING_TAB) {
            screen = mIsCurrentUser ? getString(R.string.gtm_screen_profile_followings) : getString(R.string.gtm_screen_seller_page_following);
        } else if (currentTab == Tabs.WISHLIST_TAB) {
            screen = mIsCurrentUser ? getString(R.string.gtm_screen_profile_likes) : getString(R.string.gtm_screen_seller_page_likes);
        }

        data.putString("screen_name", screen + mCurrentSellerInformation.getUserScreenName() + " | " + getString(R.string.gtm_screen_page)
                + "1");

        TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_RATINGS, data);
    }

    /**
     * Own profiles always get all five tabs; other users get the wishlist only when hasWishlist is
     * true. Left-to-right own profiles and right-to-left others use the reversed order, so an
     * other user without a wishlist in left-to-right mode shows four tabs, products through
     * following.
     */
    private void orderProfileTabs(boolean hasWishlist) {
        if (mProfileTabs == null) {
            mProfileTabs = new ArrayList<Tabs>();
        } else {
            mProfileTabs.clear();
        }

        if (CustomApplication.INSTANCE.isRTL()) {
            if (mIsCurrentUser) {
                mProfileTabs.add(Tabs.PRODUCTS_TAB);
                mProfileTabs.add(Tabs.FEEDBACK_TAB);
                mProfileTabs.add(Tabs.FOLLOWERS_TAB);
                mProfileTabs.add(Tabs.FOLLOWING_TAB);
                mProfileTabs.add(Tabs.WISHLIST_TAB);
            } else {
                if (hasWishlist) {
                    mProfileTabs.add(Tabs.WISHLIST_TAB);
                }
                mProfileTabs.add(Tabs.FOLLOWING_TAB);
                mProfileTabs.add(Tabs.FOLLOWERS_TAB);
                mProfileTabs.add(Tabs.FEEDBACK_TAB);
                mProfileTabs.add(Tabs.PRODUCTS_TAB);
            }

        } else {
            if (mIsCurrentUser) {
                mProfileTabs.add(Tabs.WISHLIST_TAB);
                mProfileTabs.add(Tabs.FOLLOWING_TAB);
                mProfileTabs.add(Tabs.FOLLOWERS_TAB);
                mProfileTabs.add(Tabs.FEEDBACK_TAB);
                mProfileTabs.add(Tabs.PRODUCTS_TAB);
            } else {
                mProfileTabs.add(Tabs.PRODUCTS_TAB);
                mProfileTabs.add(Tabs.FEEDBACK_TAB);
                mProfileTabs.add(Tabs.FOLLOWERS_TAB);
                mProfileTabs.add(Tabs.FOLLOWING_TAB);
                if (hasWishlist) {
                    mProfileTabs.add(Tabs.WISHLIST_TAB);
                }
            }
        }
    }

    private final TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The selected position becomes the index used by later updates and by tracking.
            mCurrentTabPosition = tab.getPosition();
            myProfilePager.setCurrentItem(mCurrentTabPosition);
            trackUserProfile();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Returns the live list, which orderProfileTabs clears and refills in place.
     */
    public List<Tabs> getProfileTabs() {
        return mProfileTabs;
    }

    /**
     * Nothing is tracked while the seller info is still null.
     */
    private void trackShopScreen() {
        Bundle data = new Bundle();
        if (mCurrentSellerInformation != null) {
            if (mIsCurrentUser) {
                data.putString("screen_name", getString(R.string.gtm_screen_profile_shop) + mCurrentSellerInformation.getUserScreenName() + " | "
                        + getString(R.string.gtm_screen_page) + "1");
            } else {
                data.putString("screen_name", getString(R.string.gtm_screen_seller_page_shop) + mCurrentSellerInformation.getUserScreenName() + " | "
                        + getString(R.string.gtm_screen_page) + "1");
            }

            TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_RATINGS, data);
        }
    }

    /**
     * Passes the cached info, shop URL and picture URL to the shop screen, tracks it, and adds it
     * to the back stack.
     */
    private void openSellerShop() {
        Bundle data = new Bundle();
        data.putString("seller_screen_name", getSellerScreenName());
        data.putParcelable("seller_information", mCurrentSellerInformation);
        data.putString("products_url", mShopUrl);
        data.putString("seller_image_url", mProfileImageUrl);
        data.putBoolean("seller_shop", true);
        data.putBoolean("comes_from_user_profile", true);
        trackShopScreen();
        ScreenManager.newScreen(FragmentType.SELLER_SHOP).setParent(FragmentType.USER_PROFILE).setParameters(data).addToBackstack().show(getBaseActivity());

    }

    /**
     * Request code 3 and unknown codes send an empty action string.
     */
    private void trackAddPhotoOption(int requestCode) {
        Bundle data = new Bundle();
        data.putString("category", "photoUpload");
        String action = "";
        switch (requestCode) {
            case 1:
                action = getString(R.string.ga_photo_camera);
                break;
            case 2:
                action = getString(R.string.ga_photo_gallery);
                break;
            case 4:
                action = getString(R.string.ga_photo_camera_crop);
                break;
            case 5:
                action = getString(R.string.ga_photo_gallery_crop);
                break;
        }
        data.putString("action", action);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_ADD_PHOTO_CROP_OPTION, data);
    }

    /**
     * The action records whether cropping was chosen, and the label records the stored "don't show
     * again" preference.
     */
    private void trackCropHintEvent(boolean cropAccepted, boolean dontShowTipCropPhotosAgain) {

        Bundle data = new Bundle();
        data.putString("category", "CropTip");
        data.putString("action", cropAccepted ? getResources().getString(R.string.ga_crop_tip_accepted) : getResources().getString(
                R.string.ga_crop_tip_ignored));
        data.putString("label", dontShowTipCropPhotosAgain ? getResources().getString(R.string.ga_crop_tip_check) : getResources().getString(
                R.string.ga_crop_tip_no_check));
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CROP_TIP, data);

    }

}
