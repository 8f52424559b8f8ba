/*
 * Submits a finished listing to the server when the screen first opens, then shows a confirmation
 * with links to start another listing or return home. onCreate reads the ListingItem from the
 * arguments, flattens it into form fields and sends either a create or an edit request, with both
 * answered by the shared callback. onSuccessEvent records tracking, deletes the draft and sets the
 * success flag that later makes back navigation unwind to the create-product screen. onErrorEvent
 * shows validation messages and goes back, or, if the instance state was already saved, sets a
 * flag so that onResume goes back later.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CreateProductRequest;
import pt.rocket.framework.requests.EditProductRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.createproduct.objects.PhotosItemObject;
import pt.rocket.view.createproduct.objects.PriceQualityObject;
import pt.rocket.view.createproduct.utils.DraftProductItemHelper;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Fragment that submits a new or edited listing and shows the result.
 * 
 */
public class CreateProductSuccessFragment extends BaseFragment {
    /**
     * Set by either success event; read by onBackPressed to decide whether to unwind the back
     * stack.
     */
    private boolean mProductCreatedWithSuccess = false;
    /**
     * Set by onErrorEvent when it cannot navigate back at once; onResume consumes it and clears
     * it.
     */
    private boolean mErrorOnCreateProduct = false;
    /**
     * The listing being submitted, read from the arguments; onCreateView dereferences it, so the
     * arguments must carry it.
     */
    private ListingItem mProductItem;
    private View mSellAnotherItem;
    private CustomButton mGoToKaymuHomeButton;

