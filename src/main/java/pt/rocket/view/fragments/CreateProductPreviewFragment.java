/*
 * Previews a listing being created, reusing the product detail screen of
 * ProductDetailViewBaseFragment and hiding the parts that don't apply to an unpublished item. The
 * product item comes from the fragment arguments. onResume fills in images, name, prices, seller,
 * payment methods and return policy text through initializeProduct. When the fragment is recreated
 * from saved state, the customer is restored and an auto-login request is sent. Leaving the screen
 * shows a "draft saved" message unless the user went back or submitted, since both of those clear
 * mShowDraftSavedMessage. Submitting opens the success screen with the same product item.
 */
package pt.rocket.view.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.akquinet.android.androlog.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAutoLoginRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.ProductDetailFullScreenActivity;
import pt.rocket.view.adapters.PDVPaymentsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.createproduct.objects.PhotosItemObject;
import pt.rocket.view.createproduct.objects.ReturnPolicyObject;
import pt.rocket.view.objects.Customer;
import pt.rocket.view.objects.DatasetPaymentObject;
import pt.rocket.view.objects.DatasetReturnPolicyObject;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class CreateProductPreviewFragment extends ProductDetailViewBaseFragment {

    /**
     * Listing being previewed, read from the arguments in onCreate. Nothing is drawn while it is
     * null.
     */
    private ListingItem mProductItem;
    /**
     * Entries are absolute local file paths or listing image URLs, so the full-screen intent marks
     * the array as file paths.
     */
    private ArrayList<String> mImageList;
    private Customer mCustomer;
    /**
     * Non-null only when the fragment is being recreated. onResume uses it to decide whether to
     * restore the customer and send the auto-login request.
     */
    private Bundle mSavedInstanceState;

    @Override
    protected void onActionButtonClick() {

    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CREATE_PRODUCT_PREVIEW;
    }

    /**
     * Passes the same listing item on under the key the create-product fragments read.
     */
    @Override
    protected Bundle getProductDetailsBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("product_item_key", mProductItem);
        return bundle;
    }

    @Override
    protected Intent getFullScreenImageIntent(){
        Intent intent = new Intent(getBaseActivity(), ProductDetailFullScreenActivity.class);
        intent.putExtra("product_detail_images", mImageList);
        // mCurrentImagePosition comes from the base class, so the full-screen viewer opens on the
        // image currently shown in the pager.
        intent.putExtra("product_detail_image_index", mCurrentImagePosition);
        intent.putExtra("is_file_path_array", true);
        return intent;
    }

    public CreateProductPreviewFragment() {
        super(R.string.STRING_PREVIEW_SELL, null, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onResume can tell whether this is a recreation. onActivityCreated may also
        // replace it.
        mSavedInstanceState = savedInstanceState;

        Bundle args = getArguments();
        if (args != null) {
            mProductItem = args.getParcelable("product_item_key");
        }

        // Tracking runs in onCreate, so it happens once per creation and not on every resume.
        trackCreateProductPreview();

    }

    @Override
    public void onResume() {
        super.onResume();
        mImageWishlist.setVisibility(View.GONE);
        // Set on every resume so that onPause shows the draft message. The back and submit paths
        // clear it first.
        mShowDraftSavedMessage = true;
        mOtherProductsLoading.setVisibility(View.GONE);
        if (mSavedInstanceState != null) {
            // The customer saved in onSaveInstanceState is restored before initSeller runs, so the
            // seller section can use it without waiting for a login.
            mCustomer = mSavedInstanceState.getParcelable("mCustomer");
            if (CustomApplication.INSTANCE.getCustomerUtils() != null && CustomApplication.INSTANCE.getCustomerUtils().getToken() != null) {

                Log.i(TAG, "RETRO code1autologin sending request...");

                // The response arrives in onSuccessEvent as AUTO_LOGIN_EVENT, which marks the app
                // as logged in and refreshes the navigation drawer.
                RequestManager.newRequest(new CustomerAutoLoginRequest()).setCallback(mResponseCallback).execute();
            }
            mSavedInstanceState = null;
        }
        resumeAndLoadViewInformation();
    }

    @Override
    public void onPause() {
        if (mShowDraftSavedMessage) {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_DRAFT_SAVED), false);
        }

        super.onPause();
    }

    @SuppressLint("CommitTransaction")
    @Override
    public boolean onBackPressed() {
        // The return value is discarded.
        isTabletLandscapeMode();

        // Cleared before the base back handling so that the onPause it triggers shows no draft
        // message.
        mShowDraftSavedMessage = false;
        return super.onBackPressed();
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

        switch (request.getEventType()) {
        case AUTO_LOGIN_EVENT:
            CustomApplication.INSTANCE.setLoggedIn(true);
            getBaseActivity().updateNavigationDrawerInfo();
            Log.i("BACKGROUND", " AUTO LOGIN SUCCESS");
            break;
        default:
            break;
        }

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {

        // The event type is read but not used, so every failed request is handled the same way:
        // the error bundle is shown and loading is hidden.
        request.getEventType();

        getBaseActivity().handleErrorResponse(request.getResponseBundle());
        getBaseActivity().hideLoading();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Rebinds the current-price view after the base layout is inflated, because setPrices
        // relies on it.
        mProductDetailsCurrPrice = (CustomTextView) v.findViewById(R.id.product_details_current_price);
        // Submit Button
        CustomButton btnSubmit = (CustomButton) v.findViewById(R.id.submit_button);
        btnSubmit.setVisibility(View.VISIBLE);
        btnSubmit.setOnClickListener(mOnClickSubmitListener);

        // Hides base product screen controls that don't apply to a listing that isn't published
        // yet.
        v.findViewById(R.id.sticky_placebo).setVisibility(View.GONE);
        v.findViewById(R.id.pdv_product_details_button_container).setOnClickListener(mOnClickProductDetailsListener);
        v.findViewById(R.id.product_details_report_item_button).setVisibility(View.GONE);
        v.findViewById(R.id.reviews_count).setVisibility(View.GONE);
        v.findViewById(R.id.scrollable_sticky_button).setVisibility(View.GONE);
        v.findViewById(R.id.pdv_discover_section).setVisibility(View.GONE);
        v.findViewById(R.id.reviews_count_container).setVisibility(View.GONE);

        v.findViewById(R.id.sizes_section).setVisibility(View.GONE);

        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only a non-null bundle replaces what onCreate stored, so a null here keeps the earlier
        // value.
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
        }
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the app-wide customer, which onResume reads back under the same "mCustomer" key
        // when the fragment is recreated.
        outState.putParcelable("mCustomer", CustomApplication.CUSTOMER);
        super.onSaveInstanceState(outState);
    }

    private void resumeAndLoadViewInformation() {
        initializeProduct();

    }

    @Override
    protected void initializeProduct() {
        if (mProductItem != null) {
            initViewPager();
            initProductInfo();
            initSeller();
            showPaymentReturnSection();
        }
    }

    private void initSeller() {

        // Falls back to the app-wide customer when nothing was restored from saved state.
        if (mCustomer == null) {
            mCustomer = CustomApplication.CUSTOMER;
        }
        if (mCustomer != null) {
            ProductSeller seller = mCustomer.getSeller();
            // The seller object comes from the customer and gets the customer's profile picture
            // before it is shown.
            seller.setSellerProfileImage(mCustomer.getProfilePictureUrl());

            SimpleDateFormat readDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                // createdAt is parsed as "yyyy-MM-dd HH:mm:ss" with the US locale and converted
                // from milliseconds to seconds, e.g. 1500000000000 ms becomes 1500000000. If
                // parsing fails, initSellerInfo is skipped and the seller section is not filled.
                long createdAtInMillis = readDateFormat.parse(mCustomer.getCreatedAt()).getTime();
                seller.setCreatedAt(createdAtInMillis / 1000);

                initSellerInfo(seller);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    private void initViewPager() {

        if (null != mProductItem.getPhotosItemObject() && null != mProductItem.getPhotosItemObject().getPhotoItems()
                && !mProductItem.getPhotosItemObject().getPhotoItems().isEmpty()) {
            mImageList = new ArrayList<String>();
            String imageUrl = "";
            for (PhotosItemObject.PhotoApiItem photo : mProductItem.getPhotosItemObject().getPhotoItems()) {
                // Photos not yet uploaded are shown from their local file. Uploaded ones use their
                // listing image URL.
                if (photo.isLocalFile()) {
                    imageUrl = photo.getPhotoLocalFile().getAbsolutePath();
                } else {
                    imageUrl = photo.getImageListing();
                }

                mImageList.add(imageUrl);
            }
        } else {
            // With no photos, a single empty entry is added so the pager always gets a list with
            // one item.
            mImageList = new ArrayList<String>();
            mImageList.add("");

        }

        initProductImage(mImageList, true);
    }

    private void initProductInfo() {
        mProductDetailsName.setText(mProductItem.getName());

        setPrices();
        mRatingBar.setVisibility(View.GONE);

    }

    private void setPrices() {

        // Hidden up front and shown again only when both a usable special price and a regular
        // price exist.
        mProductDetailsOldPrice.setVisibility(View.GONE);

        Double price = mProductItem.getMainPriceQualityObject().getPrice();
        Double special = mProductItem.getMainPriceQualityObject().getSpecialPrice();

        // Check if there is a special price and if it is available
        if (mProductItem.getMainPriceQualityObject().isHasSpecialPrice() && special != null && special != -1) {
            String formattedSpecialPrice = CurrencyFormatter.formatCurrency(special);
            mProductDetailsCurrPriceWithDisc.setText(formattedSpecialPrice);
            mProductDetailsCurrPriceWithDisc.setVisibility(View.VISIBLE);
            mProductDetailsCurrPrice.setVisibility(View.GONE);

            // Check if there is a price and if it is available
            if (price != null && price != -1) {

                mProductDetailsOldPrice.setText(CurrencyFormatter.formatCurrency(price.doubleValue()));
                mProductDetailsOldPrice.setVisibility(View.VISIBLE);
            }
        } else {
            mProductDetailsOldPrice.setVisibility(View.GONE);
            mProductDiscountPercentage.setVisibility(View.GONE);
            mProductDetailsCurrPriceWithDisc.setVisibility(View.GONE);

            if (price != null && price != -1) {

                mProductDetailsCurrPrice.setText(CurrencyFormatter.formatCurrency(price.doubleValue()));
                mProductDetailsCurrPrice.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPaymentReturnSection() {
        // Only the payment methods the seller selected are shown, not the whole dataset.
        displayOtherPaymentsGridLayout(mProductItem.getPaymentObject().getSelectedPaymentMethods());
        displayReturnPolicyText(getSelectedReturnPolicyText());
    }

    private void displayOtherPaymentsGridLayout(ArrayList<DatasetPaymentObject> payments) {

        // The grid is sized to one image height per method, e.g. three methods and a 40px
        // dimension give a 120px grid.
        int gridImageHeight = (int) getResources().getDimension(R.dimen.product_details_payment_images) * payments.size();
        ViewGroup.LayoutParams params = mOtherPaymentMethodsGridView.getLayoutParams();
        params.height = gridImageHeight;
        mOtherPaymentMethodsGridView.setLayoutParams(params);

        PDVPaymentsAdapter paymentAdapter = new PDVPaymentsAdapter(getBaseActivity().getApplicationContext(), null, payments);
        mOtherPaymentMethodsGridView.setAdapter(paymentAdapter);

    }

    private String getSelectedReturnPolicyText() {

        // The first two entries of the tab title array are used as labels, so the array needs at
        // least two items.
        String[] policyTabTitles = getResources().getStringArray(R.array.STRING_CREATE_PRODUCT_RETURN_POLICY_TABS);
        String durationPolicyTitle = policyTabTitles[0];
        String refundsPolicyTitle = policyTabTitles[1];
        ReturnPolicyObject returnPolicy = mProductItem.getReturnPolicyObject();

        StringBuilder policyText = new StringBuilder();

        // duration return policy
        if (returnPolicy.getSelectedReturnPolicyDuration() != null) {

            // For example, with a duration label of "30 days" and refund labels A and B, the
            // result is "<duration title>: 30 days\n<refund title>: A, B\n". Each section is left
            // out when its selection is null.
            policyText.append(durationPolicyTitle).append(": ").append(returnPolicy.getSelectedReturnPolicyDuration().getLabel())
                    .append("\n");
        }

        // refunds policy
        if (returnPolicy.getSelectedReturnPolicyRefunds() != null) {

            policyText.append(refundsPolicyTitle).append(": ");

            for (DatasetReturnPolicyObject refundPolicy : returnPolicy.getSelectedReturnPolicyRefunds()) {

                policyText.append(refundPolicy.getLabel());

                // add comma if is not last item
                if (returnPolicy.getSelectedReturnPolicyRefunds().indexOf(refundPolicy) != returnPolicy.getSelectedReturnPolicyRefunds().size() - 1) {

                    policyText.append(", ");
                }
            }

            policyText.append("\n");
        }

        return policyText.toString();
    }

    final View.OnClickListener mOnClickSubmitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cleared so that leaving for the success screen doesn't show the draft message.
            mShowDraftSavedMessage = false;
            Bundle bundle = new Bundle();
            bundle.putParcelable("product_item_key", mProductItem);

            // The success screen gets the same product item and keeps this screen's parent
            // fragment type.
            ScreenManager.newScreen(FragmentType.CREATE_PRODUCT_SUCCESS).setParent(mParentFragmentType).setParameters(bundle)
                    .show(getBaseActivity());
        }
    };

    private void trackCreateProductPreview() {
        // A single bundle is shared by the three calls and grows with each one. The screen hit
        // gets only screen_name, timing also gets begin_time, and the event also gets the product.
        // Changing the order changes what each receives.
        final Bundle data = new Bundle();
        getResources();
        final String screenName = "Listing Preview";
        data.putString("screen_name", screenName);
        TrackingManager.TrackingEvent event = TrackingManager.TrackingEvent.LISTING_PREVIEW;

        TrackingManager.trackScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PREVIEW, data);

        data.putLong("begin_time", mBeginRequestMillis);
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.LISTING_CREATION_PREVIEW, data);

        data.putParcelable("listing_product_obj", mProductItem);
        TrackingManager.trackEvent(event, data);

    }

    final View.OnClickListener mOnClickProductDetailsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles the details section, and the section's content is loaded each time it is
            // opened. The button then reads "close" while it is open and "open" while it is
            // closed.
            if (mProductDetailsContainer.getVisibility() == View.VISIBLE) {
                mProductDetailsContainer.setVisibility(View.GONE);
            } else {
                mProductDetailsContainer.setVisibility(View.VISIBLE);
                showProductDetailsSection();
            }
            mProductDetailsOpenButton.setText((mProductDetailsContainer.getVisibility() == View.VISIBLE) ? getString(R.string.STRING_CLOSE)
                    : getString(R.string.STRING_OPEN));
        }
    };
}
