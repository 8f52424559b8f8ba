/*
 * Shared base for the screens hosted in a BaseActivity. It keeps per-screen toolbar, drawer,
 * error-view and floating-action-button settings and pushes them to the activity at each lifecycle
 * step. Settings arrive either through the constructors or through Builder.build, which writes
 * them into the arguments bundle that initalizeFragment later reads back. onStart applies title,
 * menu and back button; onResume applies the extended toolbar, error views, FAB and right-drawer
 * state; onPause restores toolbar and drawers. Nested fragments skip the toolbar and FAB steps so
 * they leave those to their parent. Network results come back through mResponseCallback, which
 * clears stale error views and then hands the request to the subclass's onErrorEvent or
 * onSuccessEvent, but only while the fragment is still added.
 */
package pt.rocket.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import de.akquinet.android.androlog.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.activities.ZopimLiveChatActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.NavigationRequest;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.ServiceSingleton;
import pt.rocket.view.utils.tracking.DeepLinkManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Base implementation for a Fragment. This class does the following: <br/>
 * <br/>
 * onAttach: sets the reference to the {@link BaseActivity} generated. <br/>
 * onResume: processes if the fragment has a right panel <br/>
 * mResponseCallback: dispatches the callback to the onSuccessEvent or onErrorEvent based on the Request status. <br/>
 * 
 * The following attributes are customizable: <br/>
 * FragmentType - item with the type of fragment. This item should always be updated in the all extending fragments. <br/>
 * Fragment Title
 *
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Resolved from the runtime class, so log lines from a subclass carry that subclass's simple
     * name rather than BaseFragment.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Set in onAttach or setActivity, or filled lazily by getBaseActivity; every activity call in
     * this class goes through getBaseActivity so it works even before onAttach has run.
     */
    protected BaseActivity mainActivity;
    private int mTitleResId;
    private Set<ActionBarMenuItem> mMenuItems;
    private boolean mBackButtonEnabled;
    private boolean mDisplayHomeAsUpEnabled;
    /**
     * Boxed, but unboxed in onStart, onResume, onPause and onStop, so it must never be set to null
     * through a constructor or setIsNestedFragment or those callbacks throw.
     */
    private Boolean mIsNestedFragment = false;
    protected EventType mEventType;

    /**
     * Reset to false on every onResume.
     */
    protected boolean mIsClosing = false;
    protected String mUniqueID = "";
    private boolean mExtendedToolBarActive;

    protected boolean mHasCache = false;

    /**
     * Read in onResume: when false the no-connection view is hidden, when true it is left as it
     * is.
     */
    protected boolean mHasNetworkError = false;
    /**
     * Read in onResume to pick between showing and hiding the generic error view, so the flag must
     * be set before the fragment resumes to take effect.
     */
    protected boolean mHasGenericError = false;
    private boolean mHasRightDrawer;
    /**
     * When true, onPause skips restoring the toolbar and calling showFullToolbar, leaving the
     * toolbar as the subclass left it.
     */
    protected boolean mManualToolbarHandeling = false;

    private RecyclerView mRecyclerView;
    private int mNumberColumns;


    public long mBeginRequestMillis;

    public DialogFragment mDialog;

    /**
     * Passed to updateBaseComponents in onStart; 0 is the default colour value handed over.
     */
    protected int mBackButtonColor = 0;
    
    public UserProfileFragment.IUserProfileUpdate mIUserProfileUpdate;

    protected View mFabView;
    /**
     * When non-null, onResume rebuilds the floating menu actions from this list on each resume, so
     * the menu is restored after returning to the screen.
     */
    ArrayList<FloatingActionButton> mActionButtonsList;
    /**
     * Recorded by setHasFABMenuEnabled and only acted on in the next onResume, where it chooses
     * between hiding the FAB and running its entry animation.
     */
    private boolean mSubscribeFAB = false;
    private boolean mAllowFABEntryAnimation = true;

    /**
     * Used to keep the fab from the _previous_ fragment. Example: a single FAB is being shown in FragmentA. FragmentB
     * may wish to keep/show that same FAB.
     */
    private boolean mKeepFab = false;

    /**
     * Public no-argument constructor used by Builder.build through getConstructor().newInstance()
     * and by the framework when it recreates fragments; fields keep their defaults of title 0, no
     * menu items, not nested, no right drawer.
     */
    public BaseFragment() {
    }

    public void setTitleResId(int titleResId) {
        this.mTitleResId = titleResId;
    }

    public void setBackButtonEnabled(boolean isBackButtonEnabled) {
        this.mBackButtonEnabled = isBackButtonEnabled;
    }

    public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled) {
        this.mDisplayHomeAsUpEnabled = displayHomeAsUpEnabled;
    }
    
    public void setHasRightDrawer(boolean hasRightDrawer) {
        mHasRightDrawer = hasRightDrawer;
    }

    public void setMenuItems(Set<ActionBarMenuItem> menuItems) {
        this.mMenuItems = menuItems;
    }

    /**
     * Convenience form: home-as-up enabled, no extended toolbar, no right drawer and not nested.
     */
    public BaseFragment(int titleResId, Set<ActionBarMenuItem> menuItems, boolean backButtonEnabled) {
        this(titleResId, menuItems, backButtonEnabled, true, false, false);
    }

    public BaseFragment(int titleResId, Set<ActionBarMenuItem> menuItems, boolean backButtonEnabled, boolean displayHomeAsUpEnabled) {
        this(titleResId, menuItems, backButtonEnabled, displayHomeAsUpEnabled, false, false);
    }

    /**
     * Only marks nesting; title, menu items and toolbar flags keep their defaults.
     */
    public BaseFragment(Boolean isNestedFragment) {
        this.mIsNestedFragment = isNestedFragment;
    }

    /**
     * The Boolean arguments are unboxed into primitive fields, so a null hasRightDrawer or
     * extendedToolBarActive throws here.
     */
    public BaseFragment(Boolean isNestedFragment, Boolean hasRightDrawer, Boolean extendedToolBarActive) {
        this.mIsNestedFragment = isNestedFragment;
        this.mHasRightDrawer = hasRightDrawer;
        this.mExtendedToolBarActive = extendedToolBarActive;
    }

    /**
     * Note the argument order, extended toolbar before right drawer, and that nesting is always
     * forced to false.
     */
    public BaseFragment(int titleResId, Set<ActionBarMenuItem> menuItems, boolean backButtonEnabled, boolean displayHomeAsUpEnabled,
            boolean extendedToolBarActive, boolean hasRightDrawer) {
        this(titleResId, menuItems, backButtonEnabled, displayHomeAsUpEnabled, false, extendedToolBarActive, hasRightDrawer);
    }

    /**
     * Full constructor that every other toolbar-configuring constructor delegates to.
     */
    public BaseFragment(int titleResId, Set<ActionBarMenuItem> menuItems, boolean backButtonEnabled, boolean displayHomeAsUpEnabled,
                        Boolean isNestedFragment, boolean extendedToolBarActive, boolean hasRightDrawer) {
        this.mIsNestedFragment = isNestedFragment;
        this.mTitleResId = titleResId;
        this.mMenuItems = menuItems;
        this.mBackButtonEnabled = backButtonEnabled;
        this.mDisplayHomeAsUpEnabled = displayHomeAsUpEnabled;
        this.mExtendedToolBarActive = extendedToolBarActive;
        this.mHasRightDrawer = hasRightDrawer;
    }

    /**
     * Returns the type of fragment
     *
     * @return FragmentType
     */
    public FragmentType getFragmentType() {
        // Subclasses override this; the base returns UNKNOWN.
        return FragmentType.UNKNOWN;
    }

    /**
     * When creating a Fragment declare which info should be passed into the bundle that will be brought to the fragment that was created.
     * Every class that extends BaseFragment must override that method.
     * USE GetFragmentType() to get the specific fragment type.
     * @param fragmentBundle
     * @return bundle with the basic info that every fragment needs.
     */
    public Bundle prepareFragment(Bundle fragmentBundle){
        // Default passes the bundle through unchanged.
        return fragmentBundle;
    }
    
    /**
     * Get the arguments sent from prepareFragment and initializes the variables needed.
     * Every class that extends BaseFragment must override that method.
     * USE GetFragmentType() to get the specific fragment type.
     */
    public void initalizeFragment(){
        // getArguments must be non-null, so setArguments (as done by Builder.build) has to run
        // first; missing keys read as 0, false or null.
        Bundle bundle = getArguments();
        int titleId = bundle.getInt("title_id");
        boolean hasBackButton = bundle.getBoolean("BACK_BUTTON");
        boolean rightDrawer = bundle.getBoolean("right_drawer");
        // The extended bar and back button flags are only ever switched on here, never off, so a
        // true value set earlier by a constructor survives a false argument.
        if (bundle.getBoolean("extended_bar")) mExtendedToolBarActive = true;
        // Unchecked cast of the serialized set written by Builder.build; it is null when no menu
        // list was given.
        EnumSet<ActionBarMenuItem> menuItemList = (EnumSet<ActionBarMenuItem>) bundle.getSerializable("ACTION_MENU_ITEMS");
        setTitleResId(titleId);
        // Fragments configured from arguments are always treated as top-level screens with
        // home-as-up enabled.
        setIsNestedFragment(false);
        setHasRightDrawer(rightDrawer);
        if(hasBackButton) setBackButtonEnabled(hasBackButton);
        setDisplayHomeAsUpEnabled(true);
        setMenuItems(menuItemList);
    }
    
    public void setIsNestedFragment(Boolean isNestedFragment) {
        this.mIsNestedFragment = isNestedFragment;
    }

    public String getUniqueID() {
        return this.mUniqueID;
    }

    /**
     * When this is called, the FAB menu will be shown
     * @param needFabMenu
     */
    public void setHasFABMenuEnabled(boolean needFabMenu) {
        // Defaults to running the entry animation.
        setHasFABMenuEnabled(needFabMenu, true);
    }

    /**
     * Only stores the flags; nothing is shown or hidden until the next onResume reads them.
     */
    public void setHasFABMenuEnabled(boolean needFabMenu, boolean hasEntryAnimation) {
        mSubscribeFAB = needFabMenu;
        mAllowFABEntryAnimation = hasEntryAnimation;
        Log.i("FAB_ISSUE", " mSubscribeFAB " + mSubscribeFAB +" mAllowFABEntryAnimation "+ mAllowFABEntryAnimation);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mainActivity = (BaseActivity) activity;
        // leave a breadcrumb in crashlytics
        Crashlytics.setString(mainActivity.getString(R.string.STRING_CRASHLYTICS_BREADCRUMB), ScreenManager.getBreadCrumb(mainActivity));
    }

    public View getExtraToolBarContainer() {
        return getBaseActivity().getExtraToolBarContainer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Before passing the configuration on, both the incoming configuration and the current
        // resources get the app's chosen language, so a system locale change does not replace it;
        // the Locale is built from the language string alone.
        if(CustomApplication.INSTANCE.getCurrentCountryLanguage()!=null) {
            newConfig.locale = new Locale(CustomApplication.INSTANCE.getCurrentCountryLanguage());
            getResources().getConfiguration().locale = newConfig.locale;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nested fragments leave title, menu and search state to the fragment that hosts them.
        if (!mIsNestedFragment) {
            getBaseActivity().updateBaseComponents(mTitleResId, mMenuItems, mBackButtonEnabled, mDisplayHomeAsUpEnabled, mBackButtonColor);
            getBaseActivity().showActionBar();
            getBaseActivity().closeSearch();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A nested fragment takes neither branch, so the extended toolbar stays as its parent set
        // it.
        if (mExtendedToolBarActive && !mIsNestedFragment) {
            getBaseActivity().showExtendedToolBar();
        } else if (!mIsNestedFragment) {
            getBaseActivity().hideExtendedToolBar();
        }
        
        mIsClosing = false;
        // Only hides; the no-connection view is never shown from here.
        if (!mHasNetworkError) {
            getBaseActivity().hideNoConnectionInfo();
        }
        if (!mHasGenericError) {
            getBaseActivity().hideGenericErrorView();
        } else {
            getBaseActivity().showGenericErrorView();
        }
        // With no service from ServiceSingleton the loading indicator is hidden; when a service
        // exists it is left running.
        if(ServiceSingleton.getInstance().getService() == null) {
            getBaseActivity().hideLoading();
        }
        if(mActionButtonsList != null){
            getBaseActivity().createActionsForFloatingMenu(mActionButtonsList);
        }
        // Example: mKeepFab false, not nested, not subscribed, menu visible gives hideFABMenu;
        // subscribed with animation allowed gives showFABMenuAnimation; mKeepFab true or nested
        // leaves the FAB untouched.
        if(!mKeepFab && ! mIsNestedFragment){
            if (!mSubscribeFAB) {
                if (getBaseActivity().isFABMenuVisible()) {
                    getBaseActivity().hideFABMenu();
                } else if (getBaseActivity().isFabSingleVisible()) {
                    getBaseActivity().hideSingleFab();
                }
            } else {
                if (mAllowFABEntryAnimation) {
                    getBaseActivity().showFABMenuAnimation();
                }
            }
        }
        // Re-applied on every resume because another screen may have changed the end drawer's lock
        // state.
        if (mHasRightDrawer) {
            getBaseActivity().unlockNavigationDrawer(Gravity.END);
        } else {
            getBaseActivity().lockNavigationDrawerClosed(Gravity.END);
        }
    }

    /**
     * Does nothing unless this fragment has a right drawer, whichever gravity is passed.
     */
    public void openDrawer(int drawerToBeOpen) {
        if (mHasRightDrawer) {
            getBaseActivity().openDrawer(drawerToBeOpen);
        }
    }

    /**
     * Puts toolbar state back to its defaults: placebo visible, custom view hidden, full opacity
     * and the title shown instead of a custom view.
     */
    private void restoreInitialViewConfigs(){
        getBaseActivity().togglePlaceboVisibility(View.VISIBLE);
        if(null != getBaseActivity().getSupportActionBar() && (getBaseActivity().getSupportActionBar().getCustomView()!=null)) {
            getBaseActivity().getSupportActionBar().getCustomView().setVisibility(View.GONE);
        }
        getBaseActivity().setToolbarAlpha(1.0f);
        getBaseActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);

    }
    
    @Override
    public void onPause() {
        super.onPause();

        // The start drawer is unlocked on every pause so the next screen begins with it usable;
        // the end drawer follows this fragment's own flag.
        getBaseActivity().unlockNavigationDrawer(Gravity.START);
        if (mHasRightDrawer) {
            getBaseActivity().unlockNavigationDrawer(Gravity.END);
        } else {
            getBaseActivity().lockNavigationDrawerClosed(Gravity.END);
        }
        // perform re-show toolbar if not nested and user has not manipulated it yet
        if (!mManualToolbarHandeling && !mIsNestedFragment) {
            restoreInitialViewConfigs();
            getBaseActivity().showFullToolbar(0);
        }
        // Hides any snack bar so it does not carry over to the next screen.
        getBaseActivity().hideSnackBar();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Closes search only for top-level screens, mirroring onStart.
        if(!mIsNestedFragment) getBaseActivity().closeSearch();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view may already be gone by now, hence the null check.
        if (getView() != null) {
            unbindDrawables(getView());
        }

    }
    
    @Override
    public void onDestroyView() {
        // Hides the loading indicator before the view hierarchy is torn down so it is not left
        // over the next screen.
        getBaseActivity().hideLoading();
        super.onDestroyView();
    }

    /**
     * Signals that the fragment should keep the FAB from the previous fragment.
     *
     * @param keepFab
     */
    protected void keepFabFromPreviousFrag(boolean keepFab) {
        this.mKeepFab = keepFab;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "ON LOW MEMORY");
        // Only hidden fragments are unbound; a visible fragment keeps its drawables.
        if (getView() != null) {
            if (isHidden()) {
                unbindDrawables(getView());
            }
        }
    }

    /**
     * Unbind unused elements for memory frees
     * @param viewToUnbindDrawables
     */
    public void unbindDrawables(View viewToUnbindDrawables) {
        // Recursive: a view with a background gets its callback cleared and is not descended into;
        // a view group without a background is walked child by child and then emptied, except
        // AdapterView, whose removeAllViews throws UnsupportedOperationException.
        if (viewToUnbindDrawables.getBackground() != null) {
            viewToUnbindDrawables.getBackground().setCallback(null);
        } else if (viewToUnbindDrawables instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) viewToUnbindDrawables).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) viewToUnbindDrawables).getChildAt(i));
            }
            if (!(viewToUnbindDrawables instanceof AdapterView)) {
                ((ViewGroup) viewToUnbindDrawables).removeAllViews();
            }
        }
    }

    public boolean onBackPressed(){
        // Returns true when the press was handled here. Both checks run, so with an external-URI
        // deep link pending and the start drawer open the activity is finished and the drawer
        // closed, still returning true.
        boolean out = false;

        // If we there is an external uri in the deep link manager
        NavigationRequest deepLinkRequest = CustomApplication.INSTANCE.getDeepLinkRequest();
        if (deepLinkRequest != null && deepLinkRequest.getDeepLinkType().equals(DeepLinkManager.DeepLinkType.EXTERNAL_URI)) {
            //remove stored uri from deep link manager
            CustomApplication.INSTANCE.setDeepLinkRequest(null);
            //finish activity
            getBaseActivity().finish();
            out = true;
        }

        if(getBaseActivity().isDrawerOpened(Gravity.START)){
            getBaseActivity().closeDrawer(Gravity.START);
            out = true;
        }
        return out;
    }
    
    /**
     * Hook with an empty default; subclasses override it to receive values.
     */
    public void sendValuesToFragment(int requestCode, Object values){
    }

    protected void hideKeyboard() {
        Log.d(TAG, "DYNAMIC FORMS: HIDE KEYBOARD");
        // The keyboard is only hidden while the fragment has a view, since the window token comes
        // from it.
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (null != getView())
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Hashes data plus the current time in milliseconds, so equal inputs give different results in
     * different milliseconds. Each byte becomes two lowercase hex digits: 0x0A gives "0a", -1
     * gives "ff", for 32 characters in total. On failure the empty string is returned.
     */
    public static String uniqueMD5(final String data) {
        String s = "";

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            String _data = data + Calendar.getInstance().getTimeInMillis();
            digest.update(_data.getBytes("UTF-8"));
            final byte[] messageDigest = digest.digest();

            final StringBuilder sb = new StringBuilder();
            for (final byte b : messageDigest) {
                if ((0xFF & b) < 0x10) sb.append('0');
                sb.append(Integer.toHexString(0xFF & b));
            }

            s =  sb.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public void setActivity(BaseActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * Lazily takes the host from getActivity when nothing was set, and caches it; before attach
     * this can still be null.
     */
    public BaseActivity getBaseActivity() {
        if(mainActivity == null){
            mainActivity = (BaseActivity) getActivity();
        }
        return mainActivity;
    }

    public void setHasNetworkError(boolean hasNetworkError) {
        this.mHasNetworkError = hasNetworkError;
    }

    public void setHasGenericError(boolean hasGenericError) {
        this.mHasGenericError = hasGenericError;
    }

    public void setEventType(EventType eventType) {
        this.mEventType = eventType;
    }
    
    public void setHasCache(boolean hasCache){
        this.mHasCache = hasCache;
    }

    /**
     * True only on a tablet currently in landscape orientation.
     */
    public boolean isTabletLandscapeMode(){
        return getBaseActivity().isTablet() && getBaseActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Used by mResponseCallback to drop results that arrive after the fragment has left the
     * screen.
     */
    public boolean isFragmentUIActive(){
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Zero label, icon and colours and no listener or type, so a non-null button list always takes
     * the menu path below.
     */
    public void setFloatingActionsMenuOptions (ArrayList<FloatingActionButton> imageButtonsArray) {
        setFloatingActionsMenuOptions(0, 0, 0, 0, false, imageButtonsArray, null);
    }
    public void setFloatingActionsMenuOptions (int labelResId, int iconRes, int colorNormalResId, int colorPressedResId, boolean enableMenuFabColor, ArrayList<FloatingActionButton> imageButtonsArray, OnClickListener clickListener){
        setFloatingActionsMenuOptions(labelResId, iconRes, colorNormalResId, colorPressedResId, enableMenuFabColor, imageButtonsArray, clickListener, null);
    }

    /**
     * A SELL menu is refused when the country disallows selling or the customer is delisted; the
     * hide animation is posted through a Handler to run after the current message, which needs a
     * Looper thread. Otherwise a non-null list with iconRes 0 builds a menu, and anything else,
     * such as a null list, falls back to a single action.
     */
    public void setFloatingActionsMenuOptions (int labelResId, int iconRes, int colorNormalResId, int colorPressedResId, boolean enableMenuFabColor, ArrayList<FloatingActionButton> imageButtonsArray, OnClickListener clickListener, BaseActivity.FAB_ACTIONS fabType){
        getBaseActivity().hideSingleFab();
        if (fabType == BaseActivity.FAB_ACTIONS.SELL &&
                (!CustomApplication.INSTANCE.getCountry().createSellingIsAvailable() || (CustomApplication.CUSTOMER != null && CustomApplication.CUSTOMER.isDelisted()))) {
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    getBaseActivity().hideFABMenuAnimation();
                }
            });
            return;
        }
        getBaseActivity().showFABMenu();
        if(imageButtonsArray != null && iconRes == 0) {
            getBaseActivity().resetFABToDefaultAction();
            getBaseActivity().createActionsForFloatingMenu(imageButtonsArray);
        } else {
            setFABMenuAsSingleAction(labelResId, iconRes, colorNormalResId, colorPressedResId, enableMenuFabColor, clickListener);
        }
    }

    public void setFABMenuAsSingleAction (int labelResId, int iconRes, int colorNormalResId, int colorPressedResId, boolean enableMenuFabColor, OnClickListener clickListener){
        // setSingleAction returns the object that receives the click listener.
        getBaseActivity().setSingleAction(labelResId, iconRes, colorNormalResId, colorPressedResId, enableMenuFabColor).setActionListener(clickListener);
    }

    protected void setSingleFabInsteadOfMenu (int size, int iconRes, int normalColor, int pressedColor, boolean enableFabColor, OnClickListener clickListener, BaseActivity.FAB_ACTIONS fabType){
        // Animates the entry by default.
        setSingleFabInsteadOfMenu(size, iconRes, normalColor, pressedColor, enableFabColor, clickListener, fabType, true);
    }

    protected void setSingleFabInsteadOfMenu (int size, int iconRes, int normalColor, int pressedColor, boolean enableFabColor, OnClickListener clickListener, BaseActivity.FAB_ACTIONS fabType, boolean animateFabEntry){
        // Same selling gate as setFloatingActionsMenuOptions, but the single FAB is hidden at once
        // instead of via a posted animation.
        if (fabType == BaseActivity.FAB_ACTIONS.SELL &&
                (!CustomApplication.INSTANCE.getCountry().createSellingIsAvailable() || (CustomApplication.CUSTOMER != null && CustomApplication.CUSTOMER.isDelisted()))) {
            getBaseActivity().hideSingleFab();
            return;
        } else {
            if(animateFabEntry){
                getBaseActivity().showFabSingleAnimation();
            }

            getBaseActivity().setSingleFab(size, iconRes, normalColor, pressedColor, enableFabColor, clickListener);

        }
    }

    /**
     * Creates the sub buttons inside the FAB menu
     * @return An {#link ArrayList} containing the menu buttons
     */
    protected ArrayList<FloatingActionButton> generateFabMenuSubButtons (){
        // Buttons in order: live chat (when allowed), invite, then sell; one shared listener tells
        // them apart by icon resource id.
        ArrayList<FloatingActionButton> buttonArray = new ArrayList<>();
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                switch (((FloatingActionButton) clickedView).getIcon()) {
                    case R.drawable.ic_sell:
                        getBaseActivity().collapseFloatingMenu();
                        Bundle args = new Bundle();
                        args.putBoolean("next_step", true);
                        // A logged-out user in a country that does not defer login is sent to
                        // LOGIN with CREATE_PRODUCT and its bundle stored as the next step;
                        // everyone else goes straight to CREATE_PRODUCT on the back stack.
                        if(!CustomApplication.INSTANCE.isLoggedIn() && !CustomApplication.INSTANCE.getCountry().isLoginAtLastStep()) {
                            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);
                            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args);
                            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(args).show(getBaseActivity());
                        } else {
                            ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParameters(args).addToBackstack().show(BaseFragment.this.getBaseActivity());
                        }
                        break;
                    case R.drawable.ic_fb:

                        // The invite dialog opens only when the Facebook SDK reports it can be
                        // shown; otherwise the tap does nothing.
                        if (AppInviteDialog.canShow()) {
                            String deeplink = "https://fb.me/YOUR_APP_LINK_ID";
                            String preViewUrl ="https://shop.example/img/logo1200x628.png";

                            AppInviteContent content = new AppInviteContent.Builder()
                                    .setApplinkUrl(deeplink)
                                    .setPreviewImageUrl(preViewUrl)
                                    .build();
                            AppInviteDialog.show(getBaseActivity(), content);
                        }
                        break;

                    // opens the live chat activity
                    case R.drawable.ico_live_chat:
                        getBaseActivity().collapseFloatingMenu();
                        // With no country the key is null and no chat is opened.
                        String accountKey = CustomApplication.INSTANCE.getCountry() != null ? CustomApplication.INSTANCE.getCountry().getZopimAccountKey() : null;
                        if(accountKey!=null && !accountKey.isEmpty()) {
                            String department = CustomApplication.INSTANCE.getCountry().getZopimDepartment();
                            Intent intent = new Intent(getBaseActivity(), ZopimLiveChatActivity.class);
                            intent.putExtra("account_key", accountKey);
                            intent.putExtra("department", department);
                            startActivity(intent);
                        }

                        break;
                }
            }
        };
        // The chat button is added when the country is unknown, has a nonzero licence id or has an
        // account key; a null or empty key still opens nothing on tap.
        if(CustomApplication.INSTANCE.getCountry() == null || CustomApplication.INSTANCE.getCountry().getLiveChatLicenceId()!= 0 ||
                CustomApplication.INSTANCE.getCountry().getZopimAccountKey() != null) {
            // Buttons are built with the application context, not the activity.
            FloatingActionButton liveCharFabButton = new FloatingActionButton(CustomApplication.INSTANCE.getApplicationContext());
            liveCharFabButton.setColorNormalResId(R.color.blue_fab_sub_button);
            liveCharFabButton.setIcon(R.drawable.ico_live_chat);
            liveCharFabButton.setSize(FloatingActionButton.SIZE_MINI);
            liveCharFabButton.setTitle(getString(R.string.STRING_FAB_ZOPIM_LIVE_CHAT));
            liveCharFabButton.setOnClickListener(clickListener);
            buttonArray.add(liveCharFabButton);
        }
        FloatingActionButton facebookFab = new FloatingActionButton(CustomApplication.INSTANCE.getApplicationContext());
        facebookFab.setColorNormalResId(R.color.facebook_fab_sub_button);
        facebookFab.setIcon(R.drawable.ic_fb);
        facebookFab.setSize(FloatingActionButton.SIZE_MINI);
        facebookFab.setOnClickListener(clickListener);
        facebookFab.setTitle(getString(R.string.STRING_FAB_FACEBOOK_INVITE));
        buttonArray.add(facebookFab);
        
        FloatingActionButton sellFab = new FloatingActionButton(CustomApplication.INSTANCE.getApplicationContext());
        sellFab.setColorNormalResId(R.color.fab_sell_button_color);
        sellFab.setIcon(R.drawable.ic_sell);
        sellFab.setSize(FloatingActionButton.SIZE_MINI);
        sellFab.setOnClickListener(clickListener);
        sellFab.setTitle(getString(R.string.STRING_NAV_SELL_ITEM_LABEL));
        buttonArray.add(sellFab);
        
        return buttonArray;
    }
    
    /**
     * Applies the change at once and stores it, so onResume re-applies the same state later.
     */
    public void setExtendedToolBarActive(boolean active) {
        mExtendedToolBarActive = active;
        if (mExtendedToolBarActive) {
            getBaseActivity().showExtendedToolBar();
        } else {
            getBaseActivity().hideExtendedToolBar();
        }
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public BaseFragment setUserProfileUpdateCallback(UserProfileFragment.IUserProfileUpdate iUserProfileUpdate){
        this.mIUserProfileUpdate = iUserProfileUpdate;
        return this;
    }

    public void setRecyclerView(RecyclerView recyclerView, int numColumns) {
        this.mRecyclerView = recyclerView;
        this.mNumberColumns = numColumns;
        
    }

    /**
     * Used to track when user clicks in a Mabaya recommendation.
     * @param product of the item which the user clicked on.
     * @param widgetName in the screen to what section refers to the recommendation.
     */
    public void trackMabayaProductClick(CatalogProduct product, String widgetName) {
        // product must be non-null; its ad info, share URL and SKU are sent with the widget name
        // as event attributes.
        Bundle attributeMap = new Bundle();
        attributeMap.putString("mabayaAdInfo", product.getMabayaAdInfo());
        attributeMap.putString("widgetName", widgetName);
        attributeMap.putString("productUrl", product.getShareUrl());
        attributeMap.putString("sku", product.getSku());
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.MABAYA_AD_CLICK, attributeMap);
    }

    //####################  Callbacks for the ResponseCallback object ######################

    public final IResponseCallback mResponseCallback = new IResponseCallback() {

        // When the fragment is no longer active the error is only logged and onErrorEvent is never
        // called. Otherwise the no-connection view is hidden unless the error is NO_NETWORK.
        @Override
        public void onRequestError(BaseRequest request) {
            Log.i("eventyType", " 2 " + mEventType);
            if (isFragmentUIActive()) {
                if (ErrorCode.NO_NETWORK != request.getErrorCode()) {
                    getBaseActivity().hideNoConnectionInfo();
                }
                BaseFragment.this.onErrorEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestError ui fragment not active");
            }
        }

        @Override
        public void onRequestComplete(BaseRequest request) {
            if (isFragmentUIActive()) {

                // The error code is taken from the response bundle's "error" entry and stays null
                // when there is no bundle or entry.
                ErrorCode errorCode = null;

                if (null != request.getResponseBundle()) {
                    errorCode = (ErrorCode) request.getResponseBundle().getSerializable("error");
                }

                // Reduces to: hide unless the code is NO_NETWORK; a null code also hides.
                if ((null != errorCode && ErrorCode.NO_NETWORK != errorCode) || null == errorCode) {
                    getBaseActivity().hideNoConnectionInfo();
                }

                // Reduces to: hide only when the code is null or NO_ERROR. Example: any other code
                // hides the no-connection view, keeps the generic error view, and still reaches
                // onSuccessEvent.
                if ((null != errorCode && ErrorCode.NO_ERROR == errorCode) || null == errorCode) {
                    getBaseActivity().hideGenericErrorView();
                }

                BaseFragment.this.onSuccessEvent(request);

            } else {
                Log.e(TAG, "ResponseCallback - onRequestComplete ui fragment not active");
            }
        }

    };

    /**
     * Receives errors only while the fragment is active; the returned flag is not used by the
     * callback.
     */
    protected abstract boolean onErrorEvent(BaseRequest request);
    
    protected abstract void onSuccessEvent(BaseRequest request);
    
     /**
     * Builder object responsible to generate the base arguments for {@link BaseFragment}
     * Each fragment creation should follow the pattern where the child default contructor
     * (with no parameters) is call to generate an valid instance and than call an instance
     * of {@link Builder} which generate the bundle with the arguments and proceed to call
     * {@link Fragment#setArguments(Bundle)} method afterwards.
     * 
     * @param <T> specific fragment generated to be build
     *
     */
    public static class Builder<T extends BaseFragment>{
        
        /**
         * Unset fields become false, 0 or null in the bundle.
         */
        private boolean mRightDrawer = false;
        private boolean mExtendedToolbar = false;
        private int mTitleId;
        private int mLayoutId;
        private boolean mBackButtonEnabled;
        private EnumSet<ActionBarMenuItem> mMenuItemList;
        
        /**
         * This method should be called if the fragment has a right drawer
         * @param hasRightDrawer
         * @return
         */
        public Builder withRightDrawer(boolean hasRightDrawer){
            this.mRightDrawer = hasRightDrawer;
            return this;
        }
        
        /**
         * This method should be called if the fragment has an extended actionbar
         * @param hasExtendedToolBar
         * @return
         */
        public Builder withExtendedToolBar(boolean hasExtendedToolBar){
            this.mExtendedToolbar = hasExtendedToolBar;
            return this;
        }
        
        /**
         * This method should be called to set the title ResId to be used in the actionbar
         * @param titleResId
         * @return
         */
        public Builder withTitle(int titleResId){
            this.mTitleId = titleResId;
            return this;
        }
        
        /**
         * This method should be called to set the the list of elements that should be inflate in the Actionbar
         * @param actionMenuItems
         * @return
         */
        public Builder withActionMenuList(EnumSet<ActionBarMenuItem> actionMenuItems){
            this.mMenuItemList = actionMenuItems;
            return this;
        }
        
        /**
         * This method should be called to set if the the actionbar should have a back button instead of a hamburguer
         * @param withBackButton
         * @return
         */
        public Builder withBackButtonEnabled(boolean withBackButton){
            this.mBackButtonEnabled = withBackButton;
            return this;
        }
        
        @SuppressWarnings({ "unchecked", "unused" })
        public T build(Bundle arguments, Class<T> fragmentClass) {
            arguments.putBoolean("right_drawer", this.mRightDrawer);
            arguments.putInt("title_id", this.mTitleId);
            arguments.putInt("LAYOUT_ID", mLayoutId);
            arguments.putBoolean("extended_bar", mExtendedToolbar);
            arguments.putBoolean("BACK_BUTTON", this.mBackButtonEnabled);
            arguments.putSerializable("ACTION_MENU_ITEMS", this.mMenuItemList);
            T fragment = null;
            try {
                // getConstructor only finds a public no-argument constructor; failures are printed
                // and fragment stays null.
                fragment = fragmentClass.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    /**
     * Callback that receives a new height value.
     */
    public interface IOnCustomRelativeLayoutHeightChangedListener{
        public void heightChanged(int height);
    }

}
