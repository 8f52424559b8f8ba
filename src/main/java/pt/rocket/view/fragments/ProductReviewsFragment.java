/*
 * Shows a product's ratings in a RecyclerView, loading them page by page through the
 * product-detail request with the "ratings" section. onCreateView reads the SKU from the arguments
 * and fires the first page request. onViewCreated attaches a linear layout and a scroll listener
 * that asks for the next page when the user nears the end of the list. The listener, getRatings
 * and the success and error callbacks share mCurrentPage and mIsLoadingMore. Each response either
 * creates or extends the adapter, then advances the page or sets it to -1 when no pages remain.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetDetailProductRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.ProductRatingsRecyclerViewAdapter;
import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.objects.ProductRatingUser;
import pt.rocket.view.utils.AppUtils;

public class ProductReviewsFragment extends BaseFragment {

    /**
     * Page size, sent as itemsPerPage and used to work out how many ratings the loaded pages
     * should cover.
     */
    private static int ITEMS_PER_PAGE = 20;

    private String mSku;
    private RecyclerView mRatingsRecyclerView;
    /**
     * Set while a request is in flight so scrolling does not fire a second request for the same
     * page.
     */
    private boolean mIsLoadingMore = false;
    /**
     * 1-based number of the next page to request; -1 marks that the last page has arrived and
     * stops further loading.
     */
    private int mCurrentPage = 1;

    public ProductReviewsFragment() {
        super(R.string.STRING_PRODUCT_RATINGS, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.PRODUCT_REVIEWS_SCREEN;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.product_reviews_layout, null, false);
        Bundle extras = getArguments();
        if (extras != null) {
            mSku = extras.getString("sku");
            mCurrentPage = 1;
            // The first request starts here. Its result is handled in onSuccessEvent, which
            // attaches the adapter to the list set up in onViewCreated.
            getRatings(mSku);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRatingsRecyclerView = (RecyclerView) view.findViewById(R.id.ratings_list);
        mRatingsRecyclerView.setLayoutManager(
                new LinearLayoutManager(getBaseActivity()));
        mRatingsRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    protected final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Loading starts once the last visible position falls within the final 10 items. With
            // 20 items loaded, reaching position 11 (11 > 10) requests the next page.
            if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()
                    > recyclerView.getLayoutManager().getItemCount() - 10) {
                // Skips the request when all pages are loaded (-1), the SKU is empty, or a request
                // is already pending.
                if (mCurrentPage != -1) {
                    if ((!mSku.isEmpty()) && (!mIsLoadingMore)) {
                        getRatings(mSku);
                    }
                }
            }

        }
    };

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            case GET_PRODUCT_EVENT_RATINGS:
                getBaseActivity().hideLoading();
                int total = ((GetDetailProductRequest) request).getResponse().getTotalRatings();
                // Number of ratings that the pages up to the current one can cover; for example,
                // page 2 gives 40.
                int loadedItemsLimit = ITEMS_PER_PAGE * mCurrentPage;
                if (total > 0) {

                    ArrayList<ProductRatingUser> users = ((GetDetailProductRequest) request).getResponse().getRatingUsers();

                    ArrayList<ProductRating> ratings = ((GetDetailProductRequest) request).getResponse().getProductRatings();
                    AppUtils.setupRatingUsers(users, ratings);
                    // The first page creates the adapter; later pages are appended to it so
                    // earlier ratings stay in the list.
                    if (mRatingsRecyclerView.getAdapter() != null) {
                        ((ProductRatingsRecyclerViewAdapter) mRatingsRecyclerView.getAdapter()).addDataset(ratings);
                    } else {
                        ProductRatingsRecyclerViewAdapter productRatingsRecyclerViewAdapter = new ProductRatingsRecyclerViewAdapter.Builder(getContext())
                                .withDataset(ratings)
                                .build();
                        mRatingsRecyclerView.setAdapter(productRatingsRecyclerViewAdapter);
                    }

                    // Checks if these are the last ratings
                    if ((total > loadedItemsLimit) && (ITEMS_PER_PAGE <= mRatingsRecyclerView.getAdapter().getItemCount())) {
                        mCurrentPage++;
                    } else {
                        // This is the last page.
                        mCurrentPage = -1;
                    }
                    // Clearing the flag lets scrolling trigger the next page again.
                    mIsLoadingMore = false;
                }
                break;
        }

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        final Bundle bundle = request.getResponseBundle();
        final ErrorCode errorCode = request.getErrorCode();
        // Only when handleErrorResponse returns false does this fragment reset loading and show an
        // error; true is returned either way.
        if (!getBaseActivity().handleErrorResponse(bundle)) {
            mIsLoadingMore = false;
            getBaseActivity().hideLoading();
            // Network errors and any code other than REQUEST_ERROR get the generic error view;
            // only REQUEST_ERROR shows the server's validation messages.
            if (errorCode.isNetworkError() || ErrorCode.REQUEST_ERROR != errorCode) {
                getBaseActivity().showGenericError(bundle);
            } else {
                getBaseActivity().hideGenericErrorView();
                HashMap<String, List<String>> messages = (HashMap<String, List<String>>) bundle
                        .getSerializable("responseerrormessage");
                StringBuilder errorMessage = new StringBuilder();
                if (messages != null && !messages.isEmpty()) {
                    if (messages.get("validate") != null) {
                        List<String> listError = messages.get("validate");
                        boolean setSeparator = false;
                        // Joins the "validate" messages with ", ", so ["a", "b"] becomes "a, b".
                        // With no such messages an empty string is displayed.
                        for (String item : listError) {
                            if (setSeparator) {
                                errorMessage.append(", ");
                            }
                            errorMessage.append(item);
                            setSeparator = true;
                        }
                    }
                }
                getBaseActivity().displayInformationMessage(
                        errorMessage.toString(), true);
            }
        }
        return true;
    }

    /*
     * Utils to create bundles,  make requests..
     */
    private Bundle genBundleForProdDetailSection(String sku, String section) {
        // Parameters go into a ContentValues under "form_data". The page comes from mCurrentPage,
        // so the request asks for whichever page onSuccessEvent last advanced to.
        Bundle bundle = new Bundle();
        ContentValues values = new ContentValues();
        values.put("sku", sku);
        values.put("sections[index]", section);
        values.put("page", mCurrentPage);
        values.put("itemsPerPage", ITEMS_PER_PAGE);
        bundle.putParcelable("form_data", values);
        return bundle;
    }

    public void getRatings(String sku) {
        // Set before sending so scroll events that arrive while the request is in flight do not
        // start another.
        mIsLoadingMore = true;
        getBaseActivity().showLoading(false);
        Bundle data = genBundleForProdDetailSection(sku, "ratings");
        RequestManager.newRequest(new GetDetailProductRequest())
                .setParameters(data).setCallback(mResponseCallback).execute();
    }
}
