/*
 * Lists the products of an order that are still waiting for a review, and sends each review as a
 * rating request. onCreateView reads the order and an optional SKU filter from the arguments and
 * filters the order's products into mProductsList. That list goes to a PDAListAdapter, whose send
 * callback lands in onSendReview. Each successful rating removes its product from the shared list
 * and refreshes the adapter. The screen goes back when the list becomes empty, and also when
 * filtering leaves nothing. A sticky do-it-later button closes the screen early and is hidden
 * while the soft keyboard is up.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.RatingAddRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.PDAListAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.ExpandableRecyclerItem;
import pt.rocket.view.components.KeyboardDetectorLayout;
import pt.rocket.view.objects.OrderHistoricDetail;
import pt.rocket.view.objects.Survey;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;

public class PDAProductsReviewFragment extends BaseFragment implements ExpandableRecyclerItem.OnExpandListener, PDAListAdapter.IOnSendReview, View.OnClickListener,KeyboardDetectorLayout.IKeyboardMovement {
    /**
     * Products still shown for review. The adapter is built over this same list, so removing an
     * item here and then calling notifyDataSetChanged updates the screen.
     */
    ArrayList<OrderHistoricDetail.HistoricProduct> mProductsList;
    OrderHistoricDetail mOrder;
    /**
     * Optional SKU filter from the arguments; when it is null or empty, every product of the order
     * qualifies.
     */
    ArrayList<String> mSkuList = new ArrayList<>();
    RecyclerView mRecyclerView;
    private KeyboardDetectorLayout mKeyboardDetectorLayout;
    View mStickyButton;

    public PDAProductsReviewFragment() {
        super(R.string.STRING_PLEASE_RATE, null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pda_products_fragment_layout, null, false);

        final Bundle arguments = getArguments();

        if (arguments != null) {
            // The order is used without a null check, so callers must always pass it under the
            // order key.
            mOrder = arguments.getParcelable("order");
            if (arguments.containsKey("skus_list")) {
                mSkuList = arguments.getStringArrayList("skus_list");
            }

            // mProductsList is always a new list built by the filter, so removing reviewed
            // products never alters the order's own product list.
            filterProductsBySku((ArrayList<OrderHistoricDetail.HistoricProduct>) mOrder.getProductList().clone());

            mStickyButton = view.findViewById(R.id.do_it_later);
            mKeyboardDetectorLayout = (KeyboardDetectorLayout) view.findViewById(R.id.keyboard_detector);
            mKeyboardDetectorLayout.setKeyboardListener(this);

            mRecyclerView = (RecyclerView) view.findViewById(R.id.products_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
            PDAListAdapter listAdapter = new PDAListAdapter.Builder()
                    .withItemsList(mProductsList)
                    .withExpandListener(this)
                    .withSellerScreenname(mOrder.getProductSeller().getProductBuyerScreenName())
                    .withDate(mOrder.getDateCreatedAt())
                    .withSendReviewListener(this)
                    .build(getBaseActivity());

            mRecyclerView.addItemDecoration(new SpacesItemDecoration(0, 10, 0, 10));
            mRecyclerView.setAdapter(listAdapter);
            mStickyButton.setOnClickListener(this);
        }
        return view;
    }


    @Override
    protected void onSuccessEvent(BaseRequest request) {

        switch (request.getEventType()) {
            case ADD_RATING: {
                // When the response carries a non-empty survey URL, the CMS screen for it is
                // opened from a posted runnable. That runnable runs after this handler has
                // finished, including the list update and hideLoading below. The loading indicator
                // it shows therefore stays up as the new screen opens.
                final Survey survey = ((RatingAddRequest) request).getResponse();
                if(survey != null && survey.getSurveyUrl() != null && !survey.getSurveyUrl().isEmpty()){
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final Bundle bundle = new Bundle();
                            bundle.putString("url", survey.getSurveyUrl());
                            getBaseActivity().showLoading();
                            ScreenManager.newScreen(FragmentType.CMS_CONTENT).setParameters(bundle).show(getBaseActivity());
                        }
                    });

                }
                CustomApplication.INSTANCE.setRefreshPage(true);
                // The SKU read back from the response bundle picks the row to drop. If no product
                // is left, the screen goes back right away, while any survey runnable is still
                // queued.
                removeFromList(request.getResponseBundle().getString("sku"));
                getBaseActivity().hideLoading();
                if (mProductsList.isEmpty()) {
                    getBaseActivity().onBackPressed();
                }
                break;
            }
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // Loading is hidden first, so the indicator shown by onSendReview never stays up whichever
        // branch follows.
        getBaseActivity().hideLoading();
        final Bundle bundle = request.getResponseBundle();

        // Only errors the activity does not handle itself get a message here. A network error or
        // any unlisted code shows the generic error, while REQUEST_ERROR shows an information
        // message. True is returned in every case.
        if (!getBaseActivity().handleErrorResponse(bundle)) {

            ErrorCode errorCode = request.getErrorCode();

            if (errorCode.isNetworkError()) {
                getBaseActivity().showGenericError(bundle);
            } else if (ErrorCode.REQUEST_ERROR == errorCode) {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_REGISTRATION_FACEBOOK_ERROR_UNKNOWN), true);
            } else {
                getBaseActivity().showGenericError(bundle);
            }
            getBaseActivity().hideLoading();
        }

        return true;
    }

    /**
     * remove {@link pt.rocket.view.objects.OrderHistoricDetail.HistoricProduct} from list
     *
     * @param sku unique id for {@link  pt.rocket.view.objects.OrderHistoricDetail.HistoricProduct}
     */
    private void removeFromList(final String sku) {
        // Removes only the first product whose SKU matches, ignoring case. The break right after
        // remove stops the for-each loop from using its iterator again, which would throw
        // ConcurrentModificationException. With no match the list is unchanged, but the adapter is
        // still notified.
        for (OrderHistoricDetail.HistoricProduct product : mProductsList) {
            if (product.getProductSku().equalsIgnoreCase(sku)) {
                mProductsList.remove(product);
                break;
            }
        }
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onToggle(ExpandableRecyclerItem item, View child, boolean expand) {

    }

    @Override
    public void onExpandOffset(ExpandableRecyclerItem v, View expandLayout, float offset, boolean expand) {
        // Collapsing a row hides the soft keyboard; expanding a row leaves the keyboard as it is.
        if (!expand) {
            getBaseActivity().hideSoftKeyboard();
        }
    }

    /**
     * Called by the adapter when a review is submitted; the loading indicator shown here is hidden
     * again in onSuccessEvent or onErrorEvent.
     */
    @Override
    public void onSendReview(String comment, float rate, String sku) {
        getBaseActivity().showLoading();
        rateOrder(mOrder.getOrderId(), comment, rate, sku);
    }

    /**
     * @param orderId unique identification for the {@link pt.rocket.view.objects.OrderHistoricDetail}
     * @param comment Review coments
     * @param rating  number of stars
     */
    private void rateOrder(String orderId, String comment, float rating, String sku) {

        // Form fields are sent as ContentValues under RatingForm keys. The rating is truncated to
        // an int, so a 4.5-star value is sent as 4.
        ContentValues valueset = new ContentValues();
        valueset.put("RatingForm[comment]", comment);
        valueset.put("RatingForm[rating]", (int) rating);
        valueset.put("RatingForm[event]", "Reviewed_buyer");
        valueset.put("RatingForm[sales_order_id]", orderId);

        Bundle bundle = new Bundle();

        // A non-empty SKU is stored both in the form and in the request parameters; a null or
        // empty SKU is sent without a SKU field.
        if (sku != null && !sku.isEmpty()) {
            valueset.put("RatingForm[sku]", sku);
            bundle.putString("sku", sku);
        }

        bundle.putParcelable("form_data", valueset);
        getBaseActivity().hideSoftKeyboard();
        RequestManager.newRequest(new RatingAddRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * @param productList {@link pt.rocket.view.objects.OrderHistoricDetail.HistoricProduct}
     */
    public void filterProductsBySku(ArrayList<OrderHistoricDetail.HistoricProduct> productList) {
        mProductsList = new ArrayList<>();
        for (final OrderHistoricDetail.HistoricProduct product : productList) {
            if (matchesSkuFilter(product.getProductSku())) {
                if (!containsSku(product.getProductSku()) && !product.getProductInfoStatus().isStatusError()) {
                    mProductsList.add(product);
                }
            }
        }

        // With nothing left to review, a message is shown. Going back is posted to a handler
        // rather than done at once, because this runs while the view is still being created.
        if (mProductsList.isEmpty()) {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_SOMETHING_WENT_WRONG), true);
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getBaseActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * @param sku unique indetification for product, in this case we are excluding the
     *            configurable part of sku
     * @return true if product is already in mProductList
     */
    private boolean containsSku(final String sku) {
        // Compares base SKUs. replaceAll with (-).* removes everything from the first hyphen on,
        // so AB123-456 and AB123-789 both become AB123 and count as the same product. List items
        // with a null SKU are skipped.
        boolean contains = false;
        for (OrderHistoricDetail.HistoricProduct productItem : mProductsList) {
            if (productItem.getProductSku() != null && sku != null) {
                String productSku = productItem.getProductSku().replaceAll("(-).*", "");
                String tempSku = sku.replaceAll("(-).*", "");
                if (productSku.equals(tempSku)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * @param sku unique indetification for product, in this case we are excluding the
     *            configurable part of sku
     * @return true if the sku is in mSkuList, or if mSkuList is null or empty
     */
    private boolean matchesSkuFilter(final String sku) {
        // Uses the same base-SKU rule as containsSku, so a filter entry AB123-456 admits a product
        // AB123-789. Null filter entries are skipped.
        boolean contains = false;
        if (mSkuList == null || mSkuList.isEmpty()) {
            return true;
        }
        for (String filterSku : mSkuList) {
            if (filterSku != null && sku != null) {
                String productSku = filterSku.replaceAll("(-).*", "");
                String tempSku = sku.replaceAll("(-).*", "");
                if (productSku.equals(tempSku)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    @Override
    public void onClick(View v) {
        // Do it later closes the screen and leaves the remaining products unreviewed.
        if (v.getId() == R.id.do_it_later) {
            getBaseActivity().onBackPressed();
        }
    }

    /**
     * Hides the sticky button while the keyboard is visible.
     *
     * @param keyboardVisible To indicate if the keyboard is currently being visible.
     */
    @Override
    public void onKeyboardChange(boolean keyboardVisible) {
        if(keyboardVisible){
            mStickyButton.setVisibility(View.GONE);
        } else {
            mStickyButton.setVisibility(View.VISIBLE);
        }

    }
}
