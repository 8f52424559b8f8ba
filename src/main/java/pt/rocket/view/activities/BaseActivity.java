/*
 * Builds the shared screen that the app's activities extend: a toolbar with an optional extended
 * part, left and right drawers, a loading overlay, connection-lost and generic-error views, and
 * floating action buttons, all driven by fragments through the public show, hide and update
 * methods. onCreate wires these in a fixed order. Fragments then call updateBaseComponents or
 * updateMenuOptions, which store the wanted menu items and make the framework rebuild the toolbar
 * in onCreateOptionsMenu. A search typed in the toolbar goes through mOnSearchListener into a
 * SearchRequest, whose result comes back through mResponseCallback to onSuccessEvent or
 * onErrorEvent. Errors are sorted by code and priority into a full-screen view, a short fading
 * message or a snack bar, and every retry button ends in executeRetry, which replays pending
 * requests. mCurrentFragment, mCurrentRequest and the loading flag are state shared by all these
 * paths.
 */
package pt.rocket.view.activities;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.akquinet.android.androlog.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import pt.rocket.framework.Darwin;
import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAutoLoginRequest;
import pt.rocket.framework.requests.MainGetBobSettingsRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.ShopSelector;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.CustomSearchView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.DialogGenericFragment.DialogType;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.SearchSuggestionsTableHelper;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.ChooseCountryFragment;
import pt.rocket.view.fragments.FragmentController;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.fragments.NavigationDrawerFragment;
import pt.rocket.view.fragments.NavigationDrawerFragment.UnreadCounters;
import pt.rocket.view.fragments.drawers.OptionalDrawerFragment;
import pt.rocket.view.interfaces.ICatalogFilterCommunicator;
import pt.rocket.view.interfaces.ICategoryCommunicator;
import pt.rocket.view.interfaces.IFilterCommunicator;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.interfaces.ISortCommunicator;
import pt.rocket.view.listeners.OnSearchListener;
import pt.rocket.view.objects.Country;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.FontLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.tracking.TrackingManager.SearchTypes;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingEvent;