    public CreateProductSuccessFragment() {
        super(R.string.STRING_LISTING_CREATION, null, false);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CREATE_PRODUCT_SUCCESS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start time for the listing-creation timing that onSuccessEvent reports.
        mBeginRequestMillis = System.currentTimeMillis();

        Bundle bundle = getArguments();

        if (null != bundle) {
            // Restore the item
            mProductItem = bundle.getParcelable("product_item_key");
        }

        // The request is sent only on first creation, so a recreated fragment (rotation, restore)
        // does not submit the listing twice.
        if (null == savedInstanceState) {
            getBaseActivity().showLoading(true, true);
            Bundle parameters = new Bundle();
            // Only items still in the creation process are created; a null item or any other item
            // goes to the edit request.
            if (mProductItem != null && mProductItem.isDuringProductCreationProcess()) {
                ContentValues values = createContentValues();
                parameters.putParcelable("form_data", values);

                RequestManager.newRequest(new CreateProductRequest()).setParameters(parameters)
                        .setCallback(mResponseCallback).execute();
            } else {
                // With a null item this returns empty values, so the edit request is still sent,
                // but with no fields.
                ContentValues valuesToEdit = createContentValForEditListing(mProductItem);
                parameters.putParcelable("form_data", valuesToEdit);

                RequestManager.newRequest(new EditProductRequest()).setParameters(parameters)
                        .setCallback(mResponseCallback).execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View mRoot = inflater.inflate(R.layout.create_product_success_fragment_layout, container,
                false);

        TextView productName = (TextView) mRoot.findViewById(R.id.listing_submitted_product_name);
        productName.setText(mProductItem.getName());

        mSellAnotherItem = mRoot.findViewById(R.id.sell_another_item_button);
        mGoToKaymuHomeButton = (CustomButton) mRoot.findViewById(R.id.go_to_kaymu_home_button);
        mGoToKaymuHomeButton.setText(String.format(getString(R.string.STRING_MYPURCHASE_GOTO_HOME), getString(R.string.shopname)));

        TextView listingSubmittedHeader = (TextView) mRoot.findViewById(R.id.listing_submitted_subheader);
        listingSubmittedHeader.setText(String.format(getString(R.string.STRING_WAITING_APPROVAL), getString(R.string.shopname)));

        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back navigation is posted to the main looper rather than run inside onResume, so it
        // happens after the resume callback finishes.
        if (mErrorOnCreateProduct) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getBaseActivity().onBackPressed();
                }
            });
        }
        // Cleared on every resume, so a deferred back press fires at most once.
        mErrorOnCreateProduct = false;

        // Listeners are attached in onResume rather than onCreateView, so the views from
        // onCreateView must exist by then.
        mSellAnotherItem.setOnClickListener(mOnClickListener);
        mGoToKaymuHomeButton.setOnClickListener(mOnClickListener);

        Bundle stateTracking = new Bundle();
        stateTracking.putString(
                "screen_name",
                "Listing Success");

        TrackingManager.trackScreen(TrackingManager.TrackingScreen.LISTING_CREATION_SUCCESS, stateTracking);           

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the fragment as closing once state is saved; onErrorEvent then defers navigation
        // instead of running a fragment transaction after the state save.
        mIsClosing = true;
        super.onSaveInstanceState(outState);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            if (R.id.sell_another_item_button == viewId) {
                Bundle fragmentBundle = new Bundle();

                // A logged-in user opens a fresh create-product screen on the back stack;
                // otherwise login comes first.
                if (CustomApplication.INSTANCE.isLoggedIn()) {
                    ScreenManager.newScreen(FragmentType.CREATE_PRODUCT)
                                 .setParameters(fragmentBundle)
                                 .addToBackstack()
                                 .show(getBaseActivity());
                } else {
                    //This will continue to product creation after successfully completing the login step. 
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);    
                    // The bundle is shared: the same empty bundle gets the clean-stack flag and is
                    // handed to the registration step support, which uses it for the screen opened
                    // after login.
                    fragmentBundle.putBoolean("CLEAN_STACK", true);
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(fragmentBundle);

                    //as user is not logged in yet, so redirect user to login screen so that he can login.
                    ScreenManager.newScreen(FragmentType.LOGIN)
                                 .show(getBaseActivity());
                }

            } else if (R.id.go_to_kaymu_home_button == viewId) {
                // Single-instance, so the home screen is reused rather than stacked again.
                ScreenManager.newScreen(FragmentType.HOME)
                        .setIsSingleInstance(true)
                        .show(getBaseActivity());
            }
        }
    };

    /**
     * Flattens the listing into create-form fields, one key per form field, and returns empty
     * values when the item is null. Sections with a null sub-object are skipped, and
     * fillContentValues overwrites keys, so if two sections share a key the later section wins.
     */
    private ContentValues createContentValues() {
        ContentValues contentValues = new ContentValues();

        if (mProductItem != null) {
            contentValues.put("ProductForm[name]", mProductItem.getName());
            contentValues.put("ProductForm[product_type]", 2);
            contentValues.put("ProductForm[categories]", mProductItem
                    .getCategory().getId());
            contentValues.put("ProductForm[fk_catalog_attribute_set]", mProductItem
                    .getType().getId());
            if (null != mProductItem.getPhotosItemObject()) {
                fillContentValues(contentValues, mProductItem.getPhotosItemObject()
                        .getSubmitValues());
            }
            if (null != mProductItem.getItemDetailsObject()) {
                fillContentValues(contentValues, mProductItem.getItemDetailsObject()
                        .getSubmitValues());
            }
            if (null != mProductItem.getPriceQualityObjectList()) {
                // The flag is 1 for two or more price entries and 0 for one or none.
                contentValues.put("ProductForm[is_multisimple]", mProductItem
                        .getPriceQualityObjectList().size() > 1 ? 1 : 0);
                // Example: with 3 entries each entry adds its fields through getSubmitValues(0),
                // (1) and (2); with 1 entry only the main price object's values are sent.
                if (mProductItem.getPriceQualityObjectList().size() > 1) {
                    for (int i = 0; i < mProductItem.getPriceQualityObjectList().size(); i++) {
                        fillContentValues(contentValues, mProductItem.getPriceQualityObjectList()
                                .get(i).getSubmitValues(i));
                    }
                } else {
                    fillContentValues(contentValues, mProductItem.getMainPriceQualityObject()
                            .getSubmitValues());
                }
            }
            if (null != mProductItem.getPaymentObject()) {
                fillContentValues(contentValues, mProductItem.getPaymentObject().getSubmitValues());
            }
            if (null != mProductItem.getShippingObject()) {
                fillContentValues(contentValues, mProductItem.getShippingObject().getSubmitValues());
            }
            // Return-policy fields are added only when the policy validates; otherwise no
            // return-policy keys are sent.
            if(mProductItem.getReturnPolicyObject().validate()){
                fillContentValues(contentValues, mProductItem.getReturnPolicyObject().getSubmitValues());
            }

        }

        return contentValues;
    }

    /**
     * Builds the edit-form fields: fixed fields first, then per-simple price fields, then the
     * indexed image list. Apart from the top null check it dereferences the item details,
     * duration, condition, return policy, price list and photos without checks, so the item must
     * carry all of them.
     */
    private static ContentValues createContentValForEditListing(ListingItem productItem) {
        ContentValues contentValues = new ContentValues();

        if (productItem != null) {
            // for static fields
            contentValues.put("EditListingForm[sku]",
                    productItem.getSku());
            contentValues.put("EditListingForm[name]", productItem.getName());
            contentValues.put("EditListingForm[description]", productItem
                    .getItemDetailsObject().getDescription());
            contentValues.put("EditListingForm[listing_duration]", productItem
                    .getCreateListingDuration().getName());
            contentValues.put("EditListingForm[condition]", productItem
                    .getListingCondition().getId());
            contentValues.put("EditListingForm[return_policy_duration]", productItem
                    .getReturnPolicyObject().getSelectedReturnPolicyDuration().getId());

            // One indexed key per selected refund option; for example, two refunds give keys
            // ending in [0] and [1].
            for (int i = 0; i < productItem.getReturnPolicyObject()
                    .getSelectedReturnPolicyRefunds().size(); i++) {
                contentValues.put("EditListingForm[return_policy_refund]" + "[" + i
                        + "]", productItem.getReturnPolicyObject().getSelectedReturnPolicyRefunds()
                                          .get(i).getId());

            }

            // The brand is sent only when a brand id exists.
            if (productItem.getItemDetailsObject().getBrandID() != null) {
                contentValues.put("EditListingForm[fk_catalog_brand]", productItem
                        .getItemDetailsObject().getBrandID());
            }

            // For dynamic fields of simples
            for (PriceQualityObject priceQualityObject : productItem.getPriceQualityObjectList()) {
                // Each simple's SKU is passed with a key template to getSimpleSKUFieldReplaced,
                // which gives the per-simple quantity, price and special-price keys.
                String sku = priceQualityObject.getEditProductSimpleSku();

                String quantityKey = EditProductRequest.getSimpleSKUFieldReplaced(
                        "EditListingForm[simples][$simple_sku$][quantity]", sku);
                contentValues.put(quantityKey, priceQualityObject.getQuantity());

                String priceKey = EditProductRequest.getSimpleSKUFieldReplaced(
                        "EditListingForm[simples][$simple_sku$][price]", sku);
                contentValues.put(priceKey, priceQualityObject.getPrice());

                // The special price and its dates are sent only for simples flagged as having a
                // special price.
                if (priceQualityObject.isHasSpecialPrice()) {
                    String specialPriceKey = EditProductRequest.getSimpleSKUFieldReplaced(
                            "EditListingForm[simples][$simple_sku$][specialprice]", sku);
                    contentValues.put(specialPriceKey,
                            PriceQualityObject.getPriceFormatted(priceQualityObject.getSpecialPrice()));

                    // A date is sent only when its millis are non-null and positive; null or 0
                    // leaves that key out.
                    if (priceQualityObject.getFromDateMillis() != null
                            && priceQualityObject.getFromDateMillis() > 0) {
                        String specialPriceFromKey = EditProductRequest
                                .getSimpleSKUFieldReplaced(
                                        "EditListingForm[simples][$simple_sku$][datefrom]", sku);
                        contentValues.put(specialPriceFromKey, PriceQualityObject
                                .getDateFormatted(new Date(priceQualityObject.getFromDateMillis())));
                    }

                    if (priceQualityObject.getToDateMillis() != null
                            && priceQualityObject.getToDateMillis() > 0) {
                        String specialPriceToKey = EditProductRequest.getSimpleSKUFieldReplaced(
                                "EditListingForm[simples][$simple_sku$][dateto]", sku);
                        contentValues.put(specialPriceToKey, PriceQualityObject
                                .getDateFormatted(new Date(priceQualityObject.getToDateMillis())));
                    }
                }
            }

            // for static photo fields
            for (int i = 0; i < productItem.getPhotosItemObject().getPhotoItems().size(); i++) {
                PhotosItemObject.PhotoApiItem item = productItem.getPhotosItemObject().getPhotoItems().get(i);
                // Files picked on the device send their API filename; existing images send their
                // listing image value. Either way the key index follows the photo order.
                if (item.isLocalFile()) {
                    contentValues.put("EditListingForm[images]" + "[" + i + "]",
                            item.getPhotoApiFilename());
                } else {
                    contentValues.put("EditListingForm[images]" + "[" + i + "]",
                            item.getImageListing());
                }
            }
        }

        return contentValues;
    }

    /**
     * This method fill the content values collections.
     * 
     * @param mValues The valeus collection.
     * @param bundle The values to fill into the collection.
     */
    private static void fillContentValues(ContentValues mValues, Bundle bundle) {
        // A null bundle adds nothing. Integer, Boolean and Float values keep their type; any other
        // non-null value is stored as its toString(), and null values are skipped. Example: a
        // bundle with "a" = 3 and "b" = 2.5d adds Integer 3 and the string "2.5".
        if (bundle != null) {
            Iterator<String> iterator = bundle.keySet().iterator();
            Object value;
            while (iterator.hasNext()) {
                String key = iterator.next();
                value = bundle.get(key);

                if (value instanceof Integer) {
                    mValues.put(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    mValues.put(key, (Boolean) value);
                } else if (value instanceof Float) {
                    mValues.put(key, (Float) value);
                } else if (value != null) {
                    mValues.put(key, value.toString());
                }
            }
        }
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            case CREATE_PRODUCT_EVENT:
                CreateProductRequest createProductRequest = (CreateProductRequest) request;
                @SuppressWarnings("unchecked")
                HashMap<String, String> body = createProductRequest.getResponse();
                // The SKU defaults to an empty string when the response is null or has no "sku"
                // entry, so the item id and tracking label may be empty.
                String sku = "";
                if (body != null && body.containsKey("sku")) {
                    sku = body.get("sku");
                }

                Bundle params = new Bundle();

                // add listing id, listing category, listing brand, listing
                // price, listing currency code.
                mProductItem.setId(sku);

                params.putString("category", "ListingCreated");
                params.putString("action", "Success");
                params.putString("label", sku);

                params.putString("productBrand",
                        mProductItem.getItemDetailsObject().getBrand());
                params.putString("productCategory",
                        mProductItem.getCategory().getHorizontalCategoriesForTracking());
                // Price and quantity come only from the main price object, even when the listing
                // has several simples.
                params.putDouble("productPrice",
                        mProductItem.getMainPriceQualityObject().getPriceDouble());
                
                // Currency is tracked only when both the country and its currency ISO code are
                // available.
                if (null != CustomApplication.INSTANCE.getCountry()
                        && null != CustomApplication.INSTANCE.getCountry().getCurrencyIso()) {
                    params.putString("currency", CustomApplication.INSTANCE.getCountry().getCurrencyIso());
                }

                params.putString("discount", "0");
                params.putInt("productQuantity", mProductItem
                        .getMainPriceQualityObject().getQuantity());

                params.putParcelable("listing_product_obj", mProductItem);
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_CREATION, params);

                Bundle timeBundle = new Bundle();
                timeBundle.putString("screen_name",
                        "ListingCreationSucccess");
                timeBundle.putLong("begin_time", mBeginRequestMillis);

                TrackingManager.trackTiming(TrackingManager.TrackingScreen.LISTING_CREATION_SUCCESS, timeBundle);

                // From here on, back navigation unwinds to the create-product screen.
                mProductCreatedWithSuccess = true;

                CustomApplication.INSTANCE.setFirstListingCreatedState(true);
                // The draft is removed only after a confirmed creation, so a failed submission
                // keeps it.
                DraftProductItemHelper.deleteDraft(mProductItem);
                CreateProductFragment createProductFragment = (CreateProductFragment) ScreenManager
                        .find(getBaseActivity(), FragmentType.CREATE_PRODUCT);
                // The create-product screen may no longer be on the stack; if it is there, it is
                // told not to show its dialog.
                if (createProductFragment != null) {
                    createProductFragment.setDontDisplayDialog(true);
                }

                getBaseActivity().hideLoading();
                break;
            case EDIT_PRODUCT_EVENT:
                // An edit success shares the back-stack behavior of a create, but it does not
                // delete a draft or send the create tracking.
                mProductCreatedWithSuccess = true;
                getBaseActivity().hideLoading();
                createProductFragment = (CreateProductFragment) ScreenManager
                        .find(getBaseActivity(), FragmentType.CREATE_PRODUCT);
                if (createProductFragment != null) {
                    createProductFragment.setDontDisplayDialog(true);
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_EDIT, new Bundle());
            default:
                break;
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // The activity's generic handler gets the first chance at the error; only errors it does
        // not handle reach this fragment's logic.
        Bundle bundle = request.getResponseBundle();
        ErrorCode errorCode = request.getErrorCode();

        // Let the activity handle the error response first
        if (!getBaseActivity().handleErrorResponse(bundle)) {
            // Handle error
            switch (request.getEventType()) {
                case CREATE_PRODUCT_EVENT:
                case EDIT_PRODUCT_EVENT:
                    // Only a non-network REQUEST_ERROR is treated as validation feedback; every
                    // other code shows the generic error screen and stays here.
                    if (errorCode.isNetworkError() || ErrorCode.REQUEST_ERROR != errorCode) {
                        getBaseActivity().hideLoading();
                        getBaseActivity().showGenericError(bundle);
                    } else {
                        Log.d(TAG, "HANDLE ERROR: " + errorCode);
                        StringBuilder errorMessage = new StringBuilder();
                        // The "validate" messages are joined with ", "; for example ["a","b"]
                        // gives "a, b". A missing map or list leaves the message empty.
                        Object errormessages = bundle.getSerializable("responseerrormessage");
                        if (errormessages != null) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, List<String>> errorMsg = (HashMap<String, List<String>>) errormessages;
                            if (errorMsg.size() > 0 && errorMsg.get("validate") != null) {
                                boolean needsSeparator = false;
                                for (String item : errorMsg.get("validate")) {
                                    // The flag is true after the first item, so
                                    // a separator goes before every item except the first.
                                    if (needsSeparator) {
                                        errorMessage.append(", ");
                                    }
                                    needsSeparator = true;
                                    errorMessage.append(item);
                                }
                            }
                        }
                        getBaseActivity().hideLoading();
                        getBaseActivity().hideGenericErrorView();
                        getBaseActivity().displayInformationMessage(errorMessage.toString(), true);
                        // Going back immediately needs an active UI and unsaved state; otherwise
                        // the flag makes onResume go back later.
                        if (isFragmentUIActive() && !mIsClosing) {
                            getBaseActivity().onBackPressed();
                        } else {
                            // Go back once the fragment is resumed
                            mErrorOnCreateProduct = true;
                        }
                    }

                    break;
                default:
                    getBaseActivity().hideLoading();
                    getBaseActivity().showGenericError(bundle);
                    break;
            }
            
        }
        // Always reports the error as handled, including after the activity has handled it.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // After a success the stack is first popped to the create-product screen, and then the
        // base back handling runs.
        if (mProductCreatedWithSuccess) {
            ScreenManager.popBackStackToFragment(getBaseActivity(), FragmentType.CREATE_PRODUCT);
        }
        return super.onBackPressed();
    }
}
