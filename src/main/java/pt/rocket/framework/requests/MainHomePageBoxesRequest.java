/*
 * Loads the home page promo sections and sellers, either from the local database or from the
 * server. prepareRequest fills the page from the tables and sets mVirtualRequest, or clears the
 * tables when NO_CACHE is asked for. parseSuccessResponse reads and stores the server page only
 * when mVirtualRequest is false, and otherwise publishes the cached page. The page sits in a
 * static field, so every instance shares it and it lasts between requests.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.requests.support.RestContract;
import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.database.PromoSectionsTableHelper;
import pt.rocket.view.database.PromoSellersTableHelper;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.PromoPage;
import pt.rocket.view.objects.PromoSection;
import pt.rocket.view.utils.AppUtils;

import retrofit2.Call;
import retrofit2.http.GET;

public class MainHomePageBoxesRequest extends BaseRequest<BaseResponse<PromoPage>, PromoPage> {

    /**
     * Static and created lazily in prepareRequest, so a page built by one request is still there
     * for later ones.
     */
    private static PromoPage mPromoPage;

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_PROMO_SECTIONS_EVENT;
    }

    @Override
    protected void callAPIRequest() {
        IHomePageBoxes getHomePageBoxesEvent = mRetrofit.create(IHomePageBoxes.class);
        Call<BaseResponse<PromoPage>> call = getHomePageBoxesEvent.call();
        call.enqueue(mCallback);
    }

    @Override
    public Bundle prepareRequest(Bundle data) {
        data = super.prepareRequest(data);

        // Created before the cache branches so the setters below never hit null; this also makes
        // the later mPromoPage != null checks always true.
        if(mPromoPage == null) {
            mPromoPage = new PromoPage();
        }

        if (data.containsKey("cache_setting")) {
            // NO_CACHE clears both tables and forces the server page to be used. Any other value
            // takes the same cache path as a missing key.
            if (data.getInt("cache_setting") == RestContract.NO_CACHE) {
                mVirtualRequest = false;
                PromoSectionsTableHelper.clear();
                PromoSellersTableHelper.clear();
            } else {
                ArrayList<PromoSection> promoSectionsArray = PromoSectionsTableHelper.getPromoSections();
                ArrayList<ProductSeller> promoSellersArray = PromoSellersTableHelper.getPromoSellers();

                mPromoPage.setPromoSections(promoSectionsArray);
                mPromoPage.setProductSellers(promoSellersArray);
                mPromoPage.setSellerMap(AppUtils.generateSellerMap(promoSellersArray));
                // The cache counts as usable only when at least one promo section is stored;
                // sellers alone don't count. For example, 0 sections and 5 sellers give
                // mVirtualRequest false.
                mVirtualRequest = mPromoPage != null && !mPromoPage.getPromoSections().isEmpty();
            }
        } else {
            ArrayList<PromoSection> promoSectionsArray = PromoSectionsTableHelper.getPromoSections();
            ArrayList<ProductSeller> promoSellersArray = PromoSellersTableHelper.getPromoSellers();

            mPromoPage.setPromoSections(promoSectionsArray);
            mPromoPage.setProductSellers(promoSellersArray);
            mPromoPage.setSellerMap(AppUtils.generateSellerMap(promoSellersArray));
            mVirtualRequest = mPromoPage != null && !mPromoPage.getPromoSections().isEmpty();
        }

        return data;
    }

    @Override
    protected Bundle parseSuccessResponse(BaseResponse<PromoPage> response, Response rawResponse) {
        Bundle result = new Bundle(mParameters);

        if (!mVirtualRequest) {
            // Replaces the shared page with the server's, rebuilds the seller map from its
            // sellers, and saves both lists so a later request can be served from the tables.
            mPromoPage = response.getMetadata();
            mPromoPage.setSellerMap(AppUtils.generateSellerMap(mPromoPage.getProductSellers()));
            PromoSectionsTableHelper.savePromoSections(mPromoPage.getPromoSections());
            PromoSellersTableHelper.saveSellers(mPromoPage.getProductSellers());
        }

        updateResponseObject(mPromoPage);
        return result;
    }

    /**
     * Interface used for connection to send request
     */
    public interface IHomePageBoxes {
        @GET("main/homepageboxes/")
        Call<BaseResponse<PromoPage>> call();
    }
}
