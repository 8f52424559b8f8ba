/*
 * Drives the screen where a listing is created or an existing one is edited. A single ListingItem
 * model is handed to every child section and screen under "product_item_key", and each section row
 * shows whether its part of the model is valid, along with a summary. In onCreate the model comes
 * from saved state, from the arguments, from a new empty item, or, when a deep link supplies a
 * sku, from a customer listing request. Once a category is set, onResume fires the option
 * requests. Each success fills the model and counts down mNumberOfPendingRequests, and at zero the
 * rows are enabled and summarized and the expandable child sections are inflated. Children report
 * edits through OnDataFragmentChanged, the next button walks the sections in a fixed order, and
 * pausing during creation may save a draft.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CreateProductConditionsRequest;
import pt.rocket.framework.requests.CreateProductListingDurationRequest;
import pt.rocket.framework.requests.CreateProductPaymentMethodsRequest;
import pt.rocket.framework.requests.CreateProductReturnPoliciesRequest;
import pt.rocket.framework.requests.CreateProductSizesRequest;
import pt.rocket.framework.requests.CustomerListingRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.ListItemWithImageAndNLines;
import pt.rocket.view.createproduct.objects.PhotosItemObject;
import pt.rocket.view.createproduct.objects.PriceQualityObject;
import pt.rocket.view.createproduct.objects.ShippingObject;
import pt.rocket.view.createproduct.utils.DraftProductItemHelper;
import pt.rocket.view.database.CategoriesTableHelper;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.DatasetObject;
import pt.rocket.view.objects.DatasetPaymentObject;
import pt.rocket.view.objects.DatasetReturnPolicyObject;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.objects.Products.SimpleProduct;
import pt.rocket.view.objects.ReturnPolicy;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.DateUtils;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.wizards.WizardFragment;

public class CreateProductFragment extends BaseFragment {

    /**
     * Bottom button. Its text switches between preview and next in setTextButtonNextOrPreview, and
     * a click reaches onClickNextItem through the shared click listener.
     */
    private Button mProductPreviewButton;
    /**
     * Holds every section. It stays invisible until the option requests have loaded, and it is
     * scrolled to the top for the photos and name or to the bottom for the return policy.
     */
    private ScrollView mScrollview;
    //controls number of requests to the api, doesn't allow to fill up views until all requests have returned
    private int mNumberOfPendingRequests = 0;
    /**
     * Lets onPause save a draft and show the saved notice. It is re-armed on each resume and
     * cleared before moving to screens that belong to this flow, so leaving for them does not save
     * a draft.
     */
    public boolean mShowDraftSavedMessage = true;
    /**
     * Set by onErrorEvent. While it is true, later successes show the no-connection info instead
     * of counting down, so the loading state of that batch never ends. It is reset when a new
     * batch of requests starts.
     */
    private boolean mErrorDuringLoadingRequests = false;
    /**
     * True while the listing named by a deep link sku is being fetched. Until the response clears
     * it, onResume and onCreateView skip all setup that needs the model.
     */
    private boolean mComesFromDeepLink = false;
    /**
     * Skips both the end-of-edition dialog on the next back press and the draft save on pause.
     * onBackPressed resets it after every press.
     */
    private boolean mDontDisplayDialog = false;
    /**
     * Passed as the parent of the screens opened from here. It defaults to CREATE_PRODUCT when
     * neither the saved state nor the arguments provide one.
     */
    private FragmentType mParentFragmentType;
    /**
     * Listing tips wizard, shown after a delay. onPause dismisses it, removes it from the child
     * manager and drops the reference, so a new one is built on the next resume.
     */
    private WizardFragment mWizardFragment;

    //begin views' properties
    private EditText mProductNameEditTextView;
    private ImageView mProductNameItemImageView;
    private ListItemDetailsView mProductListingDurationView;
    private ListItemDetailsView mProductCategoryItemDetailsView;
    private ListItemDetailsView mProductItemDetailsView;
    private ListItemDetailsView mPriceQuantityDetailsView;
    private ListItemDetailsView mPaymentItemDetailsView;
    private ListItemDetailsView mShippingItemDetailsView;
    private ListItemDetailsView mReturnPolicyDetailsView;

    /**
     * Always false. It is forwarded to the child sections under "from_edit".
     */
    private final boolean mIsEditing = false;
    //end views' properties


    private ListingItem mProductItem;

    //data binder between child fragments and parent
    private final OnDataFragmentChanged mOnDataFragmentChanged = new OnDataFragmentChanged() {
        // Used by the listing duration and price/quantity sections. Any change there re-validates
        // every row and refreshes the summaries and the button text.
        @Override
        public void onDataChanged() {

            setupValidItemsAndSummaries();

        }

    };
    /**
     * Listener for the return policy section. It runs the same refresh, then tracks the selected
     * days option and each selected refund option.
     */
    private final OnDataFragmentChanged mOnDataReturnPolicyFragChanged = new OnDataFragmentChanged(){
        @Override
        public void onDataChanged() {
            setupValidItemsAndSummaries();
            trackingReturnPolicy();
        }
    };

    /**
     * Listener for the payment section. Shipping is enabled only while the payment part validates;
     * this is set before tracking and before the full re-validation, which may then mark or
     * disable the shipping row again.
     */
    private final OnDataFragmentChanged mOnDataPaymentFragmentChanged = new OnDataFragmentChanged() {
        @Override
        public void onDataChanged() {
            //enables/disables shipping, depending on the payment being valid
            mShippingItemDetailsView.enable(mProductItem.getPaymentObject().validate());
            trackPayments();
            setupValidItemsAndSummaries();
        }
    };
    /**
     * When true, onCreateView shows the sections at once instead of waiting for the requests. It
     * is set by the next button, cleared when the category changes and kept across recreation
     * through the saved state.
     */
    private boolean mValidateItemsWhenResuming;


    /**
     * No request has been made yet, so items are not validated on the first resume.
     */
    public CreateProductFragment(){
        super(R.string.STRING_LISTING_CREATION, null, false);
        mValidateItemsWhenResuming = false;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CREATE_PRODUCT;
    }
    
    /**
     * Chooses where the model comes from. Saved state wins and returns early, which skips the
     * parent default and the screen tracking. A "sku" argument starts the customer listing request
     * with the loading view and leaves mProductItem unset until the response arrives. A passed
     * item that is not a draft is an existing listing: it is converted for editing and one payment
     * methods request is counted. In every other case with arguments, a fresh item stamped with
     * the current date and time is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time that trackListingCreation later sends as the load timing of the screen.
        mBeginRequestMillis = System.currentTimeMillis();
        if (savedInstanceState != null && savedInstanceState.containsKey("product_item_key")) {
            mProductItem = savedInstanceState.getParcelable("product_item_key");
            mValidateItemsWhenResuming = savedInstanceState.getBoolean("validate_items_when_resuming", false);
            mParentFragmentType = (FragmentType) savedInstanceState.getSerializable("NavDrawerFragment");
            return;
        } else {
            Bundle args = getArguments();
            if (args!= null && args.containsKey("sku")) {
                mComesFromDeepLink = true;
                // The response arrives in onSuccessEvent as GET_CUSTOMER_LISTING_EVENT, which
                // converts the listing and finishes the setup for editing.
                RequestManager.newRequest(new CustomerListingRequest()).setParameters(args).setCallback(mResponseCallback).execute();
                getBaseActivity().showLoading();
            }else if (args != null) {

                if (args.containsKey("product_item_key")) {
                    mProductItem = args.getParcelable("product_item_key");
                    if(mProductItem != null && !mProductItem.isProductADraft()) {
                        // Marked as an edit, so the creation-only rules (draft saving, editable
                        // payment and shipping rows) are off for this item.
                        mProductItem.setDuringProductCreationProcess(false);
                        setProductForEdition();

                        //user wants to edit an existing listing
                        Bundle bundle = new Bundle();
                        bundle.putString("attribute_set", mProductItem.getType().getId());
                        // Counts the one payment methods request made here, so hideLoading can
                        // bring the count to zero when its response arrives.
                        mNumberOfPendingRequests = 1;
                        RequestManager.newRequest(new CreateProductPaymentMethodsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    }
                    mParentFragmentType = (FragmentType) args.getSerializable("NavDrawerFragment");
                }
                if (null == mProductItem) {
                    mProductItem = new ListingItem();
                    mProductItem.setCreationDate(DateUtils.getDateTime());
                    // Written back into the arguments, so a later read of them finds this item.
                    args.putParcelable("product_item_key", mProductItem);
                }
            }
        }

        if(null == mParentFragmentType){
            mParentFragmentType = FragmentType.CREATE_PRODUCT;
        }

        if (!mComesFromDeepLink) {
            // An item that is not in creation, such as an edited listing, counts as having its
            // category just chosen, so the first onResume fires the option requests.
            if(! mProductItem.isDuringProductCreationProcess()) {
                mProductItem.setCategoryWasSelected(true);
            }

            // Screen and start events are sent only when the model is already known; the deep link
            // path has no item at this point.
            Bundle tracking = new Bundle();
            tracking.putString("screen_name", "Listing Main");
            tracking.putParcelable("listing_product_obj", mProductItem);
            TrackingManager.trackScreen(TrackingManager.TrackingScreen.LISTING_CREATION,tracking);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_STARTED, new Bundle());
        }

    }

    /**
     * Skipped entirely while a deep-linked listing is loading; the success handler calls it again
     * once the model exists. Otherwise it rebinds the rows, fires the option requests after a
     * category choice, sets up row states and child sections, and may show the tips wizard.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!mComesFromDeepLink) {
            // Pan mode keeps the focused field in view without resizing the layout. onPause
            // switches back to keeping the keyboard hidden.
            getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Re-armed on every return, since moving to a sub screen of this flow cleared it.
            mShowDraftSavedMessage = true;

            setListItemDetails();
            //We check if we should perform API requests every time we enter this fragment in case the user selected a category
            if (mProductItem.getCategory() != null && mProductItem.isCategoryWasSelected()) {
                // Posted so that the requests start after the current UI work, once the rows set
                // up below are in place.
                mProductPreviewButton.post(new Runnable() {
                    @Override
                    public void run() {
                        performCreateProductApiRequests();
                    }
                });
            }

            // Cleared so the requests run only on the first resume after a category choice, not on
            // every return to this screen.
            mProductItem.setCategoryWasSelected(false);

            hideInnerFragments();
            // Child sections restored by the fragment manager under their tags did not get the
            // setter calls made in inflateNestedListItemFragments, so the listeners are attached
            // again on each resume.
            setInnerFragOnChangeDataListners();

            validateProductIsBeingCreated();

            checkIfProductIsDraft();

            showInitialWizard();

            // A "from_nav_drawer" value of true hides the action bar back button. A missing key,
            // or false, keeps it shown.
            Bundle args = getArguments();
            boolean isActionBarBackButtonEnable = true;
            if (args != null && args.containsKey("from_nav_drawer")) {
                isActionBarBackButtonEnable = !args.getBoolean("from_nav_drawer", true);
            }
            getBaseActivity().enableActionBarBackButton(isActionBarBackButtonEnable);

            setTextButtonNextOrPreview();
        }
    }

    /**
     * The wizard is removed with state loss allowed, so committing the transaction does not throw
     * if the state was already saved.
     */
    @Override
    public void onPause() {
        if (null != mWizardFragment) {
            mWizardFragment.dismiss();

            FragmentManager childFragMan = getChildFragmentManager();
            FragmentTransaction ft = childFragMan.beginTransaction();
            ft.detach(mWizardFragment);
            ft.remove(mWizardFragment);
            ft.commitAllowingStateLoss();

            mWizardFragment = null;
        }


        // A draft is saved only during creation, only once something was entered, not once the
        // listing was submitted (the success screen sets mDontDisplayDialog), and only when
        // pausing is not caused by leaving for an external component or for a sub screen of this
        // flow.
        if (mShowDraftSavedMessage && !mDontDisplayDialog && !CustomApplication.INSTANCE.isExecutingExternalComponent() && productCreationStarted() && mProductItem.isDuringProductCreationProcess()) {
            DraftProductItemHelper.saveDraft(mProductItem);
            //show draft saved advice
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_DRAFT_SAVED), false);
        }
        // Keeps the keyboard hidden while other screens are shown, undoing the pan mode set in
        // onResume.
        getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        hideKeyboard();
        super.onPause();
    }

    /**
     * Turns on the action bar title when the activity has a support action bar, then shows the
     * scroll view and the button.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null != getBaseActivity().getSupportActionBar()) {
            getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        mScrollview.setVisibility(View.VISIBLE);
        mProductPreviewButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only the button, the photos note and the scroll view are bound here. The section rows
        // are looked up later by setListItemDetails through getView.
        View view = inflater.inflate(R.layout.create_product_fragment_layout, container, false);

        mProductPreviewButton = (Button) view.findViewById(R.id.preview_button);
        mProductPreviewButton.setOnClickListener(mOnClickListener);

        TextView missingText = (TextView) view.findViewById(R.id.text_upload_photos_missing);
        // Dark grey until validateMandatoryItems turns it red for missing photos.
        missingText.setTextColor(0xFF313131);
        // The layout text is used as a format pattern, filled with the country's minimum photo
        // count.
        missingText.setText(String.format(missingText.getText().toString(), CustomApplication.INSTANCE.getCountry().getCreateProductMinPhotos()));

        mScrollview = (ScrollView) view.findViewById(R.id.scrollview);
        // Hidden until onLoadingDisappears shows them, unless the user already pressed next.
        if (!mValidateItemsWhenResuming) {
            mScrollview.setVisibility(View.INVISIBLE);
            mProductPreviewButton.setVisibility(View.INVISIBLE);
        }

        if (! mComesFromDeepLink) {
            // The photos section needs the model, which a deep link has only once its request
            // returns; onSuccessEvent inflates the section then.
            inflateCreateProdPhotosFrag();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The parent fragment type is saved here, since onCreate reads it back from the saved
        // state.
        outState.putParcelable("product_item_key", mProductItem);
        outState.putSerializable("NavDrawerFragment", mParentFragmentType);
        outState.putBoolean("validate_items_when_resuming", mValidateItemsWhenResuming);
        super.onSaveInstanceState(outState);
    }

    /**
     * Forwards the result to every non-null child fragment after a 500 ms delay. Nothing is
     * forwarded if the scroll view was never created.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mScrollview != null) {
            mScrollview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<Fragment> list = getChildFragmentManager().getFragments();

                    if (list != null) {
                        for (Fragment frag : list) {
                            if (frag != null) {
                                frag.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * If the user is currently editing a listing, asks if he wants to stop editing
     * @return true if back button consumed
     */
    @Override
    public boolean onBackPressed() {

        // The dialog applies only to editing. During creation, or when suppressed, the base class
        // handles back.
        boolean backPressed;
        if (null != mProductItem && !mProductItem.isDuringProductCreationProcess() && !mDontDisplayDialog) {

            new AlertDialog.Builder(getBaseActivity()).setMessage(R.string.STRING_END_EDITION_PROCESS)
                    .setPositiveButton(R.string.STRING_YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Yes leaves without the draft notice and goes back through the
                            // controller. No closes the dialog, and the press stays consumed.
                            mShowDraftSavedMessage = false;
                            FragmentController.getInstance().fragmentBackPressed(getBaseActivity());
                        }
                    }).setNegativeButton(R.string.STRING_NO, null).create().show();


            backPressed = true;
        } else {
            backPressed = super.onBackPressed();
        }

        // The suppression covers exactly one back press.
        mDontDisplayDialog = false;
        return backPressed;
    }

    /**
     * Sets whether the draft saved message is shown when this fragment is paused
     *
     * @param state
     */
    public void setShowDraftSavedMessage(boolean state) {
        mShowDraftSavedMessage = state;
    }

    //when set, the end of edition dialog isn't shown on the next back press
    public void setDontDisplayDialog(boolean dontDisplayDialog) {
        this.mDontDisplayDialog = dontDisplayDialog;
    }

    public boolean getDontDisplayDialog(){
        return mDontDisplayDialog;
    }

    /**
     * Sets the button text to Preview when the product is valid, otherwise to Next
     */
    private void setTextButtonNextOrPreview(){
        if(mProductItem.validate()){
            mProductPreviewButton.setText(R.string.STRING_CREATE_PRODUCT_PREVIEW_BUTTON);
        } else {
            mProductPreviewButton.setText(R.string.STRING_TRANSACTION_DETAILS_NEXT);
        }
    }

    /**
     * A draft already holds its options, so its sections are inflated right away without waiting
     * for requests. Any item in creation, draft or not, shows the scroll view and button at once.
     */
    private void checkIfProductIsDraft() {
        if (mProductItem.isProductADraft()) {
            inflateNestedListItemFragments();
        }

        if (mProductItem.isDuringProductCreationProcess()) {
            mScrollview.setVisibility(View.VISIBLE);
            mProductPreviewButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listing duration is only shown when editing a listing; when editing,
     * category, payment and shipping are disabled
     */
    private void validateProductIsBeingCreated() {
        if (mProductItem.isDuringProductCreationProcess()) {
            mProductListingDurationView.getListItemWithImageAndNLines().setVisibility(View.GONE);
        } else {
            mProductListingDurationView.getListItemWithImageAndNLines().setVisibility(View.VISIBLE);
        }

        if (!mProductItem.isDuringProductCreationProcess()) {
            mProductCategoryItemDetailsView.disable();
        }


        if (!mProductItem.isDuringProductCreationProcess()) {
            mPaymentItemDetailsView.disable();
            mShippingItemDetailsView.disable();
        }

    }

    /**
     * Hide all inner fragments that serve as child fragments in this fragment, using tags
     */
    private void hideInnerFragments() {

        // Views are set to GONE without the height animation. Sections that have no view yet are
        // skipped.
        String[] tags = {"create_product_duration_list_frag", "create_product_payment_list_frag", "create_product_price_quantity_list_frag", "create_product_return_policy_list_frag"};

        for (String tag : tags) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);

            if (null != fragment && null != fragment.getView()) {
                fragment.getView().setVisibility(View.GONE);
            }
        }
    }

    private void inflateCreateProdPhotosFrag() {
        // Added only once; a photos section the fragment manager already has under the tag is
        // kept.
        if (null == getChildFragmentManager().findFragmentByTag("photos_frag")) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("product_item_key", mProductItem);
            BaseFragment createProdPhotosFrag = ScreenManager.createFragment(FragmentType.CREATE_PRODUCT_PHOTOS, bundle);
            FragmentManager childFragMan = getChildFragmentManager();
            FragmentTransaction ft = childFragMan.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.fragment_create_product_photos, createProdPhotosFrag, "photos_frag").commitAllowingStateLoss();
        }
    }

    /**
     * Builds the four expandable sections in one transaction, each bound to its change listener,
     * and hides them so they open only on tap. Sections already under the same tags are replaced,
     * so the new ones receive the freshly loaded options in the model.
     */
    private void inflateNestedListItemFragments() {

        Bundle bundle = new Bundle();
        bundle.putParcelable("product_item_key", mProductItem);
        bundle.putBoolean("from_edit", mIsEditing);

        CreateProductDurationFragment durationFarg = CreateProductDurationFragment.getInstance(bundle);
        durationFarg.setOnDataFragmentChanged(mOnDataFragmentChanged);

        CreateProductPaymentFragment paymentFragment = CreateProductPaymentFragment.getInstance(bundle);
        paymentFragment.setOnDataFragmentChanged(mOnDataPaymentFragmentChanged);

        CreateProductPriceQuantitySizeFragment priceQuantity = CreateProductPriceQuantitySizeFragment.getInstance(bundle);
        priceQuantity.setOnDataFragmentChanged(mOnDataFragmentChanged);

        CreateProductReturnPolicyFragment creatProdRetPolicyFrag = CreateProductReturnPolicyFragment.getInstance(bundle);
        creatProdRetPolicyFrag.setOnDataFragmentChanged(mOnDataReturnPolicyFragChanged);

        FragmentManager childFragMan = getChildFragmentManager();

        FragmentTransaction ft = childFragMan.beginTransaction();
        ft.replace(R.id.fragment_create_product_listing_duration, durationFarg, "create_product_duration_list_frag")
                .replace(R.id.fragment_create_product_listing_payment, paymentFragment, "create_product_payment_list_frag")
                .replace(R.id.fragment_create_product_listing_price_quantity, priceQuantity, "create_product_price_quantity_list_frag")
                .replace(R.id.fragment_create_product_listing_return_policy, creatProdRetPolicyFrag, "create_product_return_policy_list_frag")
                .hide(durationFarg).hide(paymentFragment).hide(priceQuantity).hide(creatProdRetPolicyFrag).commitAllowingStateLoss();

    }

    /**
     * Reconnects each existing child section to its listener by tag; the payment section gets the
     * listener that also controls shipping, and the return policy section the one that also
     * tracks.
     */
    private void setInnerFragOnChangeDataListners() {

        //listener for ListingDuration

        CreateProductDurationFragment durationFarg = (CreateProductDurationFragment) getChildFragmentManager().findFragmentByTag("create_product_duration_list_frag");
        if (null != durationFarg) {
            durationFarg.setOnDataFragmentChanged(mOnDataFragmentChanged);
        }

        CreateProductPaymentFragment paymentFragment = (CreateProductPaymentFragment) getChildFragmentManager().findFragmentByTag("create_product_payment_list_frag");
        if (null != paymentFragment) {
            paymentFragment.setOnDataFragmentChanged(mOnDataPaymentFragmentChanged);
        }

        CreateProductPriceQuantitySizeFragment priceQuantity = (CreateProductPriceQuantitySizeFragment) getChildFragmentManager().findFragmentByTag("create_product_price_quantity_list_frag");
        if (null != priceQuantity) {
            priceQuantity.setOnDataFragmentChanged(mOnDataFragmentChanged);
        }

        CreateProductReturnPolicyFragment creatProdRetPolicyFrag = (CreateProductReturnPolicyFragment) getChildFragmentManager().findFragmentByTag("create_product_return_policy_list_frag");
        if (null != creatProdRetPolicyFrag) {
            creatProdRetPolicyFrag.setOnDataFragmentChanged(mOnDataReturnPolicyFragChanged);
        }

    }

    /**
     * Callback a child section uses to tell this fragment that the shared model changed.
     */
    public interface OnDataFragmentChanged {
        public void onDataChanged();
    }

    //handles onClick for CreateListingItems
    final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        // A section row opens or toggles its section; the bottom button validates.
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.product_category_details || view.getId() == R.id.product_listing_duration
                    || view.getId() == R.id.product_item_details || view.getId() == R.id.product_pricequantity_details
                    || view.getId() == R.id.product_payment_details || view.getId() == R.id.product_shipping_details
                    || view.getId() == R.id.product_item_return_policy) {
                onClickMandatoryItemGroups(view);
            } else if (view.getId() == R.id.preview_button) {
                onClickNextItem();
            }

            // Category, item details and shipping open separate screens of this flow, so the draft
            // save on pause is turned off for that departure.
            if (view.getId() == R.id.product_category_details || view.getId() == R.id.product_item_details || view.getId() == R.id.product_shipping_details) {
                mShowDraftSavedMessage = false;
            }
        }
    };

    //a product creation / edition is considered started if there is a Name, a Photo or a Category
    private boolean productCreationStarted() {
        // Example: an item with no name, no photos and no category is not started, while a single
        // photo is enough. A null model counts as not started.
        return (null != mProductItem &&
                (!TextUtils.isEmpty(mProductItem.getName())
                        || !mProductItem.getPhotosItemObject().getPhotoItems().isEmpty() || mProductItem.getCategory() != null));
    }

    /**
     * Each one of the following requests provides options to fill a different section in this fragment.
     * When editing, the requests are chained one after the other.
     */
    private void performCreateProductApiRequests() {

        // Cleared so that this batch can count down again after an earlier failure.
        mErrorDuringLoadingRequests = false;
        getBaseActivity().showLoading();

        Bundle bundle = new Bundle();
        bundle.putString("attribute_set", mProductItem.getType().getId());

        // Creation asks for all five option sets at once. The counter equals the number of
        // requests, so the last response to arrive ends the loading.
        if (mProductItem.isDuringProductCreationProcess()) {
            //request counter
            mNumberOfPendingRequests = 5;

            RequestManager.newRequest(new CreateProductPaymentMethodsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
            RequestManager.newRequest(new CreateProductSizesRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
            RequestManager.newRequest(new CreateProductListingDurationRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
            RequestManager.newRequest(new CreateProductConditionsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
            // Return policies take no attribute set parameter.
            RequestManager.newRequest(new CreateProductReturnPoliciesRequest()).setCallback(mResponseCallback).execute();
        } else {
            //request counter
            mNumberOfPendingRequests = 3;
            //duration depends on conditions, return policies depend on duration
            BaseRequest requestCondition = RequestManager.newRequest(new CreateProductConditionsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
            // Each dependent request carries the MD5 of the request it waits on.
            BaseRequest requestDuration = RequestManager.newRequest(new CreateProductListingDurationRequest()).setParameters(bundle).setCallback(mResponseCallback).setMD5DependentRequest(requestCondition.getMD5()).execute();
            RequestManager.newRequest(new CreateProductReturnPoliciesRequest()).setCallback(mResponseCallback).setMD5DependentRequest(requestDuration.getMD5()).execute();
        }
    }

    // *** VIEW - PRODUCT DETAILS  ("upper section")
    private void setupProductSummaryViews(View view) {
        mProductNameEditTextView = (EditText) view.findViewById(R.id.product_name);
        mProductNameItemImageView = (ImageView) view.findViewById(R.id.product_name_imageview);

        fillProductSummaryViews();
    }

    /**
     * Each text change writes the name into the model and updates the name icon. Losing focus
     * hides the keyboard and sends the name to tracking. The watcher is added on every call, and
     * setListItemDetails calls this on each resume.
     */
    private void fillProductSummaryViews() {
        mProductNameEditTextView.setText(mProductItem.getName());

        mProductNameEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mProductItem.setName(editable.toString());
                validateItemNameView();
            }
        });
        mProductNameEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                    trackingListingName(mProductItem.getName());
                }
            }
        });

    }
    //end views

    // *** VIEW - PRODUCT DETAILS
    //instantiate views var; add listeners; show/hide details related with category selected
    private void setListItemDetails() {
        // The rows are bound anew on each resume, with the enabled state driven by whether a
        // category is chosen. Without a category only the category row can be used.
        final View view = getView();

        setupProductSummaryViews(view);

        instantiateItemDetailsViews(view);

        if (null == mProductItem.getCategory()) {
            disableDetailsCategoryDependants();
        } else {
            enableDetailsCategoryDependants();

            setupValidItemsAndSummaries();
        }

        validateItemNameView();
    }

    /** begin methods used only in setListItemDetails() **/
    //disable details related with category
    private void disableDetailsCategoryDependants() {
        // The category row stays enabled so that a category can be chosen; validate only dims its
        // icon when it is invalid.
        mProductCategoryItemDetailsView.validate(mProductItem.validateCategory());
        mProductListingDurationView.disable();
        mProductItemDetailsView.disable();
        mPriceQuantityDetailsView.disable();
        mPaymentItemDetailsView.disable();
        mShippingItemDetailsView.disable();
        mReturnPolicyDetailsView.disable();
    }

    /**
     * Shipping is left out here. Its state depends on the payment part and is set by the
     * validation methods and the payment listener.
     */
    private void enableDetailsCategoryDependants() {
        mProductCategoryItemDetailsView.enable();
        mProductListingDurationView.enable();
        mProductItemDetailsView.enable();
        mPriceQuantityDetailsView.enable();
        mPaymentItemDetailsView.enable();
        mReturnPolicyDetailsView.enable();
    }

    /**
     * Single refresh point used by the listeners, by resume and by the end of loading. It sets the
     * row states for the current mode, then the name icon, the summaries and the button text.
     * Summaries run last and may disable the payment and shipping rows when they carry labels.
     */
    private void setupValidItemsAndSummaries() {
        if (mProductItem.isDuringProductCreationProcess()) { //enable all if we are during creation process
            setupItmDetailsViewWhenCreatProd();
        } else {
            setupItmDetailViewsWhenEditProd();
        }

        validateItemNameView();

        setupSummariesDetailsViews();
        setTextButtonNextOrPreview();
    }

    //validate all items of details View, based on what's already set on parent object
    private void setupItmDetailsViewWhenCreatProd() {
        mProductListingDurationView.validate(mProductItem.validateListingDuration());
        mProductCategoryItemDetailsView.validate(mProductItem.validateCategory());
        mProductItemDetailsView.validate(mProductItem.getItemDetailsObject().validate());
        mPriceQuantityDetailsView.validate(mProductItem.validatePriceQualityObjects());
        mPaymentItemDetailsView.validate(mProductItem.getPaymentObject().validate());
        // Shipping needs a valid payment. When the payment is invalid, the shipping row is
        // disabled instead of only marked.
        if (mProductItem.getPaymentObject().validate()) {
            mShippingItemDetailsView.validate(mProductItem.getShippingObject().validate());
        } else { // disable the shipping tab because the payment isn't valid
            mShippingItemDetailsView.disable();
        }

        mReturnPolicyDetailsView.validate(mProductItem.getReturnPolicyObject().validate());
    }

    /**
     * The same 0.35 alpha used for disabled rows marks a missing or empty name.
     */
    private void validateItemNameView() {
        if (TextUtils.isEmpty(mProductItem.getName()))
            ViewHelper.setAlpha(mProductNameItemImageView, 0.35f);
        else
            ViewHelper.setAlpha(mProductNameItemImageView, 1f);
    }

    /**
     * When editing, the duration, payment and shipping rows are left as set elsewhere, and the
     * category row is always disabled.
     */
    private void setupItmDetailViewsWhenEditProd() {
        mProductItemDetailsView.validate(mProductItem.getItemDetailsObject().validate());

        //enable only if price was added by user
        mPriceQuantityDetailsView.validate(mProductItem.validatePriceQualityObjects());
        mProductCategoryItemDetailsView.disable();

        mReturnPolicyDetailsView.validate(mProductItem.getReturnPolicyObject().validate());

    }

    //set summary from each section once info is changed
    private void setupSummariesDetailsViews() {
        // An empty summary is shown when no category is set.
        mProductCategoryItemDetailsView.setSummary(mProductItem.getCategory() != null ? mProductItem.getCategory().getName() : "");

        if (mProductItem.getListingDuration() != null)
            mProductListingDurationView.setSummary(mProductItem.getListingDuration().toString());
        else
            mProductListingDurationView.setSummary("");


        // Example: description "Red shirt" with brand "BrandX" gives "Red shirt - BrandX", and
        // with no brand it gives just "Red shirt". A null brand is treated as empty, while the
        // description is used without a null check.
        String listingItemDescription = mProductItem.getItemDetailsObject().getDescription();
        String listingItemBrand = (mProductItem.getItemDetailsObject().getBrand() == null) ? "" : mProductItem.getItemDetailsObject().getBrand();
        String separator = "";
        if (!listingItemDescription.isEmpty() && !listingItemBrand.isEmpty()) {
            separator = " - ";
        }
        String summary = listingItemDescription + separator + listingItemBrand;
        //the description alone is checked against the country limits
        if ((listingItemDescription.length() < CustomApplication.INSTANCE.getCountry().getCreateProductDescrMinChars()) ||
                (listingItemDescription.length() > CustomApplication.INSTANCE.getCountry().getCreateProductDescrMaxChars())) {
            // Example: with a country minimum of 20 characters, a 12-character description shows
            // the whole summary in red, even when a brand follows.
            mProductItemDetailsView.setSummaryWithColor(summary, R.color.red);
        } else {
            mProductItemDetailsView.setSummary(summary);
        }

        mPriceQuantityDetailsView.setSummary(mProductItem.getPriceQualityObjectsDescription());//summary = QuantityDescription

        // An empty payment label shows the description of the chosen options. A label, which
        // setProductForEdition and the payment response set for an edited listing, is shown as it
        // is and locks the row.
        if (mProductItem.getPaymentLabel().isEmpty()) {
            mPaymentItemDetailsView.setSummary(mProductItem.getPaymentObject().getDescription());
        } else {
            //when editing all payments are disabled by default
            mPaymentItemDetailsView.setSummary(mProductItem.getPaymentLabel());
            mPaymentItemDetailsView.disable();
        }

        // The shipping row follows the same rule as payment: a label wins and disables the row.
        if (mProductItem.getShippingLabel().isEmpty()) {
            mShippingItemDetailsView.setSummary(mProductItem.getShippingObject().getDescription());
        } else {
            mShippingItemDetailsView.setSummary(mProductItem.getShippingLabel());
            mShippingItemDetailsView.disable();
        }

        mReturnPolicyDetailsView.setSummary(mProductItem.getReturnPolicyObject().getDescription());
    }

    //binds layout views with their custom implementation
    //sets listeners and summary fields
    private void instantiateItemDetailsViews(View view) {
        // Every row gets the shared click listener, which tells the rows apart by view id.
        mProductListingDurationView = setListItemDetailsView(view.findViewById(R.id.product_listing_duration));
        mProductCategoryItemDetailsView = setListItemDetailsView(view.findViewById(R.id.product_category_details));
        mProductItemDetailsView = setListItemDetailsView(view.findViewById(R.id.product_item_details));
        mPriceQuantityDetailsView = setListItemDetailsView(view.findViewById(R.id.product_pricequantity_details));
        mPaymentItemDetailsView = setListItemDetailsView(view.findViewById(R.id.product_payment_details));
        mShippingItemDetailsView = setListItemDetailsView(view.findViewById(R.id.product_shipping_details));
        mReturnPolicyDetailsView = setListItemDetailsView(view.findViewById(R.id.product_item_return_policy));
    }


    /**
     * The view must be a ListItemWithImageAndNLines, or the cast fails.
     */
    private ListItemDetailsView setListItemDetailsView(View view) {

        ListItemDetailsView listItemDetailsView = new ListItemDetailsView((ListItemWithImageAndNLines) view);
        view.setOnClickListener(mOnClickListener);

        return listItemDetailsView;
    }


    /**
     * Opens the section of the clicked item.
     * When a category is already selected, a dialog warns the user that the current
     * category will be lost in case the user selects a new one.
     **/

    private void onClickMandatoryItemGroups(View view) {
        onClickMandatoryItemGroups(view, false);
    }

    /**
     * When forceShowOrCreateList is true, an already open section stays open instead of
     * collapsing. validateMandatoryItems passes true so that the failing section is shown.
     */
    private void onClickMandatoryItemGroups(View view, boolean forceShowOrCreateList) {
        Bundle bundle = new Bundle();

        bundle.putParcelable("product_item_key", mProductItem);

        if (view.getId() == R.id.product_category_details) {
            // With no category yet, the picker opens directly. With one, a confirmation dialog
            // comes first, because changing the category resets the item. The dialog is skipped
            // when the UI is not active.
            if (mProductItem.getCategory() == null) {
                openCategoriesFragment();
            } else if (isFragmentUIActive()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                builder.setMessage(R.string.STRING_CREATE_PRODUCT_CHANGING_CATEGORY).setPositiveButton(R.string.STRING_YES, mOnClickDialogCategoryChanging).setNegativeButton(R.string.STRING_NO, null);

                // create alert dialog
                AlertDialog alertDialog = builder.create();

                // show it
                alertDialog.show();
            }
        } else if (view.getId() == R.id.product_listing_duration) {
            onClickListItem("create_product_duration_list_frag", forceShowOrCreateList);
        } else if (view.getId() == R.id.product_item_return_policy) {
            onClickListItem("create_product_return_policy_list_frag", forceShowOrCreateList);
        } else if (view.getId() == R.id.product_item_details) {
            // Item details open as a separate screen that receives the model in the bundle.
            ScreenManager.newScreen(FragmentType.CREATE_PRODUCT_ITEM_DETAILS).setParent(mParentFragmentType).setParameters(bundle).show(getBaseActivity());
        } else if (view.getId() == R.id.product_pricequantity_details) {
            onClickListItem("create_product_price_quantity_list_frag", forceShowOrCreateList);
        } else if (view.getId() == R.id.product_payment_details) {
            onClickListItem("create_product_payment_list_frag", forceShowOrCreateList);
        } else if (view.getId() == R.id.product_shipping_details) {
            // Shipping needs prices that pass validateHighPrices and a logged-in user. When logged
            // out, the registration step support is given the shipping screen and bundle as the
            // next step, so that after login the flow can continue to shipping.
            if (mProductItem.validateHighPrices()) {
                if (CustomApplication.INSTANCE.isLoggedIn()) {

                    ScreenManager.newScreen(FragmentType.CREATE_PRODUCT_SHIPPING).setParent(mParentFragmentType).setParameters(bundle).addToBackstack().show(getBaseActivity());
                } else {
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_CREATE_PRODUCT_SHIPPING_DETAILS_LOGIN_REQUIRED), false);
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT_SHIPPING);
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
                    ScreenManager.newScreen(FragmentType.LOGIN).setParent(mParentFragmentType).setParameters(bundle).show(getBaseActivity());
                }
            } else {
                // The price message is formatted with a fixed amount string.
                getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_CREATE_PRODUCT_TOO_HIGH_PRICE), "10.000.000"), true);
            }
        }
    }

    /**
     * dialog listener for {@link pt.rocket.view.fragments.CreateProductFragment#onClickMandatoryItemGroups(android.view.View)}
     */
    final DialogInterface.OnClickListener mOnClickDialogCategoryChanging = new DialogInterface.OnClickListener() {
        // Saves the current item as a draft, then starts a new item that keeps only the name, the
        // creation date and the same photos object. All data that depends on the category is
        // dropped before the picker opens.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PhotosItemObject mediaInfoToReplicate = mProductItem.getPhotosItemObject();
            String itemName = mProductItem.getName();
            Date creationDate = mProductItem.getCreationDate();

            DraftProductItemHelper.saveDraft(mProductItem);

            mProductItem = new ListingItem();
            mProductItem.setName(itemName);
            mProductItem.setCreationDate(creationDate);
            mProductItem.setPhotosItemObject(mediaInfoToReplicate);

            // The next resume waits for the requests again before showing the sections.
            mValidateItemsWhenResuming = false;

            openCategoriesFragment();
        }
    };

    /**
     * The category picker gets the model with next_step set. Each opening gets a unique screen id
     * and is added to the back stack.
     */
    private void openCategoriesFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("next_step", true);
        bundle.putParcelable("product_item_key", mProductItem);
        bundle.putInt("categories_type", 1);
        ScreenManager.newScreen(FragmentType.CREATE_PRODUCT_CATEGORIES).setParameters(bundle).addToBackstack().setUniqueID().show(getBaseActivity());
    }

    //expands/collapses fragments from nested fields
    private void onClickListItem(final String tag, boolean forceShowOrCreateList) {
        // Toggles a section: a visible one collapses, otherwise it expands, and with force set it
        // always expands. Sections not yet inflated, or without a view, are ignored.
        Fragment frag = getChildFragmentManager().findFragmentByTag(tag);

        if (null != frag && null != frag.getView()) {
            if (frag.getView().getVisibility() == View.VISIBLE && !forceShowOrCreateList)
                hideFragment(frag);
            else
                showFragment(frag);
        }
    }

    /**
     * Animate and then show Fragment
     *
     * @param frag
     */
    private void showFragment(Fragment frag) {
        showOrHideFragment(frag, true);
    }

    /**
     * Animate and the hide Fragment
     *
     * @param frag
     */
    private void hideFragment(Fragment frag) {
        if (null != frag) {
            showOrHideFragment(frag, false);
        }
    }

    /**
     * Measures the section with unspecified specs to get its full height, then animates the layout
     * height between 0 and that value. For a ListView section the parent is resized, while the
     * list itself is the view measured and shown or hidden.
     */
    private void showOrHideFragment(final Fragment frag, final boolean show) {

        final View target = (frag.getView() instanceof ListView) ? (View) frag.getView().getParent() : frag.getView();
        final View newView = frag.getView();
        // Made visible first so that it can be measured and seen growing; hiding sets it to GONE
        // only when the animation ends.
        newView.setVisibility(View.VISIBLE);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        newView.measure(widthSpec, heightSpec);

        int mAnimatedHeight = newView.getMeasuredHeight();

        // The duration in ms is the height divided by 1.5. Example: a measured height of 300 px
        // gives 200 ms, animating from 0 to 300 when showing and from 300 to 0 when hiding.
        int time = (int) (mAnimatedHeight / 1.5f);

        // Grows from 0 when showing, shrinks to 0 when hiding
        int initialHeight = show ? 0 : mAnimatedHeight;
        int height = show ? mAnimatedHeight : 0;

        // Create a ValueAnimator with dynamic values from initial height to the
        // final height
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialHeight, height);
        // The height is set on the target on every tick and a layout is requested, so the rows
        // below move with it.
        valueAnimator.setInterpolator(new FastOutLinearInInterpolator());
        valueAnimator.setDuration(time);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Change view height every animation tick
                target.getLayoutParams().height = ((Integer) animation
                        .getAnimatedValue());
                target.requestLayout();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    newView.setVisibility(View.GONE);
                } else {
                    //scroll to bottom when the return policy section is shown
                    if (frag.getTag().equals("create_product_return_policy_list_frag")) {
                        //use Handler for code to execute asynchronously (after current UI thread task is completed)
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollview.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
                // Return views to initial params to wrap content because of resized height for animation durations
                target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        valueAnimator.start();

    }

    // *** VIEW - CONTINUATION ...
    // next + validation of fields


    private void onClickNextItem() {
        // validation order is - 1 photos 2 name 3 category 4 listingDuration 5 detailsItems
        // 6 price 7 payment 8 shipping 9 returnPolicy
        // if all product is validated, jump to product preview
        mValidateItemsWhenResuming = true;
        // Sections are validated first, so the first failing one is opened or marked whichever
        // branch follows.
        validateMandatoryItems();

        boolean isProductValidated = mProductItem.validate();
        boolean isProductValidatedExceptPhoto = mProductItem.validateExceptPhoto();
        boolean priceQualityValidate = mProductItem.validateHighPrices();
        // Branches are checked in this order, so an item that passes validateExceptPhoto only
        // scrolls to the top on this click. The preview needs full validation and prices under the
        // limit; a price over the limit shows the message; in any other case a Preview label is
        // reset to Next.
        if (isProductValidatedExceptPhoto) {//Move scroll views to photos
            mScrollview.fullScroll(View.FOCUS_UP);
        } else if (isProductValidated && priceQualityValidate) {
            // Opens the preview first, then tracks the sizes, the price and quantity, and the
            // click.
            gotoPreviewFragment();
            trackingSimples();
            trackAddPriceQuantityDetails();
            trackingPreviewClick();
        } else if (!priceQualityValidate) {
            getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_CREATE_PRODUCT_TOO_HIGH_PRICE), "10.000.000"), true);
        } else
        {   //Text Button Next is Preview, change button text to Next
            if(mProductPreviewButton.getText().equals(getString(R.string.STRING_CREATE_PRODUCT_PREVIEW_BUTTON))) {
                mProductPreviewButton.setText(R.string.STRING_TRANSACTION_DETAILS_NEXT);
            }
        }

    }

    /**
     * The draft notice is turned off, because moving on to the preview is part of this flow.
     */
    private void gotoPreviewFragment() {
        mShowDraftSavedMessage = false;

        Bundle bundle = new Bundle();
        bundle.putParcelable("product_item_key", mProductItem);

        ScreenManager.newScreen(FragmentType.CREATE_PRODUCT_PREVIEW).setParent(mParentFragmentType).setParameters(bundle).show(getBaseActivity());
    }

    /**
     * Used by {@link pt.rocket.view.fragments.CreateProductFragment#onClickNextItem()}:
     * positions the screen on the first section with errors
     */
    private void validateMandatoryItems() {

        // The photo note is only colored here: red when the photos fail, with the text formatted
        // again with the minimum count. It does not stop the section chain below.
        TextView missingText = (TextView) getView().findViewById(R.id.text_upload_photos_missing);
        if (mProductItem.getPhotosItemObject().validate()) {
            missingText.setTextColor(0xFF313131);
        } else {
            missingText.setText(String.format(missingText.getText().toString(), CustomApplication.INSTANCE.getCountry().getCreateProductMinPhotos()));
            missingText.setTextColor(0xFFE31711);
            missingText.setVisibility(View.VISIBLE);
        }
        TextView missingName = (TextView) getView().findViewById(R.id.text_name_missing);
        // The name error is cleared once a name exists, before the chain below runs.
        if (!TextUtils.isEmpty(mProductItem.getName()))
            missingName.setVisibility(View.GONE);
        //Validate if name is missing
        if (TextUtils.isEmpty(mProductItem.getName())) {
            // hide all edit fields, after user clicks next
            hideInnerFragments();

            // Focus plus an implicit keyboard request put the user straight into the name field.
            mProductNameEditTextView.requestFocus();
            InputMethodManager keyboard = (InputMethodManager)
                    getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(mProductNameEditTextView, InputMethodManager.SHOW_IMPLICIT);
            missingName.setVisibility(View.VISIBLE);
            mScrollview.fullScroll(View.FOCUS_UP);
        } else if (!mProductItem.validateCategory()) { //Category validation
            // Only the first failing section in this chain is acted on, and each later branch
            // assumes the earlier ones passed. A category error opens the category row, with force
            // set.
            onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_category_details),true);
            mShowDraftSavedMessage = false;

        } else if (mProductItem.getCategory() == null && !mProductItem.getCategory().getHasChildren()) {
            hideInnerFragments();

            if (mProductItem.getCategoryLevel() < CustomApplication.INSTANCE.getCountry().getMinimumCategoryLevel()) {
                getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_CATEGORY_LEVEL_ERROR), CustomApplication.INSTANCE.getCountry().getMinimumCategoryLevel()), true);
            }

            mShowDraftSavedMessage = false;

        } else if (!mProductItem.isDuringProductCreationProcess() && !mProductItem.validateListingDuration()) {
            // Listing duration is checked only when editing, matching the duration row being
            // hidden during creation.
            hideInnerFragments();
            onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_listing_duration),true);
            mShowDraftSavedMessage = false;
        } else if (!mProductItem.getItemDetailsObject().validate()) { //Validate itemDetails: type
            onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_item_details),true);
            mShowDraftSavedMessage = false;
        } else if (!mProductItem.validatePriceQualityObjects()) { //Validate price
            onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_pricequantity_details),true);
            // Opens the price section and, if it ends up visible, focuses its edit field.
            showKeyboardOnPriceQuantity();

        } else if (!mProductItem.getPaymentObject().validate() && mProductItem.isDuringProductCreationProcess()) {//validate payment
            // Payment and shipping are checked only during creation, and shipping only once the
            // payment part validates.
            hideInnerFragments();
            onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_payment_details),true);

        } else if (mProductItem.getPaymentObject().validate() && mProductItem.isDuringProductCreationProcess()
                && !mProductItem.getShippingObject().validate()) {    //validate shipping
            hideInnerFragments();
            onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_shipping_details),true);
            mShowDraftSavedMessage = false;

        } else if (!mProductItem.getReturnPolicyObject().validate()) {//Validation of ReturnPolicy
            // With no duration chosen, the return policy section is opened. With a duration but no
            // refund option, the section is switched to tab 1 instead.
            if (mProductItem.getReturnPolicyObject().getSelectedReturnPolicyDuration() == null) {
                hideInnerFragments();
                onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_item_return_policy),true);
            } else
            {
                if (mProductItem.getReturnPolicyObject().getSelectedReturnPolicyRefunds().isEmpty())
                    changeReturnPolicyTabPos(1);
            }
        }
    }

    private void showKeyboardOnPriceQuantity() {
        CreateProductPriceQuantitySizeFragment priceQuantityFragment = (CreateProductPriceQuantitySizeFragment) getChildFragmentManager().findFragmentByTag("create_product_price_quantity_list_frag");
        if (null != priceQuantityFragment && null != priceQuantityFragment.getView() && priceQuantityFragment.getView().getVisibility() == View.VISIBLE) {
            priceQuantityFragment.requestFocusOnEditTextField();
        }
    }

    /**
     * the section intended with the errors is open, for the user correct the wrong values
     *
     * @param tabPos
     */
    private void changeReturnPolicyTabPos(final int tabPos) {

        // An open section switches tabs at once. A closed one is expanded through the click
        // handler first, and the tab change is posted to run after the current UI task.
        final CreateProductReturnPolicyFragment frag = (CreateProductReturnPolicyFragment) getChildFragmentManager().findFragmentByTag("create_product_return_policy_list_frag");
        if (null != frag && null != frag.getView()) {
            if (frag.getView().getVisibility() == View.VISIBLE)
                frag.changeTab(tabPos);
            else {
                onClickMandatoryItemGroups(getBaseActivity().findViewById(R.id.product_item_return_policy));
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            frag.changeTab(tabPos);
                        }
                    });
            }
        }
    }

    /**
     * Each time that a request has finished responding this method is called
     * <p/>
     */
    private void hideLoading() {
        // Example: after a five-request batch, the fifth response brings the count to zero and
        // ends the loading; the earlier responses only log the remaining count.
        --mNumberOfPendingRequests;
        Log.d(TAG, "pending requests: " + mNumberOfPendingRequests);
        if (mNumberOfPendingRequests == 0) {
            getBaseActivity().hideLoading();

            onLoadingDisappears();
        }
    }

    private void onLoadingDisappears() { //called once all requests have returned

        //now that we have Requests' results, we update views
        //** View - Enable all item details
        enableDetailsCategoryDependants();
        //** Set enable/disable and summaries for listItemDetails
        setupValidItemsAndSummaries();
        //begin VIEW - inflate / update views with requests data
        inflateNestedListItemFragments();
        // Runs after the durations list has arrived, to mark the item's earlier duration in it.
        keepPrevSelEditListFieldSelected();

        mScrollview.setVisibility(View.VISIBLE);
        mProductPreviewButton.setVisibility(View.VISIBLE);

        trackListingCreation();
    }

    /**
     * keeps the listing duration previously selected; when none matches, the listing duration is cleared
     */
    private void keepPrevSelEditListFieldSelected() {
        // Matches names ignoring case. Example: a chosen "7 days" matches a loaded "7 DAYS", and
        // that entry is marked selected. With no duration, no create duration or no match, the
        // duration is cleared and its row enabled so the user picks again.
        boolean listingDurationIdFound = false;
        if (mProductItem.getListingDuration() != null) {
            for (GenericObject obj : mProductItem.getListingDurations()) {
                if (null != mProductItem.getCreateListingDuration()
                        && obj.getName().equalsIgnoreCase(mProductItem.getCreateListingDuration().getName())) {
                    obj.setSelected(true);
                    listingDurationIdFound = true;
                    break;
                }
            }

        }
        if (!listingDurationIdFound) {
            mProductItem.setListingDuration(null);
            mProductListingDurationView.enable();
        }
    }

    /**
     * Carries the user's selections from the old return policy onto the freshly loaded one by
     * matching ids, ignoring case, for both durations and refunds. The new lists and duration info
     * are then stored in the old policy object, which the item keeps.
     */
    private void keepPrevRetPolicyListFieldSelected(ReturnPolicy returnPolicy) {
        ReturnPolicy rp = mProductItem.getReturnPolicyObject().getReturnPolicy();
        if (null != rp && null != rp.getPoliciesDuration() && !rp.getPoliciesDuration().isEmpty())
            for (DatasetReturnPolicyObject policy : rp.getPoliciesDuration()) {
                if (policy.isSelected()) {
                    for (DatasetReturnPolicyObject newPol : returnPolicy.getPoliciesDuration()) {
                        if (newPol.getId().equalsIgnoreCase(policy.getId())) {
                            newPol.setSelected(true);
                        }
                    }
                }
            }

        if (null != rp && null != rp.getPoliciesRefund() && !rp.getPoliciesRefund().isEmpty()) {
            for (DatasetReturnPolicyObject policy : rp.getPoliciesRefund()) {
                if (policy.isSelected()) {
                    for (DatasetReturnPolicyObject newPol : returnPolicy.getPoliciesRefund()) {
                        if (newPol.getId().equalsIgnoreCase(policy.getId())) {
                            newPol.setSelected(true);
                        }
                    }
                }
            }
        }

        if (null != returnPolicy && null != rp) {
            rp.setReturnPolicyDurationInfo(returnPolicy.getReturnPolicyDurationInfo());
        }
        if (null != rp && null != returnPolicy) {
            rp.setPoliciesDuration(returnPolicy.getPoliciesDuration());
            rp.setPoliciesRefund(returnPolicy.getPoliciesRefund());
        }
    }

    /**
     * TRACKING - loading time of the listing creation
     */
    private void trackListingCreation() {
        // Sends the time elapsed since mBeginRequestMillis, which was set in onCreate.
        Bundle timingBundle = new Bundle();
        timingBundle.putString("screen_name", "ListingCreation");
        timingBundle.putLong("begin_time", mBeginRequestMillis);

        TrackingManager.trackTiming(TrackingManager.TrackingScreen.LISTING_CREATION, timingBundle);
    }

    /*
    *                   begin methods for wizard creation listing
    * */

    private void showInitialWizard() {
        // Shown only while the stored tips flag is true (it defaults to true) and the UI is
        // active, after a one-second delay; the UI state is checked again after the delay.
        if (isFragmentUIActive()) {
            SharedPreferences prefs = getBaseActivity().getSharedPreferences("kaymu_prefs", android.content.Context.MODE_PRIVATE);
            if (prefs.getBoolean("listing_creation_tips_key_2", true)) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFragmentUIActive()) {
                            showWizard();
                        }
                    }
                }, 1000);
            }
        }
    }

    private void showWizard() {

        // Without a fragment manager the fragment is not attached, so nothing is shown.
        if (null == getFragmentManager())
            return;

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        mWizardFragment = new WizardFragment();
        Bundle args = new Bundle();
        args.putSerializable("wizard_type", WizardFragment.WIZARDS_TYPE.LISTING_CREATION_WIZARD);
        mWizardFragment.setArguments(args);
        // An earlier wizard under the same tag is dismissed before the new one is shown.
        if (null != getChildFragmentManager().findFragmentByTag("wizard_tag")) {
            ((WizardFragment) getChildFragmentManager().findFragmentByTag("wizard_tag")).dismiss();
        }
        // Showing after the state was saved throws IllegalStateException; it is logged and the
        // wizard is not shown.
        try {
            mWizardFragment.show(ft, "wizard_tag");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
/* end methods for wizard creation listing*/



    /**
     * with this method fill the Fields of the edit product
     */
    private void setProductForEdition() {


        // The category comes from the local categories table, using the first category id.
        if (null != mProductItem && null != mProductItem.getCategoriesIds() && !mProductItem.getCategoriesIds().isEmpty()) {
            Category category = CategoriesTableHelper.getCategoryById(mProductItem.getCategoriesIds().get(0).toString());
            mProductItem.setCategory(category);
            Log.i("TEST","CATEGORY");
        }


        if (null != mProductItem && null != mProductItem.getAttributeSetId()) {
            // The type id is the attribute set id as a string, with a null name.
            GenericObject type = new GenericObject("" + mProductItem.getAttributeSetId(), null);
            mProductItem.setType(type);
        }

        // Builds a return policy with the one stored duration and all stored refunds marked
        // selected, so the return policy section opens with them chosen.
        ReturnPolicy returnPolicy = new ReturnPolicy();

        ArrayList<DatasetReturnPolicyObject> policyDurations = new ArrayList<>();
        mProductItem.getReturnPolicy().getPolicyDuration().setSelected(true);
        if (null != mProductItem.getReturnPolicy().getPolicyRefunds()) {
            for (DatasetReturnPolicyObject refund : mProductItem.getReturnPolicy().getPolicyRefunds()) {
                refund.setSelected(true);
            }
        }

        policyDurations.add(mProductItem.getReturnPolicy().getPolicyDuration());
        returnPolicy.setPoliciesDuration(policyDurations);
        returnPolicy.setPolicyText(mProductItem.getReturnPolicy().getPolicyText());
        returnPolicy.setPoliciesRefund(mProductItem.getReturnPolicy().getPolicyRefunds());

        // The listing duration is kept only as a label, with an empty id.
        GenericObject listingDuration = new GenericObject("", mProductItem.getListingDuration().toString());

        mProductItem.setListingDuration(listingDuration);
        mProductItem.getReturnPolicyObject().setReturnPolicy(returnPolicy);

        ArrayList<SimpleProduct> simples = mProductItem.getSimples();
        ArrayList<PriceQualityObject> priceQualityObjects = new ArrayList<>();

        PriceQualityObject tmpPriceQuality;
        // Each simple becomes a price/quantity entry, and its sku falls back to the simple sku
        // when empty. A size gets one dataset whose key is the simple's index. Example: sizes S
        // and M give entries with keys 0 and 1, and the S entry becomes the main one.
        for (int i = 0, size = simples.size(); i < size; i++) {

            SimpleProduct sp = simples.get(i);
            tmpPriceQuality = new PriceQualityObject();
            tmpPriceQuality.setEditProductSimpleSku((sp.getSku().isEmpty()) ? sp.getSimpleSku() : sp.getSku());
            tmpPriceQuality.setReservedStock(sp.getReservedStock());
            tmpPriceQuality.setTotalStock(sp.getTotalStock());
            tmpPriceQuality.setQuantity(sp.getQuantity());
            tmpPriceQuality.setPrice(sp.getPrice());
            tmpPriceQuality.setSpecialPrice(sp.getSpecialPrice());
            ArrayList<DatasetObject> sizeDatasets = new ArrayList<>();

            if (!sp.getSize().isEmpty()) {
                DatasetObject dSize = new DatasetObject();
                dSize.setKey(i);
                dSize.setLabel(sp.getSize());
                tmpPriceQuality.setSize(new GenericObject(null, sp.getSize()));
                sizeDatasets.add(dSize);
                tmpPriceQuality.setDatasetObject(sizeDatasets);
            }

            priceQualityObjects.add(tmpPriceQuality);
        }

        if (!priceQualityObjects.isEmpty()) {
            mProductItem.setMainPriceQualityObject(priceQualityObjects.get(0));
            mProductItem.setPriceQualityObjectList(priceQualityObjects);
        }

        ShippingObject tmpShip = new ShippingObject();
        // Shipping and payment names are joined with ", ". The non-empty labels make the summaries
        // show them and lock those rows.
        String shippingLabel = TextUtils.join(", ", mProductItem.getShippings());
        tmpShip.setDescription(shippingLabel);
        String paymentLabel = TextUtils.join(", ", mProductItem.getPayments());
        mProductItem.setShippingLabel(shippingLabel);
        mProductItem.setPaymentLabel(paymentLabel);

        mProductItem.validateListingDuration();

        mProductItem.getItemDetailsObject().setAttributesProductEdition(mProductItem.getAttributes());
        mProductItem.getItemDetailsObject().setDescription(mProductItem.getAttributes().get("description"));
        mProductItem.setListingCondition(new GenericObject(mProductItem.getConditionId(), mProductItem.getCondition()));


        PhotosItemObject photoItemObject = new PhotosItemObject();
        ArrayList<PhotosItemObject.PhotoApiItem> photoApiItems = new ArrayList<>();
        PhotosItemObject.PhotoApiItem photoApiItem;
        // Each product image of the listing becomes a photo item marked as not local.
        for (int i = 0, size = mProductItem.getProductImages().size(); i < size; i++) {
            photoApiItem = new PhotosItemObject.PhotoApiItem();
            photoApiItem.setImageListing(mProductItem.getProductImages().get(i));
            photoApiItem.setLocalFile(false);
            photoApiItems.add(photoApiItem);
        }
        photoItemObject.setPhotoItems(photoApiItems);
        mProductItem.setPhotosItemObject(photoItemObject);

        mProductItem.getItemDetailsObject().setBrand(mProductItem.getBrand());
        mProductItem.getItemDetailsObject().setBrandID(mProductItem.getBrandId().toString());
        Log.i("PHOTO","TEST");
    }

    // Wraps a list item of the details section, handling its enabled / valid state and its summary line
    class ListItemDetailsView {

        private final ListItemWithImageAndNLines mListItemWithImageAndNLines;

        public ListItemDetailsView(ListItemWithImageAndNLines listItemWithImageAndNLines) {
            this.mListItemWithImageAndNLines = listItemWithImageAndNLines;
        }

        public void disable() {
            enable(false);
        }

        public void enable() {
            enable(true);
        }


        /**
         * Enabling restores full alpha on the row, the icon and the first line. Disabling dims
         * only the row as a whole and turns its clicks off.
         */
        public void enable(boolean enabled) {
            if (enabled) {
                ViewHelper.setAlpha(mListItemWithImageAndNLines, 1f);
                ViewHelper.setAlpha(mListItemWithImageAndNLines.getImageView(), 1f);
                ViewHelper.setAlpha(mListItemWithImageAndNLines.getFirstLineTextView(), 1f);
                mListItemWithImageAndNLines.setEnabled(true);
            } else {
                ViewHelper.setAlpha(mListItemWithImageAndNLines, 0.35f);
                mListItemWithImageAndNLines.setEnabled(false);
            }
        }

        //validate object based on parameter and set view
        public void validate(boolean formValid) {
            // A valid form enables the row. An invalid one dims only the icon, and only on an
            // enabled row, so a disabled row stays disabled and is not brought back.
            if (formValid) {
                enable(true);
            } else {
                if (mListItemWithImageAndNLines.isEnabled()) {
                    ViewHelper.setAlpha(mListItemWithImageAndNLines.getImageView(), 0.35f);
                    ViewHelper.setAlpha(mListItemWithImageAndNLines.getFirstLineTextView(), 1f);
                }
            }
        }

        public void setSummary(String summary) {
            setSummaryWithColor(summary, R.color.black_54);
        }

        //set summary - associated line of text underneath original view, with text color specified in colors.xml
        public void setSummaryWithColor(String summary, int color) {
            mListItemWithImageAndNLines.setSecondLineText(summary);
            // The color is a resource id looked up through the fragment's resources, so the
            // fragment must be attached.
            mListItemWithImageAndNLines.getSecondLineTextView().setTextColor(getResources().getColor(color));
        }

        public ListItemWithImageAndNLines getListItemWithImageAndNLines() {
            return mListItemWithImageAndNLines;
        }
    }

    /**
     * Handles the responses of the requests made by this fragment
     * @param response API's response to each request, if sucessfull (no error)
     */
    @Override
    protected void onSuccessEvent(BaseRequest response) {
        //Update variables
        switch (response.getEventType()) {
            // Sizes become the dataset of a new main price/quantity entry, which replaces the
            // previous one.
            case GET_CREATE_PRODUCT_SIZES_EVENT:


                final CreateProductSizesRequest sizesRequest = (CreateProductSizesRequest) response;
                ArrayList<DatasetObject> sizes = sizesRequest.getResponse();
                PriceQualityObject simplePriceQualityObject = new PriceQualityObject();
                simplePriceQualityObject.setDatasetObject(sizes);
                mProductItem.setMainPriceQualityObject(simplePriceQualityObject);
                break;

            case GET_CREATE_PRODUCT_CONDITIONS_EVENT:


                final CreateProductConditionsRequest createProductConditionsRequest = (CreateProductConditionsRequest) response;
                ArrayList<GenericObject> conditions = createProductConditionsRequest.getResponse();
                mProductItem.setListingConditions(conditions);
                break;

            case GET_CREATE_PRODUCT_RETURN_POLICIES_EVENT:
                final CreateProductReturnPoliciesRequest createProductReturnPoliciesRequest = (CreateProductReturnPoliciesRequest) response;
                ReturnPolicy returnPolicies = createProductReturnPoliciesRequest.getResponse();
                // During creation the loaded policy replaces the item's. When editing, the
                // previous selections are carried over onto it first.
                if (mProductItem.isDuringProductCreationProcess()) {
                    mProductItem.getReturnPolicyObject().setReturnPolicy(returnPolicies);
                } else {//is product Editing
                    keepPrevRetPolicyListFieldSelected(returnPolicies);
                }
                break;

            case GET_CREATE_PRODUCT_PAYMENT_METHODS_EVENT:
                final CreateProductPaymentMethodsRequest paymentRequest = (CreateProductPaymentMethodsRequest) response;
                ArrayList<DatasetPaymentObject> datasetPaymentObjects = paymentRequest.getResponse();

                // When editing, the payment label lists every returned option, and the option with
                // id IntbidPostPayment is selected only if the listing already had it. Example:
                // labels A and B build "A, B, ", and the last two characters are cut to give "A,
                // B".
                if (!mProductItem.isDuringProductCreationProcess()) {

                    String description = "";
                    boolean enable = mProductItem.getPayments().contains("IntbidPostPayment");
                    for (DatasetPaymentObject paymentObject : datasetPaymentObjects) {
                        description += paymentObject.getLabel() + ", ";
                        if (paymentObject.getId().equalsIgnoreCase("IntbidPostPayment")) {
                            paymentObject.setSelected(enable);
                        }
                    }

                    if (description.length() > 2) {
                        description = description.substring(0, description.length() - 2);
                    }

                    mProductItem.setPaymentLabel(description);
                }
                mProductItem.getPaymentObject().setDatasetObject(datasetPaymentObjects);
                break;

            // Stored on the model; keepPrevSelEditListFieldSelected later marks the earlier choice
            // among them.
            case GET_CREATE_PRODUCT_LISTING_DURATION_EVENT:
                final CreateProductListingDurationRequest durationRequest = (CreateProductListingDurationRequest) response;
                ArrayList<GenericObject> durationItems = durationRequest.getResponse();
                Log.d(TAG,"RETRO GET_CREATE_PRODUCT_LISTING_DURATION_EVENT listingDurations -> " + durationItems);
                mProductItem.setListingDurations(durationItems);
                break;
            case GET_CUSTOMER_LISTING_EVENT: //deeplink -> edit
                final CustomerListingRequest customerListingRequest = (CustomerListingRequest) response;
                // The fetched listing replaces the model. It is treated as an edit with its
                // category already chosen, so the resume below fires the option requests.
                mProductItem = customerListingRequest.getResponse();
                mProductItem.setDuringProductCreationProcess(false);
                mProductItem.setCategoryWasSelected(true);
                inflateCreateProdPhotosFrag();

                setProductForEdition();

                //user wants to edit an existing listing
                Bundle bundle = new Bundle();
                bundle.putString("attribute_set", mProductItem.getType().getId());
                //request counter
                mNumberOfPendingRequests = 4;
                RequestManager.newRequest(new CreateProductPaymentMethodsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                mComesFromDeepLink = false;

                // With the deep link flag cleared, onResume now runs the full setup it skipped
                // before.
                onResume();
                break;
        }

        // Every success counts down the pending requests, unless an earlier request failed, in
        // which case the no-connection info is shown instead.
        if(!mErrorDuringLoadingRequests) {
            hideLoading();
        } else{
            getBaseActivity().showNoConnectionInfo(false);
        }
    }

    /**
     * shows the generic error view when the activity doesn't handle the error
     * @param response
     * @return
     */
    @Override
    protected boolean onErrorEvent(BaseRequest response) {
        // The error is marked so that later successes in the batch stop counting down. Returning
        // true reports it as handled.
        if (!getBaseActivity().handleErrorResponse(response.getResponseBundle())) {
            getBaseActivity().showGenericErrorView();
        }
        mErrorDuringLoadingRequests = true;
        return true;
    }


    /**
     * Sent only when the payment description is not null. Optional fields are added only when
     * present.
     */
    private void trackPayments() {
        Bundle bundle = new Bundle();
        String paymentStr = mProductItem.getPaymentObject().getDescription();
        if (null != paymentStr) {
            if (!TextUtils.isEmpty(mProductItem.getName())) {
                bundle.putString("transaction_item_name", mProductItem.getName());
            }
            if (mProductItem.getCategory() != null) {
                bundle.putString("listing_category", mProductItem.getCategory().getName());
                if(mProductItem.getCategory().getParent() != null) {
                    bundle.putString("listing_category_parent", mProductItem.getCategory().getParent().getName());
                }
            }
            if (mProductItem.getType() != null) {
                bundle.putString("transaction_item_type", mProductItem.getType().getName());
            }
            bundle.putString("transaction_item_photo", "" + mProductItem.getPhotosItemObject().getPhotoItems().size());
            if (mProductItem.getListingCondition() != null) {
                bundle.putString("transaction_item_condition", String.valueOf(mProductItem.getListingCondition().getLabel()));
            }
            PriceQualityObject priceQualityObject = mProductItem.getMainPriceQualityObject();
            if (priceQualityObject != null) {
                bundle.putString("transaction_quantity", String.valueOf(priceQualityObject.getQuantity()));
                bundle.putDouble("transaction_price", priceQualityObject.getPrice());
            }
            bundle.putParcelable("listing_product_obj", mProductItem);
            bundle.putString("paymentMethod", mProductItem.getPaymentObject().getDescription());
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_ADD_PAYMENT, bundle);
        }
    }


    private static void trackingPreviewClick() {
        Bundle bundle = new Bundle();
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CREATE_LISTING_PRODUCT_PREVIEW, bundle);


    }
    /**
     * Nothing is sent for a null or empty name.
     */
    private static void trackingListingName(String name) {
        if (!TextUtils.isEmpty(name)) {
            Bundle bundle = new Bundle();
            bundle.putString("title", name);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_ADD_TITLE, bundle);

        }
    }
    /**
     * The same bundle is reused, so refund events also carry daysOption when a duration is chosen.
     * One refund event is sent for each selected refund.
     */
    private void trackingReturnPolicy() {
        Bundle bundle = new Bundle();
        if (null != mProductItem.getReturnPolicyObject()) {
                if (null != mProductItem.getReturnPolicyObject().getSelectedReturnPolicyDuration()) {
                    bundle.putString("daysOption", mProductItem.getReturnPolicyObject().getSelectedReturnPolicyDuration().getLabel());
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.RP_DAYS, bundle);
                }
                if (!mProductItem.getReturnPolicyObject().getSelectedReturnPolicyRefunds().isEmpty()) {
                    for (DatasetReturnPolicyObject policy : mProductItem.getReturnPolicyObject().getSelectedReturnPolicyRefunds()) {
                        bundle.putString("refundOption", policy.getLabel());
                        TrackingManager.trackEvent(TrackingManager.TrackingEvent.RP_REFUND_POLICY, bundle);
                    }
                }
            }
        }


    private void trackingSimples() {
        Bundle bundle = new Bundle();
        if (null != mProductItem.getPriceQualityObjectsSizes() && !mProductItem.getPriceQualityObjectsSizes().isEmpty()) {
            bundle.putString("simple", mProductItem.getPriceQualityObjectsSizes());
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.CREATE_LISTING_ADD_SIMPLES, bundle);
        }
    }
    /**
     * Sent only when the price/quantity entries validate and the list is not empty. The same
     * bundle goes out under two event names.
     */
    private void trackAddPriceQuantityDetails() {
        PriceQualityObject priceQualityObject;
        if (mProductItem.validatePriceQualityObjects()) {
            if(null != mProductItem.getPriceQualityObjectList() && !mProductItem.getPriceQualityObjectList().isEmpty()) {
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(mProductItem.getName())) {
                    bundle.putString("transaction_item_name", mProductItem.getName());
                }
                if (mProductItem.getCategory() != null) {
                    bundle.putString("listing_category", mProductItem.getCategory().getName());
                    if(mProductItem.getCategory().getParent() != null) {
                        bundle.putString("listing_category_parent", mProductItem.getCategory().getParent().getName());
                    }
                }
                if (mProductItem.getType() != null) {
                    bundle.putString("transaction_item_type", mProductItem.getType().getName());
                }
                bundle.putString("transaction_item_photo", "" + mProductItem.getPhotosItemObject().getPhotoItems().size());
                if (mProductItem.getListingCondition() != null) {
                    bundle.putString("transaction_item_condition", String.valueOf(mProductItem.getListingCondition().getLabel()));
                }
                // The last entry of the list supplies the price and quantity that are sent.
                priceQualityObject = mProductItem.getPriceQualityObjectList().get(mProductItem.getPriceQualityObjectList().size()-1);
                bundle.putString("transaction_quantity", String.valueOf(priceQualityObject.getQuantity()));
                bundle.putDouble("transaction_price", priceQualityObject.getPrice());
                bundle.putString("price", CurrencyFormatter.formatCurrency(priceQualityObject.getPrice()));
                bundle.putString("quantity", String.valueOf(priceQualityObject.getQuantity()));
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.CREATE_LISTING_PRICE_QUANTITY, bundle);
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_ADD_PRICE_QUANTITY, bundle);
            }
        }}

}
