/*
 * Shows a full-screen, undimmed dialog of usage tips, with the tip set chosen by the "wizard_type"
 * argument. onCreateDialog reads that type first and, for the search and server-message types,
 * starts a static-block request; onCreateView then builds either a single page or a ViewPager of
 * tip layouts for that type. The request's callback may land before or after the views exist, so
 * it caches the text in mCMSText and pushes it into whichever view is present. Pressing the got-it
 * button stores a false flag under a type-specific shared-preferences key and dismisses the
 * dialog, and some types also pass the dismissal on to an outside listener.
 */
package pt.rocket.view.wizards;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.MainGetStaticBlockRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.TipsPagerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.fragments.CartFragment;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.utils.viewpagerindicator.IndicatorsOnPageChangeListener;

public class WizardFragment extends DialogFragment {

    /**
     * Each value picks both a layout set in onCreateView and a preference key in saveWizardState;
     * NO_WIZARD matches no case there, so onCreateView returns a null view and saveWizardState
     * falls into its default branch.
     */
    public enum WIZARDS_TYPE {
        NO_WIZARD, HOME_WIZARD, CATALOG_WIZARD, PRODUCT_DETAIL_WIZARD, MESSAGES_WIZARD, LISTING_CREATION_WIZARD, HOME_SEARCH_WIZARD, CHECKOUT_WIZARD, CART_WIZARD, SERVER_MESSAGE;
    }

    /**
     * Stays HOME_WIZARD when the fragment has no arguments, because onCreateDialog only overwrites
     * it from the "wizard_type" argument.
     */
    private WIZARDS_TYPE mWizardType = WIZARDS_TYPE.HOME_WIZARD;

    /**
     * Assigned only by the three pager builders, so it stays null for single-page types; the
     * response callback checks for that before using it.
     */
    private ViewPager mViewPagerTips;

    /**
     * Null until onCreateView runs, which the response callback has to allow for when it looks up
     * the web view.
     */
    private View mRoot;
    