/**
 * Subclasses supply their layouts through the three-argument constructor. The class keeps
 * references to shared views found during onCreate, so most public methods assume onCreate has
 * already run.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Holds the simple name of the runtime subclass, so log lines show which concrete activity
     * wrote them.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Model codes checked by isGalaxyS3S4S6, which tests each entry as a substring of the
     * upper-cased device model. A match there can change how toolbar menu item views are inflated
     * once onCreate has run.
     */
    private static final String[] S3S4S6_MODELS = { "GT-I9500", "SHV-E300K/L/S", "GT-I9506", "GT-I9505G", "GT-I9505", "SGH-I337", "SGH-M919",
            "SCH-I545", "SPH-L720", "SCH-R970", "GT-I9508", "SCH-I959", "GT-I9502", "SGH-N045", "SGH-I337M", "SGH-M919V", "SCH-R970X",
            "SCH-R970C", "GT-I9300", "GT-I9305", "SHV-E210K/L/S", "SGH-T999/L", "SGH-I747", "SGH-N064", "SGH-N035", "SCH-J021", "SCH-R530",
            "SCH-I535", "SCH-S960L", "SCH-S968C", "GT-I9308", "SCH-I939", "SM-G920x", "SM-G925x", "SM-G928x", "SM-G925F" };

    /**
     * Returns this activity. The anonymous listeners below call it because inside them a bare this
     * would refer to the listener, not the activity.
     */
    protected BaseActivity getActivity() {
        return this;
    }

    public enum FAB_ACTIONS {
        SELL
    }

    private CoordinatorLayout mMainCoordinatorLayout;

    private MenuItem mActionSearchButton;
    private MenuItem mActionCustomSearchButton;
    private CustomSearchView mCustomSearchView;
    private CustomSearchView mCustomMessagesSearchView;


    //Animated Banner
    private View mConnectionLostOverlay;
    private View mConnectionLostView;

    //failed item
    private View mGenericErrorView;

    //loading
    private View mLoadingOverlayView;
    protected View mContentContainer;

    //Fab button
    private FloatingActionsMenu mFloatingActionsMenu;
    private FloatingActionButton mFloatingActionButton;

    //Cart badge
    private CustomTextView mCartCounter;
    private View mCartIconView;


    /**
     * Tells showFullToolbar whether the toolbar is already in place. It starts true, so the show
     * animation runs only after this flag has been cleared.
     */
    private boolean mIsToolbarShown = true;
    //this is the Toolbar ActionbarOverlay
    private Toolbar mSupportActionBar;
    protected DrawerLayout mDrawerLayout;
    protected FrameLayout mNavigationFrame;
    /**
     * Menu entries the current screen asked for. onCreateOptionsMenu acts only on these, so a null
     * set leaves every item as the inflated menu defines it.
     */
    private Set<ActionBarMenuItem> mMenuItems;

    /**
     * True while a support action mode is active. dispatchKeyEvent then routes the back key to
     * onBackPressed.
     */
    private boolean mActionModeIsOn = false;

    private FragmentController mFragmentController;

    protected BaseFragment mCurrentFragment;
    protected FragmentType mCurrentFragmentType;
    private MenuItem mActionNextStepButton;
    private View mToolbarPlacebo;
    private View mInformationOverlay;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by showLoading and cleared by hideLoading. While it is true, showContentContainer leaves
     * the content as it is, so the loading overlay is not undercut.
     */
    private boolean mShowLoadingActive = false;
    /**
     * Stops displayInformationMessage from restarting the fade-in while a message is still on
     * screen. It is cleared when the fade-out ends.
     */
    private boolean mIsDisplayingMessage;
    /**
     * Query to put back into the toolbar search view on resume. It is cleared on pause, on resume
     * and when a product search returns.
     */
    private String mCurrentSearch = "";

    /**
     * Last term of the messages search view, set through setCurrentMessagesSearchTerm. It is put
     * back into that view whenever the menu is rebuilt or messages mode is set.
     */
    private String mCustomMessagesQuery = null;

    /**
     * Request started from the toolbar search. It is kept so that collapsing a search view can
     * cancel it while it is still executing.
     */
    protected BaseRequest mCurrentRequest = null;

    private RelativeLayout mToolBarExtraContainer;
    private View mToolBarExtraPlacebo;

    private int mTitleStringId;

    private int mMainContentLayoutId;

    private int mContentLayoutId;

    private Animation mAnimFadeIn;
    private Animation mAnimFadeOut;
    /**
     * Set when a request failed because the customer was not logged in. processAutoLogin then
     * replays pending requests and clears it.
     */
    private boolean mRecoverAfterSessionExpired = false;
    protected boolean mBackPopUpState = true;
    /**
     * Toolbar height in pixels, filled only by configureToolbarView. While it is 0,
     * showFullToolbar animates from 0 to 0 and nothing moves.
     */
    private int mToolbarHeight;

    /**
     * Placebo visibility to restore when the no-connection or generic error view is hidden. The
     * show methods store here the value from before they forced the placebo visible.
     */
    private int mCurrentPlaceboVisibility;

    /**
     * Takes the main layout to set as content, the default title string and an optional layout to
     * inflate into the content ViewStub. A content id of 0 skips the stub, and a title of 0 or -2
     * leaves the title unset.
     */
    public BaseActivity(final int mainContentLayoutId, final int titleId, final int contentLayoutId) {
        mMainContentLayoutId = mainContentLayoutId;
        mTitleStringId = titleId;
        mContentLayoutId = contentLayoutId;
    }

    /**
     * Leaves all three ids at 0, so nothing is inflated into the stub and no default title is
     * applied.
     */
    public BaseActivity() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setupContentView inflates any view. Otherwise the layout
        // would be built with the previous theme's attributes.
        setupCountryTheme();
        setOrientationForHandsetDevices();

        CustomApplication.INSTANCE.doBindService();

        /*
         * Making sure the start values of the configurations are always the ones selected by the user in the shopselector
         */
        ShopSelector.resetConfiguration(getBaseContext(), CustomApplication.INSTANCE.getCurrentCountryLanguage());

        /*
         * ======== FONT SETTING ====================
         */
        CustomApplication.INSTANCE.fontFix();

        // apply the layouts (very important step)
        setupContentView();
        // Runs after setupContentView because the stub and the overlay it looks up live inside the
        // main layout set there.
        setAppContentLayout();

        // Needs the toolbar view from the main layout. It must come before setContrastColor and
        // setTitle, which both use the toolbar it stores.
        setupActionBar();

        getResources();

        // Title text defaults to white. Subclasses can call setContrastColor later to change it.
        setContrastColor(Color.WHITE);

        // Assures that the default title is set
        setTitle(mTitleStringId);

        // Global layouts
        setDrawer();

        //Initialize the FragmentManager Singleton
        mFragmentController = FragmentController.getInstance();

        //CoordinatorLayout
        mMainCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_coordinator);

        // Runs last, so the inflater factory it may install only affects views inflated
        // afterwards, such as the menu item views built when the options menu is created.
        adjustActionBarOnSamsungDevices();

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        // Replaces the incoming locale with the language chosen in the app before the framework
        // handles the change. This keeps resources from switching back to the device language on
        // rotation or a system change. When no language is chosen, the system locale passes
        // through.
        if (CustomApplication.INSTANCE.getCurrentCountryLanguage() != null) {
            newConfig.locale = new Locale(CustomApplication.INSTANCE.getCurrentCountryLanguage());
            getResources().getConfiguration().locale = newConfig.locale;
        }
        super.onConfigurationChanged(newConfig);

        // Keeps the drawer toggle icon in step with the new configuration. mDrawerToggle is
        // created by setDrawer during onCreate.
        mDrawerToggle.onConfigurationChanged(newConfig);

    }

    /**
     * The support library calls this and onSupportActionModeFinished when a mode starts or ends.
     * This keeps mActionModeIsOn correct even for modes not started through
     * startSupportActionMode.
     */
    @SuppressLint("NewApi")
    @Override
    public void onSupportActionModeStarted(final ActionMode mode) {
        Log.i(TAG, "code1actionmode onSupportActionModeStarted");
        setActionModeIsOn(true);
        super.onSupportActionModeStarted(mode);
    }

    @SuppressLint("NewApi")
    @Override
    public void onSupportActionModeFinished(final ActionMode mode) {
        Log.i(TAG, "code1actionmode onSupportActionModeFinished");
        setActionModeIsOn(false);
        super.onSupportActionModeFinished(mode);
    }

    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        Log.i(TAG, "code1actionmode startSupportActionMode");
        // The flag is set before the mode is created, so key events that arrive during creation
        // already see action mode as on.
        setActionModeIsOn(true);
        return super.startSupportActionMode(callback);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "ON PAUSE");
        super.onPause();
        // The pending query is dropped whenever a search view exists, so onResume only re-applies
        // a query stored after this point.
        if (mCustomSearchView != null) {
            Log.d(TAG, "ON PAUSE -> has customSearchView");
            mCurrentSearch = "";
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "ON RESUME");
        super.onResume();
        // Puts the pending query back without submitting it (false as the second argument) and
        // drops focus so the keyboard stays closed. The field is emptied afterwards either way.
        if (mCustomSearchView != null && mCurrentSearch != null && !mCurrentSearch.isEmpty()) {
            mCustomSearchView.setQuery(mCurrentSearch, false);
            mCustomSearchView.clearFocus();
        }
        mCurrentSearch = "";
    }

    // =========================== Standard layout and default elements =========================== //

    /**
     * Sets the toolbar as the support action bar and keeps the extended toolbar views
     */
    @SuppressLint("InlinedApi")
    public void setupActionBar() {
        // set the ActionBar
        mSupportActionBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBarExtraContainer = (RelativeLayout) findViewById(R.id.toolbar_extra_container);
        mToolBarExtraPlacebo = findViewById(R.id.extratoolbar_placebo);
        // Makes the toolbar act as the support action bar, so getSupportActionBar wraps it from
        // here on. Every title and back-button method below depends on this having run.
        this.setSupportActionBar(mSupportActionBar);
        // Builds the drawer and its toggle, which needs the navigation frame to be in the layout
        // already.
        setDrawer();
    }

    /**
     * The placebo is shown and hidden together with the extra container, so the two stay in step.
     * Both fields must have been found by setupActionBar first.
     */
    public void showExtendedToolBar() {
        mToolBarExtraContainer.setVisibility(View.VISIBLE);
        mToolBarExtraPlacebo.setVisibility(View.VISIBLE);

    }

    public void hideExtendedToolBar() {
        mToolBarExtraContainer.setVisibility(View.GONE);
        mToolBarExtraPlacebo.setVisibility(View.GONE);
    }

    /**
     * Implements the layout of the activity's content and keeps the references to the shared views
     */
    public void setupContentView() {
        setContentView(mMainContentLayoutId);

        // Find the content container id
        mContentContainer = findViewById(R.id.rocket_app_content);

        //store toolbarplacebo instances
        mToolbarPlacebo = findViewById(R.id.toolbar_placebo);

        //store loading instances
        mLoadingOverlayView = findViewById(R.id.loading_overlay);

        // Find the noConnection container id
        mConnectionLostOverlay = findViewById(R.id.connection_lost_banner);
        mConnectionLostView = findViewById(R.id.connection_lost_view);
        final Button btnReconnectOenConnection = (Button) findViewById(R.id.no_connection_tryagain);
        // The full no-connection view and the generic error view share this listener, so either
        // try-again button ends in executeRetry.
        btnReconnectOenConnection.setOnClickListener(mOnReconnectClickListener);

        // store InformationOverlay instances
        mInformationOverlay = findViewById(R.id.information_message);


        // Find the GenericErrorView container id
        mGenericErrorView = findViewById(R.id.generic_error_view);
        final Button btnReconnectGenericError = (Button) findViewById(R.id.generic_error_view_layout_try_again_button);
        btnReconnectGenericError.setOnClickListener(mOnReconnectClickListener);

        // These two fade animations are reused by displayInformationMessage for every message, and
        // their listeners are replaced on each call.
        mAnimFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mAnimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        //When initializing the FabButton, the actions should be added to an array list and then added to the actions menu
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button_single);

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.screen_overlay);
        mFloatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.floating_action_menu);
        // The menu animates this overlay when it expands. The menu itself starts hidden until a
        // screen calls showFABMenu.
        mFloatingActionsMenu.setViewToAnimate(layout);
        mFloatingActionsMenu.setVisibility(View.GONE);

    }

    /**
     * Replaces the current actions instead of adding to them: all buttons are removed before the
     * new list is added.
     */
    public void createActionsForFloatingMenu(final ArrayList<FloatingActionButton> floatingActions) {
        mFloatingActionsMenu.removeAllButtons();
        mFloatingActionsMenu.addButtonList(floatingActions);
    }

    /**
     * Collapsing only applies to the multi-action form. In single-action mode there is nothing to
     * fold.
     */
    public void collapseFloatingMenu() {
        if (!mFloatingActionsMenu.isSingleAction()) {
            mFloatingActionsMenu.collapse();
        }
    }

    /**
     * Switches the menu to a single main button and returns the menu so the caller can keep
     * working with it. The last argument passed on is always true.
     */
    public FloatingActionsMenu setSingleAction(final int labelResId, final int iconResId, final int colorNormalResId, final int colorPressedResId,
            final boolean enableMenuFabColor) {
        mFloatingActionsMenu.setSingleAction(labelResId, iconResId, colorNormalResId, colorPressedResId, enableMenuFabColor, true);
        return mFloatingActionsMenu;
    }

    /**
     * Configures the separate standalone button, not the menu. The colors are applied last through
     * setFabColors, which also refreshes the drawable state.
     */
    public void setSingleFab(final int size, final int iconResId, final int normalColor, final int pressedColor, final boolean enableFabColor,
            final OnClickListener listener) {
        mFloatingActionButton.setSize(size);
        mFloatingActionButton.setIcon(iconResId);
        mFloatingActionButton.setStrokeVisible(enableFabColor);
        mFloatingActionButton.setOnClickListener(listener);
        setFabColors(normalColor, pressedColor);
    }

    public void setFabColors(final int normalColor, final int pressedColor) {
        mFloatingActionButton.setColorNormal(normalColor);
        mFloatingActionButton.setColorPressed(pressedColor);
        // Refreshing the drawable state makes the new normal and pressed colors take effect right
        // away.
        mFloatingActionButton.refreshDrawableState();
    }

    public void hideSingleFab() {
        mFloatingActionButton.setVisibility(View.GONE);
    }

    public boolean isSingleAction() {
        return mFloatingActionsMenu.isSingleAction();
    }

    public boolean isFABMenuVisible() {

        return mFloatingActionsMenu.isMainButtonVisible();

    }

    public boolean isFabSingleVisible() {
        return mFloatingActionButton.getVisibility() == View.VISIBLE;
    }

    public void hideFABMenu() {
        mFloatingActionsMenu.setVisibility(View.GONE);
    }

    public void showFABMenu() {
        mFloatingActionsMenu.setVisibility(View.VISIBLE);
    }

    public boolean isFloatingMenuExpanded() {
        return mFloatingActionsMenu.isExpanded();
    }

    /**
     * Only a menu in single-action mode is reset. A multi-action menu keeps its buttons.
     */
    public void resetFABToDefaultAction() {
        if (mFloatingActionsMenu.isSingleAction()) {
            mFloatingActionsMenu.resetFABToDefaultAction();
        }
    }

    public void showFABMenuAnimation() {
        mFloatingActionsMenu.showMainButtonAnimation();
    }

    public void hideFABMenuAnimation() {
        mFloatingActionsMenu.hideMainButtonAnimation();
    }

    public void showFabSingleAnimation() {
        mFloatingActionButton.showAnimationSetVisible(3);
    }

    public void hideFabSingleAnimation() {
        mFloatingActionButton.hideAnimationSetGone(1);
    }

    public void setChildFabVisibility(final int child, final int visibility) {
        mFloatingActionsMenu.setFabChildVisibility(child, visibility);
    }

    /**
     * Two locale values get a fixed title instead of the given one. The check is a substring test,
     * so any locale string that contains either value matches. Nothing is set while there is no
     * support action bar.
     */
    public void setTitle(final String title) {

        if (null != getSupportActionBar()) {
            //if malaysia or cambodia put a fixed title
            if ((CustomApplication.INSTANCE.getCountry() != null) && (CustomApplication.INSTANCE.getCountry().getLocale() != null)) {
                if (CustomApplication.INSTANCE.getCountry().getLocale().contains("my") || CustomApplication.INSTANCE.getCountry().getLocale().contains("km")) {
                    getSupportActionBar().setTitle("Example Shop");
                    return;
                }
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    public String getActionBarTitle() {
        // Returns an empty string instead of null when there is no action bar or no title.
        return getSupportActionBar() != null && getSupportActionBar().getTitle() != null ? getSupportActionBar().getTitle().toString() : "";
    }

    public void setContrastColor(final int color) {
        mSupportActionBar.setTitleTextColor(color);
    }

    /**
     * Wraps the item's icon so it can be tinted with the white color state list. The tinted
     * drawable is returned but not set back on the item here.
     */
    public Drawable colorActionMenu(final MenuItem actionMenu) {
        final ColorStateList buttonStates = getResources().getColorStateList(R.color.white);

        final Drawable drawable = DrawableCompat.wrap(actionMenu.getIcon());
        DrawableCompat.setTintList(drawable, buttonStates);

        return drawable;
    }

    /**
     * Adds the layout of the chosen fragment to the parent activity
     */
    private void setAppContentLayout() {

        // Acts only when a content layout id was given. The stub is replaced by that layout, and
        // mContentContainer then points at the inflated root instead of the main layout's
        // container. A ViewStub can be inflated only once, so this must run a single time per
        // activity.
        if (mContentLayoutId != 0) {

            // Find the base root ViewStub
            final ViewStub stub = (ViewStub) findViewById(R.id.stub_app_content);
            mLoadingOverlayView = findViewById(R.id.loading_overlay);

            // Apply the layout we want for the content
            stub.setLayoutResource(mContentLayoutId);

            mContentContainer = stub.inflate();
        }
    }

    /**
     *
     * @param title
     *            -1 to support flipper title
     * @param menuItems
     * @param withBackButton
     */
    public void updateBaseComponents(@StringRes final int title, final Set<ActionBarMenuItem> menuItems, final boolean withBackButton, final boolean enableBackButton, final int iconResId) {
        // -1 hides the title entirely instead of setting one. Any other id goes to setTitle(int),
        // which also ignores 0 and -2.
        if (-1 != title) {
            if (null != getSupportActionBar()) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
            setTitle(title);
        } else {
            if (null != getSupportActionBar()) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        // Storing the set and invalidating the menu makes the framework call onCreateOptionsMenu
        // again, which rebuilds the toolbar from this set.
        mMenuItems = menuItems;
        supportInvalidateOptionsMenu();

        // The drawer indicator and the back arrow exclude each other: with a back button, the
        // hamburger indicator is turned off. updateBackButtonState then turns on the up arrow.
        mDrawerToggle.setDrawerIndicatorEnabled(!withBackButton);
        if (withBackButton) {
            updateBackButtonState(iconResId);
        }

        // enableBackButton separately decides whether the home button is shown and clickable, so a
        // screen can hide the arrow even while the drawer indicator is off.
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enableBackButton);
            getSupportActionBar().setHomeButtonEnabled(enableBackButton);

        }
    }

    public void updateMenuOptions(final Set<ActionBarMenuItem> menuItems) {
        mMenuItems = menuItems;
        supportInvalidateOptionsMenu();
    }

    public void updateBackButtonState(final int iconResId) {
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Enabling turns the drawer indicator into a back arrow and also unlocks the left drawer.
     * Passing false only restores the indicator and leaves the arrow and the lock mode as they
     * were.
     */
    public void enableActionBarBackButton(final boolean enable) {
        mDrawerToggle.setDrawerIndicatorEnabled(!enable);
        if (enable) {
            if (null != getSupportActionBar()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                unlockNavigationDrawer(getGravity(GravityCompat.START));
            }
        }
    }

    /**
     * Locks the left drawer closed before hiding the arrow, so neither a swipe nor the home button
     * opens it. onOptionsItemSelected reads this lock mode to decide how the home button behaves.
     */
    public void disableActionBarButton() {

        lockNavigationDrawerClosed(GravityCompat.START);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        }
    }

    public void removeAllEntriesWithTag(final String tag) {
        mFragmentController.removeAllEntriesWithTag(tag);
    }

    /**
     * Simulates a pressing of the systems Back button. It is important to call this on all fragments
     * so we are sure to always come back to the same fragment states (and setting them correctly!)
     *
     * @see {@link BaseFragment}
     * */
    public void fragmentManagerBackPressed() {
        // we first show the content container so we can make our transactions
        showContentContainer();

        // then we actually do the backstack
        mFragmentController.fragmentBackPressed(this);
    }

    public void popBackStackUntilTag(final String tag) {
        Log.i("RESET_FRAGMENT", " 3");

        mFragmentController.popAllEntriesUntil(this, tag, false);
    }

    // -------------------------------------------------------------------- //
    /*
     * Control the loading container
     * "content": by default is the Rocket Main Content layout container so we can
     * display other layouts in the future (containing update BackgroundLevels, etc)
     */
    public void showContentContainer() {

        // Looks the views up again if the references were never set, for callers that run before
        // the layout fields are filled.
        if (null == mLoadingOverlayView) {
            // Find the loading overlay id
            mLoadingOverlayView = findViewById(R.id.loading_overlay);

            // Find the content container id
            mContentContainer = findViewById(R.id.rocket_app_content);
        }

        Log.d(TAG, "------- > SHOW Content (" + mCurrentFragmentType + ") !! ----------- (showLoadingActive:" + mShowLoadingActive + ")");
        // While a loading overlay is active the content is left as it is. hideLoading makes it
        // visible instead.
        if (!mShowLoadingActive) {
            mContentContainer.setVisibility(View.VISIBLE);
        }
    }

    // =========================== Standard layout and default elements =========================== //

    /**
     * Sets up the drawer
     */
    protected void setDrawer() {
        // The drawer layout is taken as the direct parent of the navigation frame. The layout must
        // keep that frame as a direct child of the DrawerLayout, or the cast fails.
        mNavigationFrame = (FrameLayout) findViewById(R.id.navigation_frame);
        mDrawerLayout = (DrawerLayout) mNavigationFrame.getParent();
        drawerListener();

    }

    public void lockNavigationDrawerClosed(final int gravity) {
        // Finds the drawer here if needed and does nothing if the frame is missing, so it can be
        // called before setDrawer.
        if (mDrawerLayout == null) {
            mNavigationFrame = (FrameLayout) findViewById(R.id.navigation_frame);
            if (mNavigationFrame != null) {
                mDrawerLayout = (DrawerLayout) mNavigationFrame.getParent();
            }
        }
        if (mDrawerLayout != null) {
            Log.i("NAV", " SET LOCKED CLOSED " + getGravity(gravity));
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, getGravity(gravity));
        }
    }

    /**
     * Unlike the lock method, it has no check for a missing frame, so it needs the layout with the
     * navigation frame to be set.
     */
    public void unlockNavigationDrawer(final int gravity) {
        if (mDrawerLayout == null) {
            mNavigationFrame = (FrameLayout) findViewById(R.id.navigation_frame);
            mDrawerLayout = (DrawerLayout) mNavigationFrame.getParent();
        }
        Log.i("NAV", " UNLOCK " + getGravity(gravity));
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, getGravity(gravity));

    }

    /**
     * closeDrawer and openDrawer both build the drawer first if setDrawer has not run, then
     * translate the gravity to an absolute side.
     */
    public void closeDrawer(final int gravity) {
        if (mDrawerLayout == null) {
            setDrawer();
        }
        mDrawerLayout.closeDrawer(getGravity(gravity));

    }

    public void openDrawer(final int gravity) {
        if (mDrawerLayout == null) {
            setDrawer();
        }
        mDrawerLayout.openDrawer(getGravity(gravity));

    }

    /**
     * Returns a boxed Boolean and expects mDrawerLayout to be set already.
     */
    public Boolean isDrawerOpened(final int gravity) {
        return mDrawerLayout.isDrawerOpen(getGravity(gravity));

    }

    /**
     * Converts a relative gravity to an absolute side using the app's own RTL flag, not the view's
     * layout direction. For example, START becomes LEFT in left-to-right mode and RIGHT in
     * right-to-left mode. Absolute values such as LEFT pass through unchanged.
     */
    private static int getGravity(final int gravity) {
        Log.i("NAV GRAVITY", " before " + gravity);
        final int absoluteGravity;
        if (CustomApplication.INSTANCE.isRTL()) {
            absoluteGravity = GravityCompat.getAbsoluteGravity(gravity, View.LAYOUT_DIRECTION_RTL);

        } else {
            absoluteGravity = GravityCompat.getAbsoluteGravity(gravity, View.LAYOUT_DIRECTION_LTR);

        }
        Log.i("NAV GRAVITY", " after " + gravity);
        return absoluteGravity;

    }

    /**
     * Set up the drawer listener for when the drawer is opened/closed mainly for setting the
     * correct text states.
     */
    private void drawerListener() {

        // Both description strings use the search action text. The toggle uses them only as
        // accessibility descriptions when the drawer opens and closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.STRING_ACTION_SEARCH, R.string.STRING_ACTION_SEARCH) {

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(final View drawerView) {

                // Invalidating the menu lets it reflect the open drawer. The keyboard and an
                // expanded floating menu are put away so they do not sit over the drawer.
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu(Menu)
                //Hide SoftKeyboard:
                hideSoftKeyboard(drawerView);
                if (isFloatingMenuExpanded()) {
                    collapseFloatingMenu();
                }

            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(final View drawerView) {
                Log.i("SWIPING_ALTERNATIVE", " CLOSE " + drawerView + " " + drawerView.getId() + " " + R.id.right_drawer);

                // Closing the right drawer discards the filter values unless
                // OptionalDrawerFragment flags that filters closed it, and then hides the
                // keyboard. Closing any other drawer calls ScreenManager.showDefered for this
                // activity.
                if (drawerView.getId() == R.id.right_drawer) {
                    final OptionalDrawerFragment optionalDrawerFragment = (OptionalDrawerFragment) getSupportFragmentManager().findFragmentById(
                            R.id.optional_drawer_fragment);
                    if (optionalDrawerFragment != null) {
                        Log.i("SWIPING_ALTERNATIVE", " CLOSE " + OptionalDrawerFragment.mClosedByFilters);
                        if (!OptionalDrawerFragment.mClosedByFilters) {
                            optionalDrawerFragment.resetValues();
                        }
                    }
                    //Hide SoftKeyboard:
                    hideSoftKeyboard();
                } else {
                    //Apply Deferred Screen
                    ScreenManager.showDefered(getActivity());
                }
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu(Menu)
            }

        };

        // Sync the toggle once the drawer layout is ready
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // The sync is posted so it runs after the drawer layout has been laid out.
                // onPostCreate syncs again once the saved state has been restored.
                mDrawerToggle.syncState();
            }
        });

        // The toggle is the drawer's listener, so the open and close callbacks above only run
        // through it.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    /**
     * Does the same reset as closing the right drawer, but unconditionally. Nothing happens if the
     * right drawer fragment is not attached.
     */
    public void resetFilters() {

        final OptionalDrawerFragment optionalDrawerFragment = (OptionalDrawerFragment) getSupportFragmentManager().findFragmentById(
                R.id.optional_drawer_fragment);
        if (optionalDrawerFragment != null) {
            optionalDrawerFragment.resetValues();
        }
    }


    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean value = true;

        // In action mode, only the key-up of the back key is taken over and reported as handled.
        // The key-down and all other keys still go to the framework.
        if (mActionModeIsOn && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onBackPressed();
        } else {
            value = super.dispatchKeyEvent(event);
        }
        return value;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The full menu is inflated and then only the requested items are configured. The cached
        // item fields are reset first, so references from a previous menu are never reused.
        getMenuInflater().inflate(R.menu.menu_items, menu);

        mActionNextStepButton = null;
        mActionSearchButton = null;
        mActionCustomSearchButton = null;

        if (mMenuItems != null) {
            for (final ActionBarMenuItem type : mMenuItems) {
                final MenuItem item = menu.findItem(type.resId);

                switch (type) {
                    // The next-step item starts disabled, both the item and its action view, until
                    // activateNextStepButtonState enables it. Its click closes the left drawer and
                    // forwards to the country chooser only when that chooser is the current
                    // screen.
                    case NEXTSTEP:
                        mActionNextStepButton = item;
                        mActionNextStepButton.setVisible(true);
                        item.setEnabled(false);
                        if (MenuItemCompat.getActionView(mActionNextStepButton) != null) {
                            MenuItemCompat.getActionView(mActionNextStepButton).setEnabled(false);
                        }

                        if (MenuItemCompat.getActionView(item) != null) {
                            MenuItemCompat.getActionView(item).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    closeDrawer(GravityCompat.START);
                                    if (FragmentType.CHOOSE_COUNTRY == mCurrentFragmentType && mCurrentFragment != null
                                            && mCurrentFragment instanceof ChooseCountryFragment) {
                                        ((ChooseCountryFragment) mCurrentFragment).nextStepClicked();
                                    }
                                }
                            });
                        }
                        break;
                    case SEARCH:
                        mActionSearchButton = item;
                        mActionSearchButton.setVisible(true);
                        // The search view is the item's action view, and its searchable info comes
                        // from this activity's component. The shared search listener is attached
                        // only when none is set, so a listener set earlier is kept.
                        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

                        // Get the SearchView and set the searchable configuration
                        mCustomSearchView = (CustomSearchView) MenuItemCompat.getActionView(item);
                        if (mCustomSearchView != null) {
                            mCustomSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                            Log.i(TAG, "code1search  getOnSearchListener");
                            if (mCustomSearchView.getOnSearchListener() == null) {
                                Log.i(TAG, "code1search  getOnSearchListener getOnSearchListener() == null");
                                mCustomSearchView.setOnSearchListener(mOnSearchListener);
                            }

                            // On the no-results screen, expanding the search disables the view and
                            // puts back the query stored in that fragment's arguments under
                            // search_query. Collapsing it cancels a search request that is still
                            // running.
                            if (FragmentType.SEARCH_NO_RESULTS == mCurrentFragmentType) {
                                MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                                    @Override
                                    public boolean onMenuItemActionExpand(final MenuItem item) {

                                        // Populate search
                                        Bundle bundle = null;
                                        if (mCurrentFragment != null) {
                                            bundle = mCurrentFragment.getArguments();
                                        }

                                        if (bundle != null) {
                                            final String searchQuery = bundle.getString("search_query");
                                            if (null != mCustomSearchView) {
                                                mCustomSearchView.setEnabled(false);
                                                mCustomSearchView.setQuery(searchQuery, false);
                                                mCustomSearchView.clearFocus();
                                                Log.i(TAG, "code1search  getOnSearchListener");
                                            }
                                        }
                                        return true;
                                    }

                                    @Override
                                    public boolean onMenuItemActionCollapse(final MenuItem item) {
                                        Log.d(TAG, "ON BACK PRESSED: [onMenuItemActionCollapse]");

                                        if (null != mCurrentRequest && mCurrentRequest.getIsExecuting()) {
                                            Log.d(TAG, "ON BACK PRESSED: Cancel Request [onMenuItemActionCollapse] -> " + mCurrentRequest.getEventType());
                                            mCurrentRequest.cancelRequest();
                                        }
                                        return true;
                                    }
                                });
                            } else {
                                // On other screens, collapsing also cancels a running search and
                                // then hides the loading overlay that the search had shown.
                                MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                                    @Override
                                    public boolean onMenuItemActionExpand(final MenuItem item) {
                                        return true;
                                    }

                                    @Override
                                    public boolean onMenuItemActionCollapse(final MenuItem item) {
                                        Log.d(TAG, "ON BACK PRESSED: [onMenuItemActionCollapse]");

                                        if (null != mCurrentRequest && mCurrentRequest.getIsExecuting()) {
                                            Log.d(TAG, "ON BACK PRESSED: Cancel Request [onMenuItemActionCollapse] -> " + mCurrentRequest.getEventType());
                                            mCurrentRequest.cancelRequest();
                                            hideLoading();
                                        }
                                        return true;
                                    }
                                });

                            }
                        }

                        break;
                    case WISHLIST:
                        item.setVisible(true);
                        break;
                    case SELL:
                    case OVERFLOW:
                        item.setVisible(true);
                        break;
                    case SORT_SORTBY:
                        item.setVisible(true);
                        break;
                    case SORT_HIGHESTPRICE:
                        item.setVisible(true);
                        break;
                    case SORT_LOWESTPRICE:
                        item.setVisible(true);
                        break;
                    case SORT_POPULARITY:
                        item.setVisible(true);
                        break;
                    case SORT_LATEST:
                        item.setVisible(true);
                        break;
                    case SORT_ENDINGSOON:
                        item.setVisible(true);
                        break;
                    case FILTER:
                        item.setVisible(true);
                        break;
                    // The cart badge appears only when the cart is enabled. The item's action view
                    // is replaced with the badge layout, whose click opens the cart screen. The
                    // counter is made visible only when the stored cart count is above 0; for
                    // example, 3 entries show "3".
                    case CART:
                        if (CustomApplication.INSTANCE.isCartEnabled()) {
                            item.setVisible(true);
                            MenuItemCompat.setActionView(item, R.layout.ico_cart_badge);
                            mCartIconView = MenuItemCompat.getActionView(item);

                            mCartIconView.findViewById(R.id.action_cart).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    ScreenManager.newScreen(FragmentType.CART).setParameters(new Bundle()).addToBackstack().show(getActivity(), //
                                            new BaseFragment.Builder().withTitle(R.string.STRING_CART_TITLE).withBackButtonEnabled(true).withExtendedToolBar(false)
                                                    .withRightDrawer(false));
                                }
                            });

                            mCartCounter = (CustomTextView) MenuItemCompat.getActionView(item).findViewById(R.id.cart_counter_text);
                            final int cartCount = CartTableHelper.getCartEntriesCount();
                            if (cartCount > 0) {
                                mCartCounter.setVisibility(View.VISIBLE);
                                mCartCounter.setText(String.valueOf(cartCount));
                            }
                        } else {
                            item.setVisible(false);
                        }
                        break;
                    case MARK_READ:
                        item.setVisible(true);
                        break;
                    case DONE:
                        item.setVisible(true);
                        item.setEnabled(true);
                        break;
                    case CHAT:
                        item.setVisible(true);
                        break;
                    case RESETALL:
                        item.setVisible(true);
                        item.setEnabled(true);
                        break;
                    // Message search uses its own view without suggestions. A stored term is put
                    // back without submitting, so a rebuilt menu keeps the user's filter.
                    // Collapsing it cancels a running request and hides loading, as the main
                    // search does.
                    case CUSTOM_SEARCH:
                        mActionCustomSearchButton = item;
                        mActionCustomSearchButton.setVisible(true);
                        final SearchManager searchMessagesManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

                        // Get the SearchView and set the searchable configuration
                        mCustomMessagesSearchView = (CustomSearchView) MenuItemCompat.getActionView(item);
                        mCustomMessagesSearchView.setSearchableInfo(searchMessagesManager.getSearchableInfo(getComponentName()));
                        mCustomMessagesSearchView.setActiveSuggestions(false);
                        mCustomMessagesSearchView.setQueryHint(getString(R.string.STRING_ACTION_SEARCH_MESSAGE));

                        if (mCustomMessagesQuery != null) {
                            Log.i(TAG, "code1mess mCustomMessagesQuery1: " + mCustomMessagesQuery);
                            mCustomMessagesSearchView.setQuery(mCustomMessagesQuery, false);
                            mCustomMessagesSearchView.clearFocus();
                        }

                        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(final MenuItem item) {
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(final MenuItem item) {
                                Log.d(TAG, "ON BACK PRESSED: [onMenuItemActionCollapse]");

                                if (null != mCurrentRequest && mCurrentRequest.getIsExecuting()) {
                                    Log.d(TAG, "ON BACK PRESSED: Cancel Request [onMenuItemActionCollapse] -> " + mCurrentRequest.getEventType());
                                    mCurrentRequest.cancelRequest();
                                    hideLoading();
                                }
                                return true;
                            }
                        });

                        break;
                    default:
                        break;
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The left drawer is closed on every item click. When it is not locked closed, the toggle
        // gets the first chance, then the home button is treated as back, and other items go to
        // the framework. When it is locked, only home is handled, as back, and every other item is
        // consumed by returning true.
        closeDrawer(getGravity(GravityCompat.START));
        Log.i("NAV", " mDrawerLayout.getDrawerLockMode(getGravity(Gravity.START)) " + mDrawerLayout.getDrawerLockMode(getGravity(GravityCompat.START)));
        if (mDrawerLayout.getDrawerLockMode(getGravity(GravityCompat.START)) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {

            if (mDrawerToggle.onOptionsItemSelected(item)) {

                Log.i("TAG", "onOptionsItemSelected -> true");

            } else if (id == android.R.id.home) {
                Log.i("TAG", " 1 AB - PRESSING THE BACK BUTTON");
                hideSoftKeyboard();
                onBackPressed();

            } else {
                return super.onOptionsItemSelected(item);
            }

        } else if (id == android.R.id.home) {
            Log.i("TAG", "2 AB - PRESSING THE BACK BUTTON");
            hideSoftKeyboard();
            onBackPressed();
        }

        return true;
    }


    @Override
    public void setTitle(final int idString) {

        // Two ISO codes, compared ignoring case, get a fixed title. Ids 0 and -2 are ignored, so
        // the current title stays.
        if (null != getSupportActionBar()) {

            //if malaysia or cambodia put a fixed title
            if (CustomApplication.INSTANCE.getCountry() != null && null != CustomApplication.INSTANCE.getCountry().getCountryIso()
                    && (CustomApplication.INSTANCE.getCountry().getCountryIso().equalsIgnoreCase("MM") || CustomApplication.INSTANCE.getCountry().getCountryIso()
                            .equalsIgnoreCase("KH"))) {
                getSupportActionBar().setTitle("Example Shop");
                return;
            }
            if (idString != -2 && idString != 0) {
                getSupportActionBar().setTitle(getResources().getString(idString));
            }
        }
    }

    public void showActionBar() {
        if (null != getSupportActionBar()) {
            getSupportActionBar().show();
        }
    }

    /**
     * Always shows the content and hides the overlay, however showLoading was called, and clears
     * the active flag so showContentContainer works again.
     */
    public void hideLoading() {

        if (null == mLoadingOverlayView) {
            // Find the loading overlay id
            mLoadingOverlayView = findViewById(R.id.loading_overlay);

            // Find the content container id
            mContentContainer = findViewById(R.id.rocket_app_content);
        }

        // Now we can make the content container visible when loading is done
        // (if in the future we want to add other layouts to the root other than the content container,
        // we just need to hide/show with their id in the viewstub (see above))
        mContentContainer.setVisibility(View.VISIBLE);
        mLoadingOverlayView.setVisibility(View.INVISIBLE);
        mShowLoadingActive = false;
    }

    public void showLoading() {
        showLoading(true);
    }

    public void showLoading(final boolean hideContent) {
        showLoading(hideContent, false);
    }

    /**
     * Looks the views up here because loading can be requested before the layout fields are
     * filled.
     */
    public void showLoading(final boolean hideContent, final boolean whiteBackground) {
        // It is important that the find is here because we sometimes need to show the loading view before
        // the actual setAppContentLayout so we don't get a NullPointerExcp error

        if (null == mLoadingOverlayView) {
            // Find the loading overlay id
            mLoadingOverlayView = findViewById(R.id.loading_overlay);

            // Find the content container id
            mContentContainer = findViewById(R.id.rocket_app_content);
        }

        // Nothing happens when the overlay is missing from the layout, so mShowLoadingActive stays
        // false in that case.
        if (null != mLoadingOverlayView) {
            mShowLoadingActive = true;
            // Assures that the loading screen is hidding everything underneath
            if (whiteBackground) {
                // whiteBackground makes the overlay opaque white. Otherwise its background comes
                // from a color resource.
                mLoadingOverlayView.setBackgroundColor(Color.WHITE);
            } else {
                mLoadingOverlayView.setBackgroundResource(R.color.white_85ffffff);
            }
            mLoadingOverlayView.setVisibility(View.VISIBLE);
            // Brought to the front so the overlay sits above its siblings, including views added
            // later to the same parent.
            mLoadingOverlayView.bringToFront();

            // If the user only wants the simple overlay (this so we can show the overlay without hiding the screen)
            if (hideContent) {
                // With hideContent false, the content stays visible under the overlay.
                mContentContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------ //
    /*
     * Control when the left drawer indicates that the fragment is new so we highlight it
     */
    public void setDrawerSelectedFragment(final FragmentType type) {
        setDrawerSelectedFragment(type, null);
    }

    /**
     * Passes the type and its parent to the left drawer's fragment. Nothing happens when that
     * fragment is not attached.
     */
    public void setDrawerSelectedFragment(final FragmentType type, final FragmentType parent) {
        final NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        if (drawerFragment != null) {
            drawerFragment.setSelectedItem(type, parent);
        }
    }

    public void updateNavigationDrawerInfo() {
        final NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        if (drawerFragment != null) {
            drawerFragment.getAllNavigationDrawerInfo();
        }
    }

    /**
     * Both overloads expect the right drawer fragment to be present. They give it the catalog
     * bundle and the callbacks it reports changes through.
     */
    public void updateRightNavigationDrawerInfo(final Bundle mCatalogPage, final ICatalogFilterCommunicator rangeFilterCommunicator,
            final ICategoryCommunicator categoryCommunicator) {
        final OptionalDrawerFragment drawerFragment = (OptionalDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.optional_drawer_fragment);
        drawerFragment.updateDrawerContent(mCatalogPage);
        drawerFragment.setRangeFilterCommunicator(rangeFilterCommunicator);
        drawerFragment.setCategoryCommunicator(categoryCommunicator);
    }

    public void updateRightNavigationDrawerInfo(final Bundle mCatalogPage, final ISortCommunicator sortCommunicator, final IFilterCommunicator filterCommunicator,
            final ICategoryCommunicator categoryCommunicator) {
        final OptionalDrawerFragment drawerFragment = (OptionalDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.optional_drawer_fragment);
        drawerFragment.updateDrawerContent(mCatalogPage);
        drawerFragment.setSortCommunicator(sortCommunicator);
        drawerFragment.setFilterCommunicator(filterCommunicator);
        drawerFragment.setCategoryCommunicator(categoryCommunicator);
    }

    public void redrawNavigationDrawer() {
        Log.i("REDRAWING", " CALLING NAVIGATION DRAWER REDRAW ");
        final NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        final OptionalDrawerFragment optionalDrawerFragment = (OptionalDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.optional_drawer_fragment);

        if (drawerFragment != null && drawerFragment.isAdded()) {
            drawerFragment.redrawNavigationDrawer();
        }

        // The left drawer is redrawn only if attached. When the right drawer fragment is not
        // attached yet, the whole method is posted again after 250 ms and keeps reposting every
        // 250 ms until it is, redrawing the left drawer on each pass.
        if (optionalDrawerFragment != null && optionalDrawerFragment.isAdded()) {
            optionalDrawerFragment.redrawNavigationDrawer();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    redrawNavigationDrawer();
                }
            }, 250);
        }
    }

    public void updateUnreadValue(final UnreadCounters unreadCounter) {
        final NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        if (drawerFragment != null && drawerFragment.isAdded()) {
            drawerFragment.updateUnreadCounter(unreadCounter);
        }
    }

    /**
     * Both the item and its action view are toggled because the click listener sits on the action
     * view. Neither this nor the disable method does anything before onCreateOptionsMenu has found
     * the next-step item.
     */
    public void activateNextStepButtonState() {
        if (mActionNextStepButton != null) {
            mActionNextStepButton.setEnabled(true);
            MenuItemCompat.getActionView(mActionNextStepButton).setEnabled(true);
        }
    }

    public void disableNextStepButtonState() {
        if (mActionNextStepButton != null) {
            mActionNextStepButton.setEnabled(false);
            MenuItemCompat.getActionView(mActionNextStepButton).setEnabled(false);
        }
    }

    /**
     * Expanding first makes sure the collapse really happens, so the collapse listener set in
     * onCreateOptionsMenu always runs and cancels any running search. The expand listener runs as
     * well.
     */
    public void closeSearch() {
        if (mActionSearchButton != null) {
            // This is performing an easy collapse of the actionbar overlap search bar
            MenuItemCompat.expandActionView(mActionSearchButton);
            MenuItemCompat.collapseActionView(mActionSearchButton);
        }
    }

    public FragmentType getCurrentFragmentType() {
        return mCurrentFragmentType;
    }

    // ---------------------------------------------------------------------------------------------------- //
    // ---------------------------------------------------------------------------------------------------- //
    // Deal with virtual keyboard

    public void hideSoftKeyboard(final View view) {
        // Uses the given view's window token, so it works even when no view has focus.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Without a focused view there is no token to pass, so nothing is done.
     */
    public void hideSoftKeyboard() {
        //Get Current Focus from BaseActivity, if null returns
        if (null != getCurrentFocus()) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void toggleSoftInput(final int mode) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(mode, 0);
    }

    // ---------------------------------------------------------------------------------------------------- //
    // ---------------------------------------------------------------------------------------------------- //
    // Deal with error on request events
    public void showNoConnectionInfo(final boolean animated) {

        if (null == mConnectionLostOverlay) {
            // Find the no Connection id
            mConnectionLostOverlay = findViewById(R.id.connection_lost_banner);
            mConnectionLostView = findViewById(R.id.connection_lost_view);
        }
        // A non-animated call covers the screen: loading is shown with the content hidden, the
        // full no-connection view is made visible and the banner is hidden. An animated call shows
        // only the banner over the content. Either way, the loading overlay is hidden again at the
        // end.
        if (!animated) {
            showLoading();
            mConnectionLostView.setVisibility(View.VISIBLE);
            mConnectionLostOverlay.setVisibility(View.GONE);
        } else {
            mConnectionLostView.setVisibility(View.GONE);
            mConnectionLostOverlay.setVisibility(View.VISIBLE);
        }
        // Saves the placebo visibility from before it is forced visible. togglePlaceboVisibility
        // would otherwise store VISIBLE, and hideNoConnectionInfo could not restore the earlier
        // state. For example, GONE before the call is saved and restored on hide.
        int previousVisibility = getPlaceboVisibility();
        togglePlaceboVisibility(View.VISIBLE);
        mCurrentPlaceboVisibility = previousVisibility;
        hideLoading();
    }

    public void showGenericErrorView() {

        if (null == mGenericErrorView) {
            // Find the GenericErrorView id
            mGenericErrorView = findViewById(R.id.generic_error_view);
        }
        mGenericErrorView.invalidate();
        mGenericErrorView.setVisibility(View.VISIBLE);
        // Same save and restore of the placebo visibility as in showNoConnectionInfo, undone by
        // hideGenericErrorView.
        int previousVisibility = getPlaceboVisibility();
        togglePlaceboVisibility(View.VISIBLE);
        mCurrentPlaceboVisibility = previousVisibility;
        hideLoading();
    }

    /**
     * In case error is true, displays the message in red with a warning image. In case error is false, shows
     * the message in the secondary color without the image.
     *
     * @param message
     * @param error
     */
    public void displayInformationMessage(@Nullable String message, final boolean error) {
        // A null or empty message falls back to the generic error text, so the overlay never shows
        // a blank message.
        if (message == null || message.isEmpty()) {
            message = getString(R.string.STRING_GENERIC_ERROR_TEXT);
        }

        if (mInformationOverlay == null) {
            mInformationOverlay = findViewById(R.id.connection_lost_banner);
        }

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mInformationOverlay.getLayoutParams();

        //Orientation calibration
        params.setMargins(0, mSupportActionBar.getMeasuredHeight(), 0, 0);
        // The top margin is set to the toolbar's measured height so the message sits just below
        // the toolbar. That height is 0 until the toolbar has been measured.
        mInformationOverlay.setLayoutParams(params);
        Log.i("TRICK1", " mToolbarPlacebo.getVisibility() " + mToolbarPlacebo.getVisibility() + " mSupportActionBar " + mSupportActionBar.getMeasuredHeight());

        // When no message is on screen, it is kept invisible until the fade-in finishes, so it
        // does not flash at full opacity first.
        if (!mIsDisplayingMessage) {
            mInformationOverlay.setVisibility(View.INVISIBLE);
        }
        final TextView informationText = (TextView) mInformationOverlay.findViewById(R.id.information_text);
        final ImageView informationImage = (ImageView) mInformationOverlay.findViewById(R.id.information_image);

        // error picks the text color and the icon. The icon is shown only for errors, and the
        // selected state follows the same flag.
        if (error) {
            informationText.setTextColor(0xFFE31711);
            informationImage.setImageResource(R.drawable.ic_warning_red_24);

        } else {
            informationText.setTextColor(0xFFA4C63A);
            informationImage.setImageResource(R.drawable.ic_warning);
        }
        FontLoader.applyDefaultFont(informationText);
        informationText.setText(message);
        informationImage.setVisibility(error ? View.VISIBLE : View.GONE);
        mInformationOverlay.setSelected(error);

        // The fade-in listener is attached from a posted runnable. When the fade-in ends, the
        // overlay is made visible and a fade-out starts 2000 ms later.
        new Handler().post(new Runnable() { // the use of post allows the animation to start
            public void run() {
                mAnimFadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {

                        mInformationOverlay.setVisibility(View.VISIBLE);

                        // fade the message out after it has been shown for a while
                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                mInformationOverlay.startAnimation(mAnimFadeOut);
                            }
                        }, 2000);

                    }
                });
            }
        });

        // When the fade-out ends, the overlay is hidden and mIsDisplayingMessage is cleared, which
        // lets the next message animate.
        mAnimFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {

                mInformationOverlay.setVisibility(View.GONE);
                mIsDisplayingMessage = false;
            }
        });

        // If a message is already on screen, only its text, color and icon change, and the running
        // animation sequence carries on.
        if (!mIsDisplayingMessage) {
            mIsDisplayingMessage = true;
            mInformationOverlay.startAnimation(mAnimFadeIn);
        }
    }

    public void hideNoConnectionInfo() {

        if (null == mConnectionLostOverlay) {
            // Find the no Connection id
            mConnectionLostOverlay = findViewById(R.id.connection_lost_banner);
            mConnectionLostView = findViewById(R.id.connection_lost_view);
        }
        // Restores the placebo visibility saved when the view was shown. If no show happened, the
        // field's default of 0 is used, which equals View.VISIBLE.
        mConnectionLostOverlay.setVisibility(View.GONE);
        mConnectionLostView.setVisibility(View.GONE);
        togglePlaceboVisibility(mCurrentPlaceboVisibility);

    }

    public void hideGenericErrorView() {

        if (null == mGenericErrorView) {
            // Find the GenericErrorView id
            mGenericErrorView = findViewById(R.id.generic_error_view);
        }
        mGenericErrorView.setVisibility(View.GONE);
        togglePlaceboVisibility(mCurrentPlaceboVisibility);
    }

    /**
     * True only when an active network exists and reports connected. It uses the application
     * context, while isNetworkAvailable runs the same check on the activity.
     */
    public boolean checkConnection() {
        final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Shared callback for every request this class starts, both the searches and the auto-login.
     * Each result is routed by outcome to onErrorEvent or onSuccessEvent.
     */
    final IResponseCallback mResponseCallback = new IResponseCallback() {

        @Override
        public void onRequestError(final BaseRequest request) {
            onErrorEvent(request);
        }

        @Override
        public void onRequestComplete(final BaseRequest request) {
            onSuccessEvent(request);
        }
    };

    /**
     * Logs the current connection state and hands all the work to executeRetry.
     */
    private final OnClickListener mOnReconnectClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {

            Log.i("NOCONNECTION", "checkConnection() " + checkConnection());

            executeRetry();

        }

    };


    /**
     * Builds the tracking bundle with the query and result count. For category searches, the query
     * is replaced by categoryQuery before sending. Types not listed send nothing.
     */
    public static void trackSearchActions(final SearchTypes searchType, final String query, final String results, final String categoryQuery) {
        final Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putString("resultsNumber", results);
        Log.i("GTM", " TRACKING SEARCH ACTIONS ");
        switch (searchType) {
        case GTM_SEARCH_SUGGESTIONS:
            TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_SUGGESTION, bundle);
            break;
        case GTM_SEARCH_CATEGORIES:
            bundle.putString("query", categoryQuery);
            TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_CATEGORIES, bundle);
            break;
        case GTM_SEARCH_PRODUCTS:
            TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_PRODUCTS, bundle);
            break;
        case GTM_SEARCH_RECENT:
            TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_RECENT, bundle);
            break;
        case GTM_SEARCH_QUERY:
            TrackingManager.trackEvent(TrackingEvent.SEARCH, bundle);
            break;
        default:
            break;
        }
    }



    /**
     * Handles the three outcomes of the toolbar search view. Each one first disables the search
     * view, closes its dropdown and drops focus and the keyboard, so the result screen is not
     * covered.
     */
    private final OnSearchListener mOnSearchListener = new OnSearchListener() {

        @Override
        public void openCatalog(final String query, final String fragmentTitle, final String url, final SearchTypes type) {

            setCustomSearchViewStatus(false);
            if (null != mCustomSearchView) {
                mCustomSearchView.dismissDropDown();
                mCustomSearchView.clearFocus();
            }
            hideSoftKeyboard();

            //showLoading request
            showLoading();
            // The query is saved as a suggestion before the request runs, so it is kept even if
            // the search then fails.
            SearchSuggestionsTableHelper.saveSearchSuggestion(query);
            final Bundle bundle = new Bundle();

            // A catalog search sends the full URL with the query appended and use_full_path set to
            // true, asking for the first page of 30 items. The request is kept in mCurrentRequest
            // so collapsing the search view can cancel it.
            bundle.putString("productUrl", composeUrl(url, query));
            bundle.putString("searchQuery", query);
            bundle.putString("title", fragmentTitle);
            bundle.putInt("page", 1);
            bundle.putInt("maxitems", 30);
            bundle.putBoolean("use_full_path", true);
            bundle.putSerializable("searchType", type);

            mCurrentRequest = new SearchRequest();
            RequestManager.newRequest(mCurrentRequest).setParameters(bundle).setCallback(mResponseCallback).execute();
        }

        @Override
        public void openProduct(final String fragmentTitle, final String productUrl, final SearchTypes searchType) {
            setCustomSearchViewStatus(false);
            if (null != mCustomSearchView) {
                mCustomSearchView.dismissDropDown();
                mCustomSearchView.clearFocus();
            }
            hideSoftKeyboard();

            final Bundle bundle = new Bundle();
            bundle.putString("productUrl", productUrl);
            // A direct product pick is tracked as one result and opens the product screen right
            // away, with no request and no loading overlay.
            trackSearchActions(searchType, fragmentTitle, "1", "");
            ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParameters(bundle).addToBackstack().show(getActivity());

        }

        @Override
        public void searchProducts(final String parameter, final SearchTypes type) {
            setCustomSearchViewStatus(false);

            if (null != mCustomSearchView) {
                mCustomSearchView.dismissDropDown();
                mCustomSearchView.clearFocus();
            }
            hideSoftKeyboard();

            //showLoading request
            showLoading();

            SearchSuggestionsTableHelper.saveSearchSuggestion(parameter);

            final Bundle bundle = new Bundle();
            bundle.putString("searchQuery", parameter);
            bundle.putString("title", parameter);
            bundle.putInt("page", 1);
            bundle.putInt("maxitems", 30);
            // A free-text search sends only the query, with use_full_path set to false, and also
            // uses the query as the title.
            bundle.putBoolean("use_full_path", false);
            bundle.putSerializable("searchType", type);

            mCurrentRequest = new SearchRequest();
            RequestManager.newRequest(mCurrentRequest).setParameters(bundle).setCallback(mResponseCallback).execute();

        }

        // Adds the query as the q parameter only when it is not empty. For example, base /catalog
        // with query red shoes gives /catalog?q=red%20shoes, while an empty query returns the base
        // unchanged.
        private String composeUrl(final String baseUrl, final String query) {
            final Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
            if (!TextUtils.isEmpty(query)) {
                uriBuilder.appendQueryParameter("q", query);
            }
            return uriBuilder.build().toString();
        }
    };

    /**
     * Acts on only three event types. Any other successful request is ignored here.
     */
    private void onSuccessEvent(final BaseRequest request) {
        Log.d(TAG, "HANDLE EVENT: " + request.getEventType());
        switch (request.getEventType()) {

        case GET_PRODUCTS_EVENT:
            // The request is taken to be a SearchRequest, as started by mOnSearchListener; any
            // other request type with this event would fail the cast.
            final GenericCatalogPage catalogPage = ((SearchRequest) request).getResponse();
            final Bundle bundle = request.getResponseBundle();
            processGetProducts(catalogPage, bundle);
            break;

        // Handle successful auto login request to enable the user interface
        case AUTO_LOGIN_EVENT:

            processAutoLogin();
            break;

        case GET_BOB_SETTINGS_EVENT:
           final Country country = ((MainGetBobSettingsRequest) request).getResponse();
           processBobSettings(country);
            break;

        default:
            break;
        }

    }

    private void processGetProducts(final GenericCatalogPage catalogPage, final Bundle responseBundle) {
        // Clears the pending query and copies query_params and search_query from the response.
        // Both the catalog screen and the no-results screen receive these.
        mCurrentSearch = "";
        final Bundle bundle = new Bundle();
        bundle.putSerializable("query_params", responseBundle.getSerializable("query_params"));
        bundle.putString("search_query", responseBundle.getString("search_query"));


        // A null or empty page leads to the no-results screen. Otherwise, the catalog screen opens
        // on the back stack with a back button, the extended toolbar, the right drawer and only
        // the cart in the menu. Search tracking runs only when the response still carries a search
        // type, with the total product count as the result number.
        if (catalogPage != null && !catalogPage.getProducts().isEmpty()) {
            bundle.putString("catalog_url", responseBundle.getString("productUrl"));
            bundle.putString("catalog_title", responseBundle.getString("title"));
            bundle.putParcelable("catalog_product_page", catalogPage);
            bundle.putBoolean("use_full_path", false);
            bundle.putString("fragment_name", responseBundle.getString("title"));

            final SearchTypes searchType = (SearchTypes) responseBundle.getSerializable("searchType");
            final String query = responseBundle.getString("searchQuery");
            Log.i("SEARCH_TRACKING", " searchterm " + query +" searchType " + searchType);
            if (searchType!=null) {
                trackSearchActions(searchType, query, String.valueOf(catalogPage.getTotalProducts()), responseBundle.getString("title"));
            }
            ScreenManager.newScreen(FragmentType.CATALOG).setParameters(bundle).addToBackstack().show(getActivity(), //
                    new BaseFragment.Builder().withBackButtonEnabled(true).withExtendedToolBar(true).withRightDrawer(true)
                            .withActionMenuList(EnumSet.of(ActionBarMenuItem.CART)));

        } else {
            // No-results is shown without being added to the back stack, and the search view is
            // disabled before it opens.
            mCustomSearchView.setEnabled(false);
            ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).setParameters(bundle).show(getActivity());
        }

    }



    /**
     * Sends the launch tracking event with the customer's id, screen name, order count and gender,
     * then marks the user as logged in.
     */
    private void processAutoLogin() {
        final Bundle eventData = new Bundle();
        eventData.putString("category", "MyAccount");
        eventData.putString("action", "AutoLoginSuccess");
        eventData.putString("label", CustomApplication.CUSTOMER.getIdAsString());
        eventData.putString("user_id", CustomApplication.CUSTOMER.getIdAsString());
        eventData.putString("screen_name", CustomApplication.CUSTOMER.getScreenName());
        eventData.putInt("number_of_purchases", CustomApplication.CUSTOMER.getTotalOrders());
        eventData.putString("gender", CustomApplication.CUSTOMER.getGender().name());

        TrackingManager.trackEvent(TrackingEvent.APP_LAUNCH_WITH_AUTOLOGIN, eventData);

        //Execute all pending requests
        if (mRecoverAfterSessionExpired) {
            // Pending requests are replayed only when the login was started to recover from an
            // expired session. The flag is cleared either way.
            RequestManager.retryPendingRequests();
        }
        mRecoverAfterSessionExpired = false;
        CustomApplication.INSTANCE.setLoggedIn(true);

        /*
         * Update Notifications container in the navigation drawer
         */
        if (CustomApplication.INSTANCE.getNumberOfUnreadMessagesInt() > 0) {
            // Only counters above 0 are pushed to the drawer, one call per counter type, before
            // the whole drawer info is refreshed.
            updateUnreadValue(UnreadCounters.Messages);
        }
        if (CustomApplication.INSTANCE.getNumberOfUnreadNotifications() > 0) {
            updateUnreadValue(UnreadCounters.Notifications);
        }
        if (CustomApplication.CUSTOMER.getTotalPendingSales() > 0) {
            updateUnreadValue(UnreadCounters.Sales);
        }
        if (CustomApplication.CUSTOMER.getTotalPendingPurchases() > 0) {
            updateUnreadValue(UnreadCounters.Purchases);
        }
        if (CustomApplication.CUSTOMER.getTotalPendingReviews() > 0) {
            updateUnreadValue(UnreadCounters.Reviews);
        }

        /*
         * Update the navigation drawer
         */
        updateNavigationDrawerInfo();
    }

    private void processBobSettings(final Country country) {
        // A null country leaves the current settings as they are. Otherwise, the country is
        // stored, and currency formatting and the configuration are rebuilt for its locale.
        if (country!=null) {
            CustomApplication.INSTANCE.setCountry(country);
            CurrencyFormatter.initialize(getApplicationContext(), country);

            Darwin.updateConfiguration(getApplicationContext(), country.getLocale());
        }
    }

    /**
     * Product searches get special handling. No network is handled and loading is hidden right
     * away. A maintenance error falls through to the general path below. Any other error opens the
     * no-results screen on the back stack with the query, and the method returns. All other events
     * go straight to the general path.
     */
    private void onErrorEvent(final BaseRequest request) {
        final Bundle responseBundle = request.getResponseBundle();
        final ErrorCode errorCode = request.getErrorCode();
        switch (request.getEventType()) {
        case GET_PRODUCTS_EVENT:

            if (errorCode == ErrorCode.NO_NETWORK) {
                handleErrorResponse(responseBundle);
                hideLoading();
                return;
            } else if (errorCode == ErrorCode.SERVER_IN_MAINTENANCE) {
                break;
            } else {
                final Bundle bundle = new Bundle();
                bundle.putString("search_query", responseBundle.getString("search_query"));
                ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).setParameters(bundle).addToBackstack().show(getActivity());
                return;
            }

        default:
            break;
        }

        @SuppressWarnings("unchecked")
        final HashMap<String, List<String>> responseErrorMessage = (HashMap<String, List<String>>) responseBundle.getSerializable("responseerrormessage");

        //if user is not valid:
        // Only network-class errors reach this block; for all others handleErrorResponse below
        // starts the session recovery.
        final ErrorCode bundleErrorCode = (ErrorCode) responseBundle.getSerializable("error");
        if (bundleErrorCode != null && bundleErrorCode.isNetworkError()
                && responseErrorMessage != null && null != responseErrorMessage.get("error") && responseErrorMessage.get("error").contains("CUSTOMER_NOT_LOGGED_IN")) {

            // A session error starts auto-login when a stored token exists, and otherwise opens
            // the login screen with the failed response. Both set mRecoverAfterSessionExpired, so
            // a later successful auto-login replays pending requests.
            if (CustomApplication.INSTANCE.getCustomerUtils() != null && CustomApplication.INSTANCE.getCustomerUtils().getToken() != null) {
                Log.i(TAG, "code1autologin onErrorEvent sending request...");
                RequestManager.newRequest(new CustomerAutoLoginRequest()).setCallback(mResponseCallback).execute();
                //Set the recover to true
                mRecoverAfterSessionExpired = true;
            } else {
                ScreenManager.newScreen(FragmentType.LOGIN).setParameters(responseBundle).show(getActivity());
                //Set the recover to true
                mRecoverAfterSessionExpired = true;
            }

        }
        // The general handling runs for every error that reaches this point, and the loading
        // overlay is hidden afterwards.
        handleErrorResponse(responseBundle);
        hideLoading();
    }

    /**
     * Returns true when the error was recognised and acted on: either a network-class code handled
     * by processNetworkError, or a not-logged-in message. Network errors also always show the
     * offline snack bar. An error tracking event naming the current fragment's class is sent
     * whenever a current fragment is set.
     */
    public boolean handleErrorResponse(final Bundle responseBundle) {
        final ErrorCode errorCode = (ErrorCode) responseBundle.getSerializable("error");
        boolean result = false;
        @SuppressWarnings("unchecked")
        final HashMap<String, List<String>> responseErrorMessage = (HashMap<String, List<String>>) responseBundle
                .getSerializable("responseerrormessage");
        List<String> list = null;

        if (responseErrorMessage != null) {
            list = responseErrorMessage.get("error");
        }
        Log.i("COUNTRY_COM", "BaseActivity errorCode " + errorCode);
        if (errorCode != null && errorCode.isNetworkError()) {
            result = processNetworkError(responseBundle);

            showSnackBar();

        } else if (responseErrorMessage != null && null != responseErrorMessage.get("error") && list.contains("CUSTOMER_NOT_LOGGED_IN")) {

            result = true;
            if (CustomApplication.INSTANCE.getCustomerUtils() != null && CustomApplication.INSTANCE.getCustomerUtils().getToken() != null) {
                Log.i(TAG, "code1autologin onErrorEvent sending request...");
                mRecoverAfterSessionExpired = true;
                RequestManager.newRequest(new CustomerAutoLoginRequest()).setCallback(mResponseCallback).execute();

            } else {
                //Set the recover to true
                mRecoverAfterSessionExpired = true;
                ScreenManager.newScreen(FragmentType.LOGIN).setParameters(responseBundle).show(getActivity());
            }

        }

        final Bundle bundle = new Bundle();
        if (mCurrentFragment != null) {
            bundle.putString("pageName", mCurrentFragment.getClass().getSimpleName());
            TrackingManager.trackEvent(TrackingEvent.ERROR, bundle);
        }
        Log.i("NOCONNECTION", "result " + result);

        return result;

    }

    /**
     * For no network or a connect error with priority 0, the current fragment is marked as having
     * a network error and the no-connection view is shown: as a banner when the request was
     * cacheable, full screen otherwise. Any other priority only shows a short message. Maintenance
     * marks a generic error and goes to showGenericError.
     */
    private boolean processNetworkError(final Bundle responseBundle) {
        EventType mEventType = (EventType) responseBundle.getSerializable("eventtype");
        final ErrorCode errorCode = (ErrorCode) responseBundle.getSerializable("error");
        final boolean isRequestCacheable = responseBundle.getBoolean("cached_request");
        boolean result=false;
        // A missing priority reads as 0, which is the full-screen case.
        final int errorPriority = responseBundle.getInt("request_error_priority");

        if (errorCode != null) {
            switch (errorCode) {

            case NO_NETWORK:
            case CONNECT_ERROR:
                if (errorPriority == 0) {
                    if (mCurrentFragment != null) {
                        mCurrentFragment.setHasNetworkError(true);
                        mCurrentFragment.setHasGenericError(false);
                        mCurrentFragment.setEventType(mEventType);
                        mCurrentFragment.setHasCache(isRequestCacheable);
                    }
                    showNoConnectionInfo(isRequestCacheable);
                } else {
                    displayInformationMessage(getString(R.string.STRING_GENERIC_ERROR_TEXT), true);
                }
                result = true;
                break;
            case SERVER_IN_MAINTENANCE:
                Log.d(TAG, "handleErrorResponse -> SERVER_IN_MAINTENANCE : currentFragment[" + mCurrentFragment + "]");
                if (mCurrentFragment != null) {
                    mCurrentFragment.setHasNetworkError(false);
                    mCurrentFragment.setHasGenericError(true);
                    mCurrentFragment.setEventType(mEventType);
                    mCurrentFragment.setHasCache(isRequestCacheable);
                }
                showGenericError(responseBundle);
                result = true;
                break;
            case NO_COUNTRY_SELECTED:
                Log.i("COUNTRY_COM", "NO_COUNTRY_SELECTED errorCode " + errorCode + " ISO " + CustomApplication.INSTANCE.getCountryIsoFromPrefs());
                errorNoCountrySelected();
                result = true;
                break;
            default:

                break;
            }
        }
        return result;
    }

    /**
     * With a country ISO stored in preferences, the country is restored and pending requests are
     * retried. Without one, the registration flow is pointed at the country chooser with no
     * bundle, and that screen is shown.
     */
    private void errorNoCountrySelected() {
        if (!CustomApplication.INSTANCE.getCountryIsoFromPrefs().isEmpty()) {
            Log.i("COUNTRY_COM", "BASE ACTIVITY resetCountryFromPrefs " + CustomApplication.INSTANCE.getCountryIsoFromPrefs());
            CustomApplication.INSTANCE.resetCountryFromPrefs();
            RequestManager.retryPendingRequests();
        } else {
            Log.i("COUNTRY_COM", "BASE ACTIVITY FragmentType.CHOOSE_COUNTRY ");
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CHOOSE_COUNTRY);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);
            ScreenManager.newScreen(FragmentType.CHOOSE_COUNTRY).show(getActivity());
        }
    }

    /**
     * Priority 0, which is also what a missing value reads as, marks the fragment and shows the
     * full generic error view. Other priorities show a short error message with the detailed text,
     * which falls back to the generic text when missing.
     */
    public void showGenericError(final Bundle responseBundle) {
        final EventType mEventType = (EventType) responseBundle.getSerializable("eventtype");
        final int errorPriority = responseBundle.getInt("request_error_priority");
        if (errorPriority == 0) {
            final boolean isRequestCacheable = responseBundle.getBoolean("cached_request");

            if (mCurrentFragment != null) {
                mCurrentFragment.setHasNetworkError(false);
                mCurrentFragment.setHasGenericError(true);
                mCurrentFragment.setEventType(mEventType);
                mCurrentFragment.setHasCache(isRequestCacheable);
            }
            showGenericErrorView();
        } else {
            displayInformationMessage(responseBundle.getString("response_error_detailed_message_key"), true);
        }
    }

    /**
     * Indicates whether the phone network is raised or not
     *
     * @return true if there is network, false if there isn't
     */
    public boolean isNetworkAvailable() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void setActionModeIsOn(final boolean isOn) {
        mActionModeIsOn = isOn;
    }

    public boolean getActionModeIsOn() {
        return mActionModeIsOn;
    }

    /**
     * Sets the texts of the error and no-connection views again from resources so they pick up the
     * current language, then redraws both drawers. Views never found are skipped.
     */
    public void redrawMainLayoutAndNavDrawer() {

        CustomTextView mTextView;
        CustomButton mButton;

        if (mGenericErrorView != null) {
            mTextView = (CustomTextView) mGenericErrorView.findViewById(R.id.generic_error_view_layout_title);
            mTextView.setText(getString(R.string.STRING_GENERIC_ERROR_TITLE));
            mTextView = (CustomTextView) mGenericErrorView.findViewById(R.id.generic_error_view_layout_text);
            mTextView.setText(getString(R.string.STRING_GENERIC_ERROR_TEXT));
            mButton = (CustomButton) mGenericErrorView.findViewById(R.id.generic_error_view_layout_try_again_button);
            mButton.setText(getString(R.string.STRING_TRY_AGAIN));
        }
        if (mConnectionLostOverlay != null) {
            mTextView = (CustomTextView) mConnectionLostOverlay.findViewById(R.id.alert_text);
            mTextView.setText(getString(R.string.STRING_NO_INTERNET_CONNECTION));
        }

        if (mConnectionLostView != null) {
            mTextView = (CustomTextView) mConnectionLostView.findViewById(R.id.no_connection_text);
            mTextView.setText(getString(R.string.STRING_NO_INTERNET_CONNECTION));
            mButton = (CustomButton) mConnectionLostView.findViewById(R.id.no_connection_tryagain);
            mButton.setText(getString(R.string.STRING_TRY_AGAIN));
        }
        redrawNavigationDrawer();
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Phones, as reported by the isTablet resource, are locked to portrait. Tablets keep the
     * default orientation.
     */
    public void setOrientationForHandsetDevices() {
        if (!getResources().getBoolean(R.bool.isTablet)) {
            Log.i(TAG, "IS PHONE: FORCE PORTRAIT ORIENTATION");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setBackPopUpEnabled(final boolean value) {
        mBackPopUpState = value;
    }

    /**
     * Stores the theme's action bar size in pixels for showFullToolbar. If the attribute does not
     * resolve, the height stays unchanged.
     */
    public void configureToolbarView() {
        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            mToolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
    }

    /**
     * Also records the value as the one to restore. That is why the show-error methods save the
     * old value first and write it back after calling this.
     */
    public void togglePlaceboVisibility(final int visibility) {
        mToolbarPlacebo.setVisibility(visibility);
        mCurrentPlaceboVisibility = visibility;
    }

    public int getPlaceboVisibility() {
        return mToolbarPlacebo.getVisibility();
    }

    /**
     * Takes the fill color from the theme and applies it to the toolbar with the given opacity
     * factor.
     */
    public void setToolbarAlpha(final float factor) {
        final TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.toolbar_fill, tv, true);
        final int fillColor = tv.data;

        setBackgroundAlpha(mSupportActionBar, factor, fillColor);
    }

    public int getMabayaColor() {
        final TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.mabaya_background_color, tv, true);
        return tv.data;
    }

    /**
     * Keeps the color's RGB and replaces its alpha byte with the factor scaled to 0..255. For 0.5
     * the scaled value is 127, shifted to 0x7F000000, so a fill of 0xFF336699 becomes 0x7F336699.
     * Factors above 1 clamp to 255 and factors below 0 clamp to 0.
     */
    public static void setBackgroundAlpha(final View v, final float alpha, final int color) {
        final int maxAlpha = 255;
        final int minAlpha = 0;
        // alpha is clamped to 0..255 and placed in the highest byte
        final int colorAlpha = Math.min(maxAlpha, Math.max(minAlpha, (int) (alpha * 255))) << 24;

        final int fillColor = (color & 0x00FFFFFF) + colorAlpha;
        v.setBackgroundColor(fillColor);
        v.invalidate();
    }

    /**
     * Marks the toolbar shown and slides the toolbar and the extra container together from one
     * toolbar height above back to 0. The attached listener does nothing.
     */
    public void showFullToolbar(final int duration) {
        Log.i(TAG, "code1anim showFullToolbar");

        if (!mIsToolbarShown) {
            mIsToolbarShown = true;
            final AnimatorSet showToolbar = buildAnimationSet(duration, buildAnimation(mSupportActionBar, -mToolbarHeight), buildAnimation(mToolBarExtraContainer, -mToolbarHeight));
            showToolbar.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animator) {

                }

                @Override
                public void onAnimationRepeat(final Animator animator) {

                }

                @Override
                public void onAnimationEnd(final Animator animator) {

                }

                @Override
                public void onAnimationCancel(final Animator animator) {

                }
            });
            showToolbar.start();
        }
    }

    /**
     * Animates translationY from the given offset back to 0, so the view always ends at its
     * laid-out position.
     */
    private static ObjectAnimator buildAnimation(final View target, final float to) {
        return ObjectAnimator.ofFloat(target, "translationY", to, 0);

    }

    /**
     * The animations run in parallel for the same duration. The accelerate-decelerate interpolator
     * is set only on API 11 and above.
     */
    public AnimatorSet buildAnimationSet(final int duration, final ObjectAnimator... animations) {
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            set.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.accelerate_decelerate));
        }
        set.setDuration(duration);

        return set;
    }

    /**
     * Only the messages search view gets the listener. A null listener is ignored, so the previous
     * one stays.
     */
    public void setSearchListener(final OnSearchListener listener) {
        Log.i(TAG, "code1search  setSearchListener" + (listener != null));
        if (listener != null && mCustomMessagesSearchView != null) {
            mCustomMessagesSearchView.setOnSearchListener(listener);
        }
    }

    /**
     * Switches the messages search view to message suggestions. If a term was stored, it is shown
     * without submitting and the view is disabled.
     */
    public void setSearchToMessagesMode() {
        if (mCustomMessagesSearchView != null) {
            mCustomMessagesSearchView.setMessagesSuggestions(true);
            if (mCustomMessagesQuery != null) {
                Log.i(TAG, "code1mess mCustomMessagesQuery: " + mCustomMessagesQuery);
                mCustomMessagesSearchView.setEnabled(false);
                mCustomMessagesSearchView.setQuery(mCustomMessagesQuery, false);
                mCustomMessagesSearchView.clearFocus();
            }
        }
    }

    /**
     * Returns whether the messages search was expanded before the call. Expanding and then
     * collapsing makes sure it ends collapsed with its collapse listener run.
     */
    public boolean closeCustomSearch() {
        boolean isExpanded = false;
        if (mActionCustomSearchButton != null) {
            isExpanded = MenuItemCompat.isActionViewExpanded(mActionCustomSearchButton);
            MenuItemCompat.expandActionView(mActionCustomSearchButton);
            MenuItemCompat.collapseActionView(mActionCustomSearchButton);
        }
        if (mCustomMessagesSearchView != null) {
            mCustomMessagesSearchView.dismissDropDown();
            mCustomMessagesSearchView.clearFocus();
        }
        hideSoftKeyboard();
        return isExpanded;
    }

    public void setCurrentMessagesSearchTerm(final String term) {
        mCustomMessagesQuery = term;
    }

    public View getExtraToolBarContainer() {
        return mToolBarExtraContainer;
    }

    public void setCustomSearchViewStatus(final boolean status) {
        if (mCustomSearchView != null) {
            mCustomSearchView.setEnabled(status);
        }
    }

    /**
     * Theme index 0 and 1 pick two country themes, and any other value picks the default. Without
     * a country, nothing is set and the manifest theme stays.
     */
    protected void setupCountryTheme() {
        if (CustomApplication.INSTANCE.getCountry() != null) {
            switch (CustomApplication.INSTANCE.getCountry().getCountryTheme()) {
            case 0:
                setTheme(R.style.AppGreenTheme);
                break;
            case 1:
                setTheme(R.style.AppOrangeTheme);
                break;
            default:
                setTheme(R.style.AppTheme);
                break;
            }
        }
    }

    public CustomTextView getCartCounterTextView() {
        return mCartCounter;
    }

    public View getCartIconView() {
        return mCartIconView;
    }

    /**
     * Counts retry attempts made without a connection. It is reset by a successful retry or when
     * the settings dialog is answered.
     */
    private int mNumberOfRetries = 0;

    DialogFragment mDialog;

    /**
     * With a connection: loading is shown, the current fragment (looked up if not set) has its
     * error flags cleared, the no-connection view is hidden and pending requests are replayed,
     * then loading is hidden and the counter reset. Without one, after 250 ms the second and later
     * attempts open the settings dialog and earlier ones just hide loading. The snack bar is shown
     * again in both offline cases. For example, the first offline try sets the counter to 1 with
     * no dialog; the second sets it to 2 and shows the dialog.
     */
    public void executeRetry() {
        mNumberOfRetries++;

        //Check if there is connection to the network
        if (checkConnection()) {
            showLoading();
            if (mCurrentFragment == null) {
                mCurrentFragment = ScreenManager.getCurrentFragment(getActivity());
            }
            if (mCurrentFragment != null) {
                mCurrentFragment.setHasNetworkError(false);
                mCurrentFragment.setHasGenericError(false);
            }
            hideNoConnectionInfo();
            showContentContainer();
            RequestManager.retryPendingRequests();
            hideLoading();
            mNumberOfRetries = 0;
        } else {
            showLoading();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog appears only from the second attempt on. OK opens the system
                    // settings and Cancel just closes it; both reset the counter and hide loading.
                    if (mNumberOfRetries >= 2) {
                        mDialog = DialogGenericFragment.newInstance(getString(R.string.STRING_OPEN_SETTINGS), null, getString(R.string.STRING_OK), getString(R.string.STRING_CANCEL),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        int id = v.getId();
                                        if (id == R.id.ok_button) {
                                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                            getActivity().startActivityForResult(intent, 3000);
                                            mNumberOfRetries = 0;
                                            mDialog.dismiss();
                                            hideLoading();
                                        } else if (id == R.id.cancel_button) {
                                            mDialog.dismiss();
                                            hideLoading();
                                            mNumberOfRetries = 0;
                                        }
                                    }
                                }, R.layout.dialog_generic_2buttons, DialogType.DIALOG_GENERIC);
                        if (!mDialog.isVisible()) {
                            mDialog.show(getSupportFragmentManager(), "");
                        }
                    } else {
                        hideLoading();
                    }
                    showSnackBar();
                }
            }, 250);
        }
    }

    private Snackbar mSnackBar;

    /**
     * Shows an indefinite snack bar on the main coordinator layout, which stays until dismissed;
     * its action runs executeRetry. A new one is made on every call, and only the latest is kept
     * for hideSnackBar.
     */
    public void showSnackBar() {
        mSnackBar = Snackbar.make(mMainCoordinatorLayout, getString(R.string.STRING_NO_INTERNET_CONNECTION), Snackbar.LENGTH_INDEFINITE);
        mSnackBar.setAction(getString(R.string.offline_message_retry_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeRetry();
                mSnackBar.dismiss();
            }
        });
        mSnackBar.show();
    }

    /**
     * Dismisses only when a network is available again. Otherwise the offline bar stays.
     */
    public void hideSnackBar() {
        if (isNetworkAvailable() && mSnackBar != null) {
            mSnackBar.dismiss();
        }
    }

    /**
     * Matches only when the upper-cased manufacturer equals the compared literal and the
     * upper-cased model contains one of the listed codes.
     */
    public boolean isGalaxyS3S4S6() {
        boolean isOurTarget = false;

        final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.getDefault());
        final String model = Build.MODEL.toUpperCase(Locale.getDefault());

        Log.d(TAG, "phone -> " + manufacturer + ":" + model);
        if ("SAMSUNG".equals(manufacturer) && !TextUtils.isEmpty(model)) {

            for (String modelCode : S3S4S6_MODELS) {
                if (model.contains(modelCode)) {
                    isOurTarget = true;
                }
            }
        }

        return isOurTarget;
    }

    /**
     * On a matching device, the adjustment is wanted while any of three preference flags is still
     * true. Each defaults to true, so a device with none of them stored qualifies. Other devices
     * never qualify.
     */
    private boolean shouldAdjustActionBar() {
        boolean showProductTips = false;
        boolean showCatalogTips = false;
        boolean showMessagesTips = false;
        if (isGalaxyS3S4S6()) {
            final SharedPreferences prefs = getSharedPreferences("kaymu_prefs", MODE_PRIVATE);
            showProductTips = prefs.getBoolean("product_tips_key_3", true);
            showCatalogTips = prefs.getBoolean("catalog_tips_key_3", true);
            showMessagesTips = prefs.getBoolean("messages_tips_key_2", true);
        }

        return showProductTips || showCatalogTips || showMessagesTips;
    }

    /**
     * The inflater refuses a second factory once one is set, so its private mFactorySet flag is
     * cleared by reflection before the new one is installed. A reflection failure is only printed,
     * and the adjustment is skipped.
     */
    private void adjustActionBarOnSamsungDevices() {

        if (shouldAdjustActionBar()) {
            final LayoutInflater lInflater = getLayoutInflater();
            try {
                final Field factorySetField;
                factorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
                factorySetField.setAccessible(true);
                factorySetField.setBoolean(lInflater, false);

                getLayoutInflater().setFactory(new LayoutInflater.Factory() {

                    @Override
                    public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
                        Log.d(TAG, "onCreateOptionsMenu -> " + name);
                        View view = null;
                        // Only action menu item views are intercepted. Returning null for every
                        // other name lets the inflater create them normally.
                        if (name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")) {
                            try {
                                final View createdView = LayoutInflater.from(context).createView(name, null, attrs);
                                // The width change is posted to the front of the queue so it runs
                                // after inflation has attached layout params. 31.5 dp is converted
                                // to pixels by screen density; for example, it gives 63 px at
                                // density 2.0.
                                new Handler().postAtFrontOfQueue(new Runnable() {

                                    @SuppressLint("NewApi")
                                    @Override
                                    public void run() {
                                        final float widthDp = (float) 31.5;
                                        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, getResources().getDisplayMetrics());
                                        createdView.getLayoutParams().width = (int) widthPx;
                                    }
                                });
                                view = createdView;
                            } catch (InflateException e1) {
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }

                        return view;

                    }
                });

            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
    }

}