    /**
     * Holds the first string of the last static-block response, so a pager built after the
     * response arrives can still be given the text.
     */
    private String mCMSText;

    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * The outside listener is told only for HOME_WIZARD and SERVER_MESSAGE; it receives
     * getDialog() rather than the dialog argument, and the superclass dismissal always runs
     * afterwards.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (mOnDismissListener != null && (WIZARDS_TYPE.HOME_WIZARD == mWizardType
            || WIZARDS_TYPE.SERVER_MESSAGE == mWizardType)) {
            mOnDismissListener.onDismiss(getDialog());
        }
        super.onDismiss(dialog);
    }

    private final View.OnClickListener mOnGotItClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Bundle arguments = getArguments();
            // Without arguments nothing is stored, so the same tips can show again; the dialog is
            // still dismissed.
            if (null != arguments) {
                saveWizardState((WIZARDS_TYPE) arguments.getSerializable("wizard_type"));
            }
            dismiss();
        }
    };

    /**
     * Pages are stored in reverse for right-to-left layouts, so "next" means a lower index there:
     * from item 2, RTL moves to 1 and LTR moves to 3.
     */
    final View.OnClickListener mOnNextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int nextItem = CustomApplication.INSTANCE.isRTL() ? mViewPagerTips.getCurrentItem() - 1
                : mViewPagerTips.getCurrentItem() + 1;
            mViewPagerTips.setCurrentItem(nextItem, true);
        }
    };

    protected final IResponseCallback mResponseCallback = new IResponseCallback() {

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onRequestComplete(final BaseRequest request) {
            // Assumes every request routed here is a MainGetStaticBlockRequest whose response is
            // an ArrayList of strings.
            final ArrayList<String> results = ((MainGetStaticBlockRequest) request).getResponse();
            // Cleared first so that an empty response leaves no earlier text behind.
            mCMSText = null;
            if (!results.isEmpty()) {
                mCMSText = results.get(0);
                if (WIZARDS_TYPE.SERVER_MESSAGE == mWizardType) {
                    // If the response beats onCreateView, mRoot is still null and the HTML is only
                    // kept in mCMSText, not loaded here.
                    if (null != mRoot) {
                        final WebView webView = (WebView) mRoot.findViewById(R.id.webview);
                        if (null != webView) {
                            // JavaScript is switched on before loadData so that scripts in the
                            // returned block can run.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.loadData(mCMSText, "text/html", "utf-8");
                        }
                    }
                } else {
                    // The adapter exists only once a pager builder has run; otherwise
                    // showHomeSearchWizard picks up mCMSText later.
                    if (null != mViewPagerTips) {
                        final TipsPagerAdapter adapter = (TipsPagerAdapter) mViewPagerTips
                            .getAdapter();
                        if (null != adapter) {
                            adapter.setCMSContent(mCMSText);
                        }
                    }
                }
            }
        }

        @Override
        public void onRequestError(final BaseRequest request) {
            
        }

    };

    /**
     * DialogFragment calls this before onCreateView, which is why mWizardType is already set when
     * onCreateView switches on it.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Dialog dialog = new Dialog(getActivity(), R.style.AlertDialogTheme);
        final Window window = dialog.getWindow();
        // Window.requestFeature must be called before any content is set on the window, so this
        // stays ahead of every other window call.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With no dim and a transparent window, the only backdrop is the background colour each
        // layout sets on itself.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final Bundle arguments = getArguments();
        if (null != arguments) {
            mWizardType = (WIZARDS_TYPE) arguments
                    .getSerializable("wizard_type");
            // Only these two types need CMS text; the request runs asynchronously and answers
            // through mResponseCallback.
            if (WIZARDS_TYPE.HOME_SEARCH_WIZARD == mWizardType
                || WIZARDS_TYPE.SERVER_MESSAGE == mWizardType) {
                final Bundle params = new Bundle();
                params.putString("cms_key",
                        "mobile_app_start_message_and");
                RequestManager.newRequest(new MainGetStaticBlockRequest()).setParameters(params)
                        .setCallback(mResponseCallback).execute();
            }
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set after super.onStart, because the dialog window is laid out when it is
        // shown; MATCH_PARENT both ways makes the tips fill the screen.
        final Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Each single-page case wires its got-it button straight to dismissal, while the pager
        // cases let their Next button page through the tips first.
        switch (mWizardType) {
        case HOME_WIZARD:
            mRoot = showHomeWizard(inflater, container);
            break;
        case HOME_SEARCH_WIZARD:
            mRoot = showHomeSearchWizard(inflater, container);
            break;
        case CATALOG_WIZARD:
            mRoot = inflater.inflate(R.layout.tip_catalog_page1_layout, container, false);
            mRoot.findViewById(R.id.tips_got_it).setOnClickListener(mOnGotItClickListener);
            // The same fixed ARGB overlay colour is used by every single-page tip and by the
            // checkout and search pagers.
            mRoot.setBackgroundColor(0xCC101010);
            break;
        case PRODUCT_DETAIL_WIZARD:
            mRoot = inflater.inflate(R.layout.tip_product_page2_layout, container, false);
            mRoot.findViewById(R.id.tips_got_it).setOnClickListener(mOnGotItClickListener);
            mRoot.setBackgroundColor(0xCC101010);
            break;
        case MESSAGES_WIZARD:
            mRoot = inflater.inflate(R.layout.tips_messages_layout, container, false);
            mRoot.findViewById(R.id.tips_got_it).setOnClickListener(mOnGotItClickListener);
            mRoot.setBackgroundColor(0xCC101010);
            break;
        case LISTING_CREATION_WIZARD:
            mRoot = inflater.inflate(R.layout.tips_listing_creation_layout, container, false);
            mRoot.findViewById(R.id.tips_got_it).setOnClickListener(mOnGotItClickListener);
            mRoot.setBackgroundColor(0xCC101010);
            break;
        case SERVER_MESSAGE:
            mRoot = inflater.inflate(R.layout.tips_server_message_layout, container, false);
            mRoot.findViewById(R.id.tips_got_it).setOnClickListener(mOnGotItClickListener);
            // The web view is made transparent and starts empty; the callback fills it once the
            // response arrives.
            mRoot.findViewById(R.id.webview).setBackgroundColor(
                    getResources().getColor(android.R.color.transparent));
            break;
        case CHECKOUT_WIZARD:
            // Checkout shows its two step layouts in the shared pager; the array is a fresh
            // literal because showMultiWizard reverses it in place for RTL.
            mRoot = showMultiWizard(inflater, container, new int[] {
                    R.layout.tip_wizard_checkout_step1, R.layout.tip_wizard_checkout_step2
            });
            break;
        case CART_WIZARD:
            // Cart reuses the second checkout layout, hides label1 and makes the got-it button
            // visible so the single page can be dismissed.
            mRoot = inflater.inflate(R.layout.tip_wizard_checkout_step2, container, false);
            mRoot.findViewById(R.id.label1).setVisibility(View.GONE);
            mRoot.findViewById(R.id.tips_got_it).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.tips_got_it).setOnClickListener(mOnGotItClickListener);
            mRoot.setBackgroundColor(0xCC101010);
            break;
        default:
            break;
        }

        return mRoot;
    }

    public WIZARDS_TYPE getWizardType() {
        return mWizardType;
    }

    /**
     * Writes false under one key per type so the calling screens can tell the tips were seen;
     * SERVER_MESSAGE writes nothing and so is never suppressed here, while NO_WIZARD falls to the
     * default branch and writes the home key.
     */
    private static void saveWizardState(final WIZARDS_TYPE wizardType) {
        final SharedPreferences prefs = CustomApplication.INSTANCE.getApplicationContext()
                .getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        switch (wizardType) {
        case HOME_WIZARD:
            editor.putBoolean("home_tips_key_2", false);
            break;
        case HOME_SEARCH_WIZARD:
            editor.putBoolean("home_tips_key_3", false);
            break;
        case CATALOG_WIZARD:
            editor.putBoolean("catalog_tips_key_3", false);
            break;
        case PRODUCT_DETAIL_WIZARD:
            editor.putBoolean("product_tips_key_3", false);
            break;
        case MESSAGES_WIZARD:
            editor.putBoolean("messages_tips_key_2", false);
            break;
        case LISTING_CREATION_WIZARD:
            editor.putBoolean("listing_creation_tips_key_2", false);
            break;
        case CHECKOUT_WIZARD:
            editor.putBoolean("tips_checkout", false);
            break;
        case CART_WIZARD:
            editor.putBoolean(CartFragment.SHARED_PREFS_CART_KEY, false);
            break;
        case SERVER_MESSAGE:
            break;
        default:
            editor.putBoolean("home_tips_key_2", false);
            break;
        }
        // commit writes synchronously and returns only after the preference is saved, so the flag
        // is already stored when dismiss runs.
        editor.commit();
    }

    private View showHomeWizard(LayoutInflater inflater, ViewGroup container) {
        //Create inflate view
        final View root = inflater.inflate(R.layout.tips_with_viewpager_layout, container, false);
        //Set root view background color
        TypedValue typed_value = new TypedValue();
        // The theme attribute resolves to a colour resource id, which is then turned into the
        // actual colour value.
        getActivity().getTheme().resolveAttribute(R.attr.main_icons_color, typed_value, true);
        root.setBackgroundColor(getResources().getColor(typed_value.resourceId));

        //Create viewPager tips
        mViewPagerTips = (ViewPager) root.findViewById(R.id.viewpager_tips);
        mViewPagerTips.setVisibility(View.VISIBLE);

        //Array with tips
        int[] tips = { R.layout.tip_home_page1_layout, R.layout.tip_home_page2_layout,
            R.layout.tip_home_page3_layout };
        //Array without the 'Sell' tip
        int[] tips_noSell = { R.layout.tip_home_page1_layout, R.layout.tip_home_page2_layout };

        //If the layout is right-to-left
        if (CustomApplication.INSTANCE.isRTL()) {
            //Reverse arrays because pages are added from right to left
            ArrayUtils.reverse(tips);
            // ArrayUtils.reverse works in place, so in RTL the first tip sits at the highest
            // index, e.g. page1 at index 2 of three.
            ArrayUtils.reverse(tips_noSell);
        }

        //Create adapter for pager
        boolean createSellingIsAvailable = true;
        // With no country set, selling is assumed to be available and all three tips are shown.
        if (null != CustomApplication.INSTANCE.getCountry()) {
            createSellingIsAvailable = CustomApplication.INSTANCE.getCountry()
                    .createSellingIsAvailable();
        }
        final TipsPagerAdapter pagerAdapter = new TipsPagerAdapter(
                getActivity().getApplicationContext(), getActivity().getLayoutInflater(),
                root.findViewById(R.id.tips_container),
                createSellingIsAvailable ? tips : tips_noSell, mWizardType);
        mViewPagerTips.setAdapter(pagerAdapter);

        //Create listener
        final IndicatorsOnPageChangeListener listener = new IndicatorsOnPageChangeListener(
                root.findViewById(R.id.tips_container), (createSellingIsAvailable ? tips.length
                        : tips_noSell.length), true, mOnGotItClickListener, true);
        // The listener receives the page count, the got-it click handler and the wizard type, and
        // must use the same count as the adapter's array.
        listener.setWizardType(mWizardType);
        // The pager starts at the first tip: index 0 in LTR, or the last index in RTL, i.e. 2 with
        // three tips or 1 with two.
        mViewPagerTips.addOnPageChangeListener(listener);

        //Start on the first tip (the last index when right-to-left)
        mViewPagerTips
                .setCurrentItem(CustomApplication.INSTANCE.isRTL().booleanValue() ? (createSellingIsAvailable ? 2
                        : 1)
                    : 0);

        //Show the indicators for the viewpager
        root.findViewById(R.id.viewpager_tips_btn_indicator).setVisibility(View.VISIBLE);

        //Add the listener
        root.findViewById(R.id.tips_got_it).setOnClickListener(mOnNextClickListener);
        ((CustomButton) root.findViewById(R.id.tips_got_it))
                .setText(R.string.STRING_HOME_WIZARD_PAGE_1_BUTTON);

        return root;

    }

    /**
     * Unlike showHomeWizard, the caller picks the layouts and this method reverses mLayoutsID in
     * place for RTL, so a shared array passed in would come back changed.
     */
    private View showMultiWizard(LayoutInflater inflater, ViewGroup container, int[] mLayoutsID) {
        //Create inflate view
        final View root = inflater.inflate(R.layout.tips_with_viewpager_layout, container, false);
        //Set root view background color
        root.setBackgroundColor(0xCC101010);

        //Create viewPager tips
        mViewPagerTips = (ViewPager) root.findViewById(R.id.viewpager_tips);
        mViewPagerTips.setVisibility(View.VISIBLE);

        //If the layout is right-to-left
        if (CustomApplication.INSTANCE.isRTL()) {
            //Reverse arrays because pages are added from right to left
            ArrayUtils.reverse(mLayoutsID);
        }

        //Create adapter for pager
        final TipsPagerAdapter pagerAdapter = new TipsPagerAdapter(getActivity()
                .getApplicationContext(), getActivity().getLayoutInflater(),
                root.findViewById(R.id.tips_container), mLayoutsID, mWizardType);
        mViewPagerTips.setAdapter(pagerAdapter);

        //Create listener
        final IndicatorsOnPageChangeListener listener = new IndicatorsOnPageChangeListener(
                root.findViewById(R.id.tips_container), mLayoutsID.length, true,
                mOnGotItClickListener, true);
        listener.setWizardType(mWizardType);
        // RTL starts at mLayoutsID.length - 1, e.g. index 1 for the two checkout steps, which
        // after reversal is step one.
        mViewPagerTips.addOnPageChangeListener(listener);

        //Start on the first tip (the last index when right-to-left)
        mViewPagerTips.setCurrentItem(CustomApplication.INSTANCE.isRTL().booleanValue() ? mLayoutsID.length - 1
                : 0);

        //Show the indicators for the viewpager
        root.findViewById(R.id.viewpager_tips_btn_indicator).setVisibility(View.VISIBLE);

        //Add the listener
        root.findViewById(R.id.tips_got_it).setOnClickListener(mOnNextClickListener);
        ((CustomButton) root.findViewById(R.id.tips_got_it))
                .setText(R.string.STRING_TRANSACTION_DETAILS_NEXT);

        return root;

    }

    private View showHomeSearchWizard(LayoutInflater inflater, ViewGroup container) {
        //Create inflate view
        final View root = inflater.inflate(R.layout.tips_with_viewpager_layout, container, false);
        //Set root view background color
        root.setBackgroundColor(0xCC101010);

        //Create viewPager tips
        mViewPagerTips = (ViewPager) root.findViewById(R.id.viewpager_tips);
        mViewPagerTips.setVisibility(View.VISIBLE);

        // The SSO tip is added only for a user who is not logged in but already has a customer
        // token; each null check guards the next call.
        boolean isShowCodeSSO = !CustomApplication.INSTANCE.isLoggedIn()
            && null != CustomApplication.INSTANCE.getCustomerUtils()
            && null != CustomApplication.INSTANCE.getCustomerUtils().getToken();

        ArrayList<Integer> tipsList = new ArrayList<Integer>();
        //If the wizard received by parameter is the HOME_SEARCH_WIZARD
        if (WIZARDS_TYPE.HOME_SEARCH_WIZARD == mWizardType) {
            // Search and FAB tips always come first, so the list here holds two or three entries.
            tipsList.add(R.layout.tip_home_search_layout);
            tipsList.add(R.layout.tip_home_fab_layout);
            if (isShowCodeSSO) {
                tipsList.add(R.layout.tip_home_sso_layout);
            }

            //If the layout is right-to-left
            if (CustomApplication.INSTANCE.isRTL()) {
                //Reverse the list because pages are added from right to left
                Collections.reverse(tipsList);
            }
        }

        //Create adapter for pager
        final TipsPagerAdapter pagerAdapter = new TipsPagerAdapter(getActivity()
                .getApplicationContext(), getActivity().getLayoutInflater(),
                root.findViewById(R.id.tips_container),
                ArrayUtils.toPrimitive(tipsList.toArray(new Integer[tipsList.size()])), mWizardType);
        // Covers a response that arrived before this view was built; a later response reaches the
        // adapter through the callback instead.
        if (null != mCMSText) {
            pagerAdapter.setCMSContent(mCMSText);
        }
        mViewPagerTips.setAdapter(pagerAdapter);

        //Create listener
        final IndicatorsOnPageChangeListener listener = new IndicatorsOnPageChangeListener(
                root.findViewById(R.id.tips_container), tipsList.size(), true,
                mOnGotItClickListener, true);
        listener.setWizardType(mWizardType);
        // RTL starts at size - 1, e.g. index 2 when the SSO tip makes three pages.
        mViewPagerTips.addOnPageChangeListener(listener);

        //Start on the first tip (the last index when right-to-left)
        mViewPagerTips.setCurrentItem(CustomApplication.INSTANCE.isRTL().booleanValue() ? tipsList
                .size() - 1 : 0);

        //Show the indicators for the viewpager
        root.findViewById(R.id.viewpager_tips_btn_indicator).setVisibility(View.VISIBLE);

        // With more than one page the button acts as Next and is labelled that way; with a single
        // page it dismisses at once and reads "got it".
        root.findViewById(R.id.tips_got_it)
                .setOnClickListener(
                        tipsList.size() > 1 ? mOnNextClickListener : mOnGotItClickListener);
        ((CustomButton) root.findViewById(R.id.tips_got_it))
                .setText(tipsList.size() > 1 ? R.string.STRING_TRANSACTION_DETAILS_NEXT
                    : R.string.STRING_GOT_IT);

        return root;

    }

}
